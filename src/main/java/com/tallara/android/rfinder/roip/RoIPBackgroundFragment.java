/*
 * Runs RoIP talkgroup work through a headless, retained fragment that starts and binds
 * CoreServiceCallbackConnector and trades android.os.Message objects with it. Requests such as
 * status probes, login, logout and group subscriptions go out on messengerSendToConn. Replies come
 * back on messengerReceiveFromConn into ActivityHandler, which turns them into RoIPCallbacks calls
 * on the host Activity and retunes the radio through ListResults. Talkgroup changes run on a
 * GroupChange worker thread that unsubscribes and then subscribes, coordinated with handler
 * replies through shared flags and counters. A partial wake lock is held from onCreate, onStart or
 * login until onDestroy.
 */
package com.tallara.android.rfinder.roip;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.RFinderApplication;
import com.tallara.android.rfinder.RFinderWakeLock;
import com.tallara.android.rfinder.roip.database.BMServerDbHelper;
import com.tallara.android.rfinder.roip.service.CoreServiceCallbackConnector;
import com.tallara.android.rfinder.roip.service.statue.StatueConst;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host Activity must implement RoIPCallbacks, because onAttach casts the Activity to that
 * interface.
 */
public class RoIPBackgroundFragment extends Fragment {

    /**
     * Implemented by the host Activity and called from ActivityHandler and the login countdown.
     * Each call site first checks that the fragment is attached.
     */
    public interface RoIPCallbacks {
        void onRoIPReady();

        void onRoIPLoggedIn(String masterName);

        /**
         * isFinalFailure is true, with no seconds, when BM_LOGIN_FAIL arrives. Countdown ticks
         * pass false plus one remaining-seconds value, so implementations must cope with an empty
         * array.
         */
        void onRoIPLoginFail(boolean isFinalFailure, int ... remainingSeconds);

        /**
         * retry is true only after BM_LOGOUT_RECONNECT. It is false after BM_LOGOUT and after a
         * ROIP_TEST reply that reports the Initial or Disconnect state.
         */
        void onRoIPLoggedOut(boolean retry);

        void onRoIPConnecting();

        /**
         * ID and group come from the "LastHeard" and "GroupRX" bundle strings. Only ID is checked
         * for null before this call, so group may be null.
         */
        void onRoIPLastHeard(String ID, String group);

        void onRoIPAction(RadioAction state);
    }

    /**
     * States passed to onRoIPAction. The handler maps service replies to TX, RX, IDLE and Roam.
     */
    public enum RadioAction {
        ROIP_TX, ROIP_RX, ROIP_IDLE, ROIP_Roam, ROIP_GROUP_SUB
    }

    /**
     * Countdown that reports login progress as non-final failures.
     */
    class LoginCountodwnTimerTask extends CountDownTimer{

        public LoginCountodwnTimerTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates the remaining time, so 2500 ms left is reported as 2
            // seconds and 999 ms as 0.
            if (mCallbacks != null) mCallbacks.onRoIPLoginFail(false, (int) (millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {

        }
    }


    /**
     * Static so other screens can read it and it outlives any one fragment. It becomes true on
     * BM_LOGIN_CONNECTED. It becomes false on login failure, logout, logout-reconnect, an Initial
     * or Disconnect status, and in onCreate while the radio is on.
     */
    public static boolean roipModeEnabled = false;
    /**
     * Chooses between single-group and group-list behavior, both in the subscription that follows
     * login and in how loginDirect packs group IDs. This class reads it but does not set it.
     */
    public static boolean roipMultiRxEnabled = false;
    /**
     * ID of the latest station reported in a ROIP_BM_LAST_HEARD reply.
     */
    public String LHID;
    /**
     * Takes LHgroup on each ROIP_BM_LAST_HEARD reply and is cleared to null before every
     * multi-group subscribe attempt.
     */
    public static String multiRxLastGroup;

    /**
     * Set in onAttach and cleared in onDetach. Because the fragment is retained, service replies
     * can arrive while no Activity is attached, so every use checks for null.
     */
    private RoIPCallbacks mCallbacks;

    /** Messenger for communicating with service. */
    private Messenger messengerSendToConn = null;
    /** Flag indicating whether the service is connected. */
    private boolean serviceConnected = false;

    /** Handler of incoming messages from Connector. */
    class ActivityHandler extends Handler {
        private final WeakReference<RoIPBackgroundFragment> mActivity;

        public ActivityHandler(RoIPBackgroundFragment fragment) {
            mActivity = new WeakReference<RoIPBackgroundFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = null;
            switch (msg.what) {
                case BMEventMessage.ROIP_TEST:
                    data = msg.getData();
                    String strInit1 = data.getString("Init1");
                    String strInit2 = data.getString("Init2");
                    String strState = data.getString("State");
                    Log.d("ServiceAct", "Activity received test message back from Connector");
                    // The reply must carry a "State" string matching a StatueConst constant name.
                    // Enum.valueOf throws NullPointerException when it is absent and
                    // IllegalArgumentException when it matches no name.
                    StatueConst s = StatueConst.valueOf(strState);
                    Log.d("ServiceAct", "Test message State: " + s);
                    // Initial or Disconnect counts as logged out, Connecting as connecting, and
                    // Connected or IDLE as logged in. TXOn, RXOn and Roam become radio actions;
                    // any other state is only logged.
                    if (s == StatueConst.RFinder_Statue_Initial
                            || s == StatueConst.RFinder_Statue_Disconnect) {
                        Log.d("ServiceAct", "ROIP_TEST returned as Initial or Disconnect");
                        roipModeEnabled = false;
                        if (mCallbacks != null) mCallbacks.onRoIPLoggedOut(false);
                    } else if (s == StatueConst.RFinder_Statue_Connecting) {
                        Log.d("ServiceAct", "ROIP_TEST returned as Connecting");
                        if (mCallbacks != null) mCallbacks.onRoIPConnecting();
                    } else if ((s == StatueConst.RFinder_Statue_Connected)
                            || (s == StatueConst.RFinder_Statue_IDLE)) {
                        Log.d("ServiceAct", "ROIP_TEST returned as Connected or Idle");
                        // Any exception from reading the server name or from the callback is
                        // swallowed, so the handler carries on with the next message.
                        try {
                            if (mCallbacks != null) mCallbacks.onRoIPLoggedIn(RoIPOptionsActivity.getBMServerName());
                        } catch (Exception e) {
                        }
                    } else if (s == StatueConst.RFinder_Statue_TXOn) {
                        Log.d("ServiceAct", "ROIP_TEST returned as TX");
                        if (mCallbacks != null) mCallbacks.onRoIPAction(RadioAction.ROIP_TX);
                    } else if (s == StatueConst.RFinder_Statue_RXOn) {
                        Log.d("ServiceAct", "ROIP_TEST returned as RX");
                        if (mCallbacks != null) mCallbacks.onRoIPAction(RadioAction.ROIP_RX);
                    } else if (s == StatueConst.RFinder_Statue_Roam) {
                        Log.d("ServiceAct", "ROIP_TEST returned as RX");
                        if (mCallbacks != null) mCallbacks.onRoIPAction(RadioAction.ROIP_Roam);
                    } else {
                        Log.d("ServiceAct", "ROIP_TEST returned as Eror or Close");
                    }
                    break;
                case BMEventMessage.ROIP_INITIALIZED:
                    Log.d("ServiceAct", "Activity received initialized message");
                    if (mCallbacks != null) mCallbacks.onRoIPReady();
                    break;
                // Only logged; nothing else happens for this message.
                case 111:
                    Log.d("ServiceAct", "Activity received message from connector on state changed");
                    break;
                case BMEventMessage.BM_LOGIN_FAIL:
                    // Returns the radio to its stored settings. With radioTalkOut == 1, both
                    // frequencies are radioRxFreq + QRGOffset and the eleventh argument is 2;
                    // otherwise TX uses radioTxFreq. For example, radioRxFreq 100 and QRGOffset 5
                    // give 105 for both. The same branch appears in BM_LOGOUT, BM_LOGOUT_RECONNECT
                    // and logout().
                    if (ListResults.radioTalkOut == 1) {
                        ListResults.mIntercom.setRunboTRXparameters(ListResults.radioMode, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch, ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode, ListResults.radioColorCode, 2, ListResults.radioGroupCall, ListResults.radioTimeslot);
                    } else {
                        ListResults.mIntercom.setRunboTRXparameters(ListResults.radioMode, ListResults.radioTxFreq + ListResults.QRGOffset, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch, ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode, ListResults.radioColorCode, 1, ListResults.radioGroupCall, ListResults.radioTimeslot);
                    }
                    data = msg.getData();
                    String reason = data.getString("Reason");
                    // Uses the application context, so the Toast still shows while no Activity is
                    // attached.
                    Toast.makeText(RFinderApplication.getAppContext(), reason, Toast.LENGTH_LONG).show();
                    roipModeEnabled = false;
                    // A final failure carries no remaining-seconds value.
                    if (mCallbacks != null) mCallbacks.onRoIPLoginFail(true);
                    break;
                case BMEventMessage.BM_LOGIN_CONNECTED:
                    Log.d("ServiceAct", "OnStart finished, bindService() should have been called");
                    Log.d("ServiceAct", "Activity received Connected message");
                    data = msg.getData();
                    // After a successful login, talkgroup subscription starts at once on a
                    // GroupChange thread.
                    roipModeEnabled = true;
                    try {
                        if (mCallbacks != null) mCallbacks.onRoIPLoggedIn(RoIPOptionsActivity.getBMServerName());
                    } catch (Exception e) {
                    }
                    if (!roipMultiRxEnabled) {
                        Log.d("ServiceAct", "multi-RX is off, calling changeGroup() to listen to single group");
                        // false leaves GroupChange.unlistenComplete unset. The group is the
                        // decimal string of ListResults.radioGroupCall.
                        changeGroup(Integer.toString(ListResults.radioGroupCall), false);
                    } else {
                        Log.d("ServiceAct", "multi-RX is on, calling changeGroupMulti() to listen to group list");
                        // Splits on commas without trimming: "91,3100" gives ["91","3100"], "91,
                        // 3100" keeps the leading space, and an empty list gives [""].
                        String[] tgList = ListResults.roipMultiRxList.split(",");
                        changeGroupMulti(tgList, false);
                    }
                    break;
                case BMEventMessage.BM_LOGIN_TIMEOUT:
                    data = msg.getData();
                    // Both values must be decimal strings; Integer.parseInt throws
                    // NumberFormatException when one is missing or not numeric. Wait is only
                    // logged.
                    int wait = Integer.parseInt(data.getString("Wait"));
                    int pos = Integer.parseInt(data.getString("Position"));
                    Log.d("ServiceAct", "Activity received BM_LOGIN_TIMEOUT message with Position: " + pos + ", wait-time: " + wait);
                    // The constructor starts its own thread. Passing false marks pos as failed and
                    // selects the next master, without blocking the handler on database work.
                    new MasterRankAdjustment(pos, false);
                    Toast.makeText(RFinderApplication.getAppContext(), "BM Login Connection Attempt Timed Out \n Searching for next Master...", Toast.LENGTH_LONG).show();
                    break;
                case BMEventMessage.BM_LOGIN_CONNECTING:
                    Log.d("ServiceAct", "Activity received Connecting message");
                    if (mCallbacks != null) {
                        mCallbacks.onRoIPConnecting();
                        Log.d("ServiceAct", "mCallbacks not null");
                    }
                    break;
                case BMEventMessage.BM_TX_START:
                    Log.d("ServiceAct", "Activity received TX Start message");
                    if (mCallbacks != null) mCallbacks.onRoIPAction(RadioAction.ROIP_TX);
                    break;
                case BMEventMessage.BM_RX_START:
                    Log.d("ServiceAct", "Activity received RX Start message");
                    // The last-heard details are forwarded only while attached and only when
                    // LastHeard is present.
                    if (mCallbacks != null) {
                        mCallbacks.onRoIPAction(RadioAction.ROIP_RX);
                        data = msg.getData();
                        String LastHeard = data.getString("LastHeard");
                        String GroupRX = data.getString("GroupRX");
                        if (LastHeard != null) {
                            mCallbacks.onRoIPLastHeard(LastHeard, GroupRX);
                        }
                        else {
                            Log.v("ServiceAct","No LAST HEARD INFO 2");
                        }
                    }
                    // Reset on every RX start, whether or not a callback ran. GroupChange.run only
                    // logs this counter.
                    run1x = 0;
                    break;
                case BMEventMessage.BM_IDLE:
                    Log.d("ServiceAct", "Activity received Idle message");
                    Log.d("AIDLConnection","ServiceConnection = "+serviceConnected);
                    if (mCallbacks != null) mCallbacks.onRoIPAction(RadioAction.ROIP_IDLE);
                    break;

                case BMEventMessage.ROIP_BM_CONNECTION:
                    Log.d("ServiceAct", "Activity received CallInfoChange Connection message");
                    break;
                case BMEventMessage.ROIP_BM_GROUP_CHANGE:
                    Log.d("ServiceAct", "Activity received CallInfoChange GroupChange message");
                    // Marks listening done and interrupts the worker, cutting short any sleep in
                    // it; the resulting InterruptedException is caught there. groupChangeThread is
                    // set together with groupChange, so it is non-null here.
                    if (groupChange != null) {
                        groupChange.setListenComplete(true);
                        groupChangeThread.interrupt();
                    }
                    break;
                case BMEventMessage.ROIP_BM_LAST_HEARD: {
                    Log.d("ServiceAct", "Activity received CallInfoChange LastHeard message");
                    data = msg.getData();
                    String LastHeard = data.getString("LastHeard");
                    String GroupRX = data.getString("GroupRX");
                    // Stores the group last requested through changeGroup, while GroupRX goes only
                    // to the callback.
                    multiRxLastGroup = LHgroup;
                    LHID = LastHeard;
                    Log.d("ServiceAct", "Activity Last Heard Id: " + LastHeard + " , on Group: " + GroupRX + ", Testing Group: " + multiRxLastGroup);
                    if (mCallbacks != null)
                        mCallbacks.onRoIPLastHeard(LastHeard, GroupRX);
                    else {
                        Log.v("ServiceAct","No LAST HEARD INFO 1");
                    }
                    break;
                }
                case BMEventMessage.BM_LOGOUT:
                    Log.d("ServiceAct", "AMBE - Activity received Logout message");
                    // Clears RoIP mode and retunes before telling the Activity.
                    roipModeEnabled = false;
                        if (ListResults.radioTalkOut == 1) {
                            ListResults.mIntercom.setRunboTRXparameters(ListResults.radioMode, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch, ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode, ListResults.radioColorCode, 2, ListResults.radioGroupCall, ListResults.radioTimeslot);
                        } else {
                            ListResults.mIntercom.setRunboTRXparameters(ListResults.radioMode, ListResults.radioTxFreq + ListResults.QRGOffset, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch, ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode, ListResults.radioColorCode, 1, ListResults.radioGroupCall, ListResults.radioTimeslot);
                        }
                    if (mCallbacks != null)
                        mCallbacks.onRoIPLoggedOut(false);
                    try {
                        // Blocks this handler's thread for one second, so later replies and other
                        // work on that Looper wait behind it.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case BMEventMessage.BM_LOGOUT_RECONNECT:
                    Log.d("ServiceAct", "Activity received BM Logout Reconnect message");
                    // Unlike BM_LOGOUT, this path reports retry = true to the Activity.
                    Toast.makeText(RFinderApplication.getAppContext(), "Connection terminated because of poor quality", Toast.LENGTH_LONG).show();
                    roipModeEnabled = false;
                    if (ListResults.radioTalkOut == 1) {
                        ListResults.mIntercom.setRunboTRXparameters(ListResults.radioMode, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch, ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode, ListResults.radioColorCode, 2, ListResults.radioGroupCall, ListResults.radioTimeslot);
                    } else {
                        ListResults.mIntercom.setRunboTRXparameters(ListResults.radioMode, ListResults.radioTxFreq + ListResults.QRGOffset, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch, ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode, ListResults.radioColorCode, 1, ListResults.radioGroupCall, ListResults.radioTimeslot);
                    }
                    if (mCallbacks != null)
                        mCallbacks.onRoIPLoggedOut(true);
                    break;
                case BMEventMessage.BM_GROUP_SUBSCRIBE:

                    // Counts single-group subscribe replies. GroupUnsubscribe resets the count to
                    // 0. The first reply only logs; the second reaches 2, shows the Toast and
                    // resets both counters.
                    groupsubcount++;
                    Log.d("ServiceAct", "Activity received Group Sub message = " + groupsubcount);
                    if (groupChange != null) {
                        // Ends the GroupSubscribe loop at its next condition check.
                        groupChange.setGroupChanged(true);
                    }
                    if (groupsubcount >= 2) {
                        Spannable centeredText = new SpannableString(
                                "Talkgroup Subscription Complete! \n\n Radio Ready!");
                        // Centers the message. The end offset must stay within the string's
                        // length, or setSpan throws, so recheck it when the text changes.
                        centeredText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                0, 47, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        Toast.makeText(RFinderApplication.getAppContext(), centeredText, Toast.LENGTH_LONG).show();
                        groupsubcount = 0;
                        groupsubcomplete = 0;
                    }
                    break;
                case BMEventMessage.BM_GROUP_SUBSCRIBE_MULTI:
                    Log.d("ServiceAct", "Activity received Group Subscribe Multi message");
                    // For a multi-group subscribe, this reply is what stops the retry loop before
                    // its second attempt.
                    if (groupChange != null) {
                        groupChange.setGroupChanged(true);
                    }
                    break;
                case BMEventMessage.BM_GROUP_UNSUBSCRIBE:
                    Log.d("ServiceAct", "Activity received Group Unsubd message");
                    if (groupChange != null) {
                        groupChange.setUnlistenComplete(true);
                    }
                    break;

            default:
                Log.d("ServiceAct", "Activity received unknown message");
                break;
            }
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Clearing the messenger makes every send path skip its work, and it makes DelayedLogin
        // keep waiting.
        public void onServiceDisconnected(ComponentName className) {
            messengerSendToConn = null;
            serviceConnected = false;
        }

        // The first message after binding is a ROIP_TEST whose replyTo gives the service a channel
        // to send replies on. Its answer is handled in the ROIP_TEST case.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            messengerSendToConn = new Messenger(service);
            serviceConnected = true;
            Log.d("ServiceAct", "onServiceConnected: Sending Test msg to connector to establish messenger in connector");
            Message msg = Message.obtain(null, BMEventMessage.ROIP_TEST);
            msg.replyTo = messengerReceiveFromConn;
            try {
                messengerSendToConn.send(msg);
                Log.d("ServiceAct", "onServiceConnected: Sending TEST msg to connector");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.d("ServiceAct","OnServiceConnected finished");
        }
    };

    /** Messenger for receiving message from service. */
    private final Messenger messengerReceiveFromConn = new Messenger(
            new ActivityHandler(this));

    /** Wake lock. */
    private PowerManager.WakeLock wakeLock = null;

    public RoIPBackgroundFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the bound service, handler and worker threads, across
        // Activity recreation. onCreate and onDestroy therefore run once, while onAttach and
        // onDetach swap mCallbacks.
        setRetainInstance(true);
        // A radio already on at creation forces RoIP mode off.
        if(ListResults.radioOn) {
            roipModeEnabled = false;
        }
        wakeLock = RFinderWakeLock.createPartialWakeLock(getContext(), "RFinder::RoIPBackgroundFragment");
        wakeLock.acquire();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Headless: the fragment has no UI and only holds the service connection.
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getContext(), CoreServiceCallbackConnector.class);
        // Starting the service before binding keeps it running after an unbind until onDestroy
        // calls stopService.
        getContext().startService(intent);
        getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d("ServiceAct","OnStart finished, bindService() should have been called");
        // Re-creates the lock only when it is null, so an onStart that follows onCreate does not
        // acquire a second one.
        if (wakeLock == null) {
            wakeLock = RFinderWakeLock.createPartialWakeLock(getContext(), "RFinder::RoIPBackgroundFragment");
            wakeLock.acquire();
        }

        // On the first start the messenger is still null and the probe comes from
        // onServiceConnected instead. On later starts this asks for a fresh status.
        if (messengerSendToConn != null) {
            // Create and send a message to the service, using a supported 'what' value
            Message msg = Message.obtain(null, BMEventMessage.ROIP_TEST);
            msg.replyTo = messengerReceiveFromConn;
            Bundle bd = new Bundle();
            bd.putString("Init1", "Activity Send Data 1");
            bd.putString("Init2", "Activity Send Data 2");
            msg.setData(bd);
            try {
                messengerSendToConn.send(msg);
                Log.d("ServiceAct", "Actvity Sending Test msg to connector");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onDestroy() {

        // Unbinds only while bound, then stops the started service. Both steps are needed before
        // the service ends.
        if (serviceConnected) {
            getActivity().unbindService(mServiceConnection);
            serviceConnected = false;
        }
        Intent intent = new Intent(getContext(), CoreServiceCallbackConnector.class);
        getContext().stopService(intent);

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mCallbacks = (RoIPCallbacks)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public void listenToGroup() {
    }

    public void switchToLastheardGroup() {
    }

    /**
     * Records the target in LHgroup and runs a new GroupChange for one group. unmute is optional,
     * defaults to false, and when true presets unlistenComplete. Each call replaces groupChange
     * and groupChangeThread without stopping the earlier thread, so handler replies reach only the
     * newest worker.
     */
    public void changeGroup(String tgID, boolean... unmute) {
        Log.d("ServiceAct","Starting group change to: " + tgID);
        LHgroup = tgID;
        boolean unlisten = (unmute.length > 0) ? unmute[0] : false;
        groupChange = new GroupChange(tgID, unlisten);
        groupChangeThread = new Thread(groupChange);
        groupChangeThread.start();
    }

    /**
     * Copies the array into an ArrayList because Bundle.putStringArrayList takes that type. The
     * optional flag works as in changeGroup.
     */
    public void changeGroupMulti(String[] groupList, boolean... unlisten) {
        boolean unmute = (unlisten.length > 0) ? unlisten[0] : false;
        ArrayList<String> groupArrayList = new ArrayList<String>();
        for (String elem : groupList) {
            groupArrayList.add(elem);
        }
        groupChange = new GroupChange(groupArrayList, unmute);
        groupChangeThread = new Thread(groupChange);
        groupChangeThread.start();
    }

    /**
     * Set to 1 when an unsubscribe pass or a completed subscribe loop finishes, and reset to 0
     * after the second single-group subscribe reply.
     */
    private int groupsubcomplete = 0;
    private int groupsubcount = 0;
    /**
     * 1 from a successful unsubscribe send until GroupUnsubscribe returns. While it is 1, each
     * GroupSubscribe pass first sleeps 500 ms.
     */
    private int groupsubwait = 0;
    /**
     * Group last requested through changeGroup, later copied into multiRxLastGroup on last-heard
     * replies.
     */
    private String LHgroup;
    private boolean changinggroups = false;
    /**
     * Written by MasterRankAdjustment after a timed-out login.
     */
    private int nextMasterPosition;

    /**
     * Worker for one talkgroup change, holding either a single groupID or a groupList; a null
     * groupList selects single-group mode. The handler writes its flags from another thread
     * through the setters.
     */
    class GroupChange implements Runnable {
        boolean complete = false;
        boolean unlistenComplete = false;
        boolean groupChanged = false;
        boolean listenComplete = false;
        ArrayList<String> groupList = null;
        String groupID = null;

        public GroupChange(String tgID, boolean unlisten) {
            groupID = tgID;
            if (unlisten) {
                unlistenComplete = true;
            }
        }

        public GroupChange(ArrayList<String> tgList, boolean unlisten) {
            groupList = tgList;
            if (unlisten) {
                unlistenComplete = true;
            }
        }

        /**
         * Sends at most one BM_GROUP_UNSUBSCRIBE and does so only while bound, then pauses 200 ms.
         * Clearing groupChanged at the end, after that pause, drops any earlier subscribe reply so
         * the following GroupSubscribe loop runs.
         */
        public void GroupUnsubscribe() {

            int waitcount = 0;

            Log.v("RewindTool - AMBE","STARTING UNSUBSCRIBE");
            if (messengerSendToConn != null) {

                waitcount++;

                Message msg = Message.obtain(null, BMEventMessage.BM_GROUP_UNSUBSCRIBE);
                msg.replyTo = messengerReceiveFromConn;
                try {
                    messengerSendToConn.send(msg);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d("ServiceAct","WaitTime=" + waitcount);
                    Log.d("RewindTool - AMBE", "Sending Group-UnSub msg to connector");

                    // Starts the two-reply subscribe count afresh for the coming subscription.
                    groupsubcount = 0;
                    groupsubwait = 1;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (waitcount >= 40) {

                changinggroups = false;
            }
                Log.d("RewindTool - AMBE", "GroupChange unlisten complete");
                groupsubcomplete = 1;

            groupsubwait = 0;
            groupChanged = false;
        }

        /**
         * Loops until groupChanged is set, pausing 600 ms per pass; while unbound it only sleeps.
         * Multi mode sends the whole list and returns after its second attempt unless a reply sets
         * groupChanged first. Single mode sets groupChanged itself after a successful send, and it
         * retries only on RemoteException, up to 10 attempts. Either early return skips setting
         * groupsubcomplete.
         */
        public void GroupSubscribe() {

            Log.v("ServiceAct","STARTING SUBSCRIBE");
            int attempt = 0;

            while (!groupChanged) {
                if (groupsubwait == 1){
                Log.v("ServiceAct","Waiting for group change to complete");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }}
                if (messengerSendToConn != null) {
                    Log.d("ServiceAct", "Sending GroupSub msg " + groupList);
                    if (groupList != null) {
                        // Clears the stored last-heard group before subscribing to a new list.
                        multiRxLastGroup = null;
                        Log.d("ServiceAct", "Sending BM_GROUP_SUBSCRIBE_MULTI msg " + groupList);
                        Message msg = Message.obtain(null, BMEventMessage.BM_GROUP_SUBSCRIBE_MULTI);
                        Bundle data = new Bundle();
                        data.putStringArrayList("GroupList", groupList);
                        msg.setData(data);
                        msg.replyTo = messengerReceiveFromConn;
                        attempt += 1;
                        try {
                            messengerSendToConn.send(msg);
                            try {
                                // Short pause after each send. It can be cut short by the
                                // interrupt from ROIP_BM_GROUP_CHANGE.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.d("ServiceAct", "Sending GroupSub msg to connector attempt = " + attempt);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        if (attempt >= 2) {
                            return;
                        }
                    } else {
                        Log.d("ServiceAct", "Sending BM_GROUP_SUBSCRIBE msg to " + groupID);
                        Message msg = Message.obtain(null, BMEventMessage.BM_GROUP_SUBSCRIBE);
                        Bundle data = new Bundle();
                        data.putString("GroupID", groupID);
                        msg.setData(data);
                        msg.replyTo = messengerReceiveFromConn;

                        attempt += 1;
                        try {
                            messengerSendToConn.send(msg);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.d("ServiceAct", "Sending GroupSub msg to connector attempt = " + attempt);
                            // A successful send counts as done, without waiting for the service's
                            // reply.
                            groupChanged = true;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        if (attempt >= 10) {
                            return;
                        }
                    }
                }

                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("ServiceAct", "GroupChange group change complete");
            groupsubcomplete = 1;
        }

        @Override
        public void run() {
            Log.v("RewindTool - AMBE","GroupChange RUN = " + run1x);
            long now = System.currentTimeMillis(); // same as (new Date()).getTime();
            long diff = now - lastTime;
            Log.v("RewindTool - AMBE","Current time = " + now + " Last time = " + lastTime + " diff = " + diff);
            if (now >= (lastTime + 4000)) {
                GroupUnsubscribe();
                Log.v("RewindTool - AMBE","GroupChange RUN - unsubscribe complete");
                // Stamped after the unsubscribe finishes, so its 200 ms pause counts inside the
                // next 4000 ms window.
                lastTime = System.currentTimeMillis();
            }
            try {
                // The handler's interrupt can end this pause early; the exception is ignored so
                // subscribing still proceeds.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            Log.v("ServiceAct","GroupChange RUN - starting subscribe");
            GroupSubscribe();
            Log.v("ServiceAct","GroupChange RUN -  subscribe complete");
        }

        /**
         * Called from the handler thread on BM_GROUP_UNSUBSCRIBE.
         */
        public void setUnlistenComplete(boolean unlistenComplete) {
            this.unlistenComplete = unlistenComplete;
        }

        public void setListenComplete(boolean listenComplete) {
            this.listenComplete = listenComplete;
        }

        /**
         * Called from the handler thread on subscribe replies; ends the GroupSubscribe loop.
         */
        public void setGroupChanged(boolean groupChanged) {
            this.groupChanged = groupChanged;
        }
    }

        /**
         * Replaced on every changeGroup or changeGroupMulti call and used by the handler to signal
         * the current worker.
         */
        Thread groupChangeThread = null;
        GroupChange groupChange = null;

    /**
     * Retunes the radio to its stored settings first, so the radio is restored even when the
     * service is unbound and no BM_LOGOUT goes out.
     */
    public void logout() {

        if (ListResults.radioTalkOut == 1)
            ListResults.mIntercom.setRunboTRXparameters(ListResults.radioMode, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch, ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode, ListResults.radioColorCode, 2, ListResults.radioGroupCall, ListResults.radioTimeslot);
        else
           ListResults.mIntercom.setRunboTRXparameters(ListResults.radioMode, ListResults.radioTxFreq + ListResults.QRGOffset, ListResults.radioRxFreq + ListResults.QRGOffset, ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch, ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode, ListResults.radioColorCode, 1, ListResults.radioGroupCall, ListResults.radioTimeslot);

        if (messengerSendToConn != null) {
            Message msg = Message.obtain(null, BMEventMessage.BM_LOGOUT);
            msg.replyTo = messengerReceiveFromConn;
            try {
                messengerSendToConn.send(msg);
                Log.d("ServiceAct", "AMBE - Sending Logout msg to connector");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same status probe as sentTestMessageToConnector; the reply is handled in the ROIP_TEST case.
     * It does nothing while unbound.
     */
    public void checkServiceStatus() {
        if (messengerSendToConn != null) {
            // Create and send a message to the service, using a supported 'what' value
            Message msg = Message.obtain(null, BMEventMessage.ROIP_TEST);
            msg.replyTo = messengerReceiveFromConn;
            Bundle bd = new Bundle();
            bd.putString("Init1", "Activity Send Data 1");
            bd.putString("Init2", "Activity Send Data 2");
            msg.setData(bd);
            try {
                messengerSendToConn.send(msg);
                Log.d("ServiceAct","Actvity Sending Test msg to connector");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends a ROIP_TEST probe with the same bundle as checkServiceStatus, and only while bound.
     */
    public void sentTestMessageToConnector() {
        if (messengerSendToConn != null) {
            // Create and send a message to the service, using a supported 'what' value
            Message msg = Message.obtain(null, BMEventMessage.ROIP_TEST);
            msg.replyTo = messengerReceiveFromConn;
            Bundle bd = new Bundle();
            bd.putString("Init1", "Activity Send Data 1");
            bd.putString("Init2", "Activity Send Data 2");
            msg.setData(bd);
            try {
                messengerSendToConn.send(msg);
                Log.d("ServiceAct","Actvity Sending Test msg to connector");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tunes the radio with both frequencies set to stringFreqToInt("430") plus QRGOffset before
     * logging in. It acquires a wake lock into the field unless the fragment already holds one.
     */
    public void login(Integer pos, String host, String pw, String callerID, String gid) {

        // Needed because onDestroy may already have released and nulled the lock on an earlier
        // pass.
        if (wakeLock == null) {
            wakeLock = RFinderWakeLock.createPartialWakeLock(getContext(), "RFinder::RoIPBackgroundFragment");
            wakeLock.acquire();
            Log.d("ServiceAct", "Acquiring WakeLock from RoIPBackgroundFragment Login 2");
        }

        ListResults.mIntercom.setRunboTRXparameters(ListResults.radioMode, ListResults.stringFreqToInt("430") + ListResults.QRGOffset, ListResults.stringFreqToInt("430") + ListResults.QRGOffset, ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch, ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode, ListResults.radioColorCode, 2, ListResults.radioGroupCall, ListResults.radioTimeslot);

        // A null pos falls back to the last saved master position. The same index is used for
        // readBMcsv's list here and for BM_Server_List in loginDirect, so it must be in range for
        // both. A saved name missing from BM_Servers would leave bmServer null.
        Integer position = (pos == null ? RoIPOptionsActivity.getLastMasterPos(getActivity().getApplicationContext()) : pos);
        String loginHost = host;

        if (loginHost == null) {
            List<String> savedServerList = RoIPOptionsActivity.readBMcsv(getActivity().getApplicationContext());

            String defServerName = savedServerList.get(position);
            RoIPOptionsActivity.Server bmServer = RoIPOptionsActivity.BM_Servers.get(defServerName);

            Log.d("ServiceAct", "Using default Server Name: " + bmServer.getName());

            loginHost = bmServer.getIP() + ":" + bmServer.getPort();
        }

        // Saved before sending, so the chosen master is remembered even if the login later fails.
        RoIPOptionsActivity.saveLastMaster(getActivity().getApplicationContext(), loginHost, position);

        Log.d("ServiceAct", "Regular Logging in with Host: " + loginHost + ", PW: ***, ID: " + callerID + ", Group: " + gid);
        // Sends at once when already bound; otherwise a DelayedLogin thread waits for the binding
        // and then sends.
        if (messengerSendToConn != null) {
            loginDirect(position, loginHost, pw, callerID, gid);
        } else {

            Thread loginThread = new Thread(new DelayedLogin(position, loginHost, pw, callerID, gid));
            loginThread.start();
        }
    }

    /**
     * Callers must ensure messengerSendToConn is set, because it is used without a null check.
     * With multi-RX on, GroupID is null and groupID is split on commas, so "91,3100" becomes
     * ["91","3100"]; a null groupID would throw on split. pos is unboxed into the bundle, so it
     * must not be null.
     */
    private void loginDirect(Integer pos, String host, String pw, String userID, String groupID) {
        Log.d("ServiceAct", "loginDirect with Host: " + host + ", PW: ***, ID: " + userID + ", Group: " + groupID);

        String lastMasterName = RoIPOptionsActivity.BM_Server_List.get(pos).getName();

        Message msg = Message.obtain(null, BMEventMessage.BM_LOGIN_CONNECT);
        Bundle bundle = new Bundle();
        bundle.putString("CallerID", userID);
        bundle.putString("LoginHost", host);
        bundle.putString("LoginPW", pw);
        bundle.putInt("Position", pos);
        if (roipMultiRxEnabled) {
            bundle.putString("GroupID", null);
            bundle.putStringArrayList("GroupList", new ArrayList<String>(Arrays.asList(groupID.split(","))));
        } else {
            bundle.putString("GroupID", groupID);
        }
        msg.setData(bundle);
        msg.replyTo = messengerReceiveFromConn;
        try {
            messengerSendToConn.send(msg);
            Log.d("ServiceAct", "Sending Login msg to connector");
            Log.d("ServiceAct","Background Fragment using login data - Host: " + host + ", PW: ***, ID: " + userID + ", & Group: " + groupID);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates server ranking on its own thread, started by the constructor. Success raises the
     * rank of previousPosition. Failure adds it to FailedLoginServerSet, asks the database for the
     * next master that avoids every failed position, and makes that master current.
     */
    class MasterRankAdjustment implements Runnable {
        private int previousPosition;
        private boolean successful;
        private Thread t;

        public MasterRankAdjustment(Integer pos, boolean connected) {
            previousPosition = pos;
            successful = connected;
            t = new Thread(this);
            t.start();
        }

        @Override
        public void run() {
            if (successful) {
                BMServerDbHelper dbHelper = new BMServerDbHelper(RFinderApplication.getAppContext());
                dbHelper.increaseRankOnSuccess(previousPosition);
                dbHelper.close();
            } else {
                BMServerDbHelper dbHelper = new BMServerDbHelper(RFinderApplication.getAppContext());
                RoIPOptionsActivity.FailedLoginServerSet.add(previousPosition);
                nextMasterPosition = dbHelper.findNextMasterPos(previousPosition, RoIPOptionsActivity.FailedLoginServerSet);
                RoIPOptionsActivity.setNewBMServerByPos(nextMasterPosition);
                dbHelper.close();
            }
        }
    }

    /**
     * Synchronous form of the failure branch of MasterRankAdjustment that also returns the chosen
     * position. getActivity() must be non-null, so the fragment must be attached.
     */
    private int obtainNextServerPosition(int failedPos) {
        BMServerDbHelper dbHelper = new BMServerDbHelper(getActivity().getApplicationContext());
        RoIPOptionsActivity.FailedLoginServerSet.add(failedPos);
        int nextPos = dbHelper.findNextMasterPos(failedPos, RoIPOptionsActivity.FailedLoginServerSet);
        RoIPOptionsActivity.setNewBMServerByPos(nextPos);
        dbHelper.close();
        return nextPos;
    }

    /**
     * Counter reset on RX start and logged in GroupChange.run.
     */
    int run1x = 0;
    /**
     * Time of the last finished unsubscribe. It is shared across GroupChange instances so that
     * back-to-back changes within 4000 ms skip the unsubscribe.
     */
    long lastTime = 0;

    /**
     * Class for waiting for service connection before initializing login.
     */
    private class DelayedLogin implements Runnable {
        Integer pos;
        String host;
        String pw;
        String userID;
        String groupID;

        public DelayedLogin(Integer pos, String host, String pw, String userID, String groupID) {
            this.pos = pos;
            this.host = host;
            this.pw = pw;
            this.userID = userID;
            this.groupID = groupID;
        }

        @Override
        public void run() {
            Log.d("ServiceAct", "Starting wait for initial login");
            while (!serviceConnected || messengerSendToConn == null) { //wait for receiving the service connection
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("ServiceAct", "Ending wait for initial login, loggin after additional 500ms");
            // Leaves time for onServiceConnected, which sets both fields and then sends its
            // ROIP_TEST probe, before the login message goes out.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            loginDirect(pos, host, pw, userID, groupID);
        }
    }

}
