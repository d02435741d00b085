/*
 * Turns hardware key, knob and squelch broadcasts from the radio firmware into actions on the
 * shared Intercom native object and into static state kept in ListResults. onReceive switches on
 * the Intent action. PTT actions start or release transmit. Knob actions update volume or the
 * memory channel and then notify the rest of the app through LocalBroadcastManager. Squelch
 * actions copy the incoming DMR call parameters into ListResults. Most branches are gated on
 * ListResults flags such as radioOn, onS700, onRunbo and runboVersion, so those must be set before
 * broadcasts arrive; the two file writers push short values into sysfs driver nodes, and Toasty
 * shows messages.
 */
package com.tallara.android.rfinder;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.android.walkietalkie.IntercomNative.Intercom;
import com.tallara.android.rfinder.aidl.IMyIntercomManager;
import com.tallara.android.rfinder.roip.RoIPBackgroundFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Instance fields such as appContext and receiveID belong to one receiver object, while
 * channel_knob_pos and receiving are static and shared with any code that reads them through the
 * class.
 */
public class IntercomEventReceiver extends BroadcastReceiver {

    /* This BroadcastReceiver listens for broadcast Intents from the intercom application.  */

    private Context appContext;

    static IMyIntercomManager myIntercomManager;

    /**
     * Zero-based knob position, derived as the "channel" extra minus one; for example an extra of
     * 3 stores 2.
     */
    public static int channel_knob_pos = 0;
    /**
     * Set true by the squelch-start actions and false by the squelch-end actions, so it reads true
     * while a signal is being received.
     */
    public static boolean receiving = false;

    /**
     * Field initializers run when the receiver object is built, so this holds the application's
     * Intercom reference as it was at that moment.
     */
    Intercom mIntercom = RFinderApplication.mIntercom;
    /**
     * Read once at construction, so the connectedStatus values logged later are a snapshot; the
     * PTT-down branch queries getRepeaterConnected again when it needs a current value.
     */
    int connectedStatus = mIntercom.getRepeaterConnected();

    private String pageContent;
    /**
     * Last DMR addresser ID read from the intercom; the squelch branches treat a null result as an
     * analog call.
     */
    private String receiveID;

    /**
     * Codec driver node that bluetoothPTT writes the bare value into.
     */
    private static final String bt_file_path = "/sys/bus/i2c/drivers/es8374/3-0010/es8374_i2s_mode";
    /**
     * Intercom driver node that writeToFile writes a "bt_ptt:"-prefixed value into.
     */
    private static final String bt_ptt_path = "/sys/bus/platform/drivers/intercom_driver/intercom/bt_ptt";

    /**
     * Runs on the main thread for each matching broadcast, so the sleeps in the PTT-down branch
     * hold up the UI thread for their whole length.
     */
    @Override
    public void onReceive(Context context, Intent mIntent) {

        // Stored before any Toasty is created, because Toasty.run reads appContext when it shows
        // its message.
        appContext = context;

        // Handler bound to the main looper, used to post toasts from the S700 record branches.
        final Handler mHandler = new Handler(appContext.getMainLooper());
        Log.e("RFINDER_IER", "the intent" + mIntent.getAction());
        // Some branches compare this model string exactly and others use case-insensitive contains
        // checks, so a model name can match one kind of test and not the other.
        String mDevice = android.os.Build.MODEL;

        if (null == mIntercom) return;

        // A switch on a String needs a non-null action; any action not listed falls to the default
        // branch and does nothing.
        switch (mIntent.getAction()) {
            // Both flags must be true; pttrec switches the S700 radio back from transmit.
            case "com.dfl.s02.pttup":
                if (ListResults.onS700 & (ListResults.radioOn)) {
                    ListResults.mPttJni.pttrec();
                    Log.d("S700", "stopped transmitting :  com.dfl.s02.pttup");
                }
                break;
            // pttsend starts S700 transmit under the same two flags.
            case "com.dfl.s02.pttDown":
                if (ListResults.onS700 & (ListResults.radioOn)) {
                    ListResults.mPttJni.pttsend();
                    Log.d("S700", "started transmitting : com.dfl.s02.pttDown");
                }
                break;
            // Builds a 9-byte frame from checkVoiceCallChar, appends a checksum and writes it to
            // the S700 output stream.
            case "com.wwzl.djj.receive.start.record":
                if (ListResults.onS700 & (ListResults.radioOn)) {
                    mHandler.post(new Toasty("Started Speaker"));
                    Log.d("S700", "start speaker : com.wwzl.djj.recieve.start.record\n");

                    S700Content mTS700Content = new S700Content();
                    // Bytes 4 and 5 hold the checksum, so they are zeroed first so that the sum
                    // covers only the payload and not old checksum values.
                    mTS700Content.checkVoiceCallChar[4] = 0x00;
                    mTS700Content.checkVoiceCallChar[5] = 0x00;
                    byte[] bytes = new byte[9];
                    char check = ListResults.PcCheckSum(mTS700Content.checkVoiceCallChar, mTS700Content.checkVoiceCallChar.length);
                    // The 16-bit checksum is split big-endian; for example a check of 0x1234 puts
                    // 0x12 at index 4 and 0x34 at index 5.
                    mTS700Content.checkVoiceCallChar[5] = (char) (check & 0xff);
                    mTS700Content.checkVoiceCallChar[4] = (char) ((check >> 8) & 0xff);
                    // The loop runs over checkVoiceCallChar.length, so that array must have at
                    // most 9 entries or the copy throws; with fewer entries the remaining bytes
                    // stay zero.
                    for (int i = 0; i < mTS700Content.checkVoiceCallChar.length; i++) {
                        bytes[i] = (byte) (mTS700Content.checkVoiceCallChar[i] & 0xff);
                    }
                    try {
                        // A write failure is only printed, and the toast has already been posted.
                        ListResults.mS700OutputStream.write(bytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Stopping the speaker only posts a toast and logs; nothing is sent to the radio.
            case "com.wwzl.djj.receive.stop.record":
                if (ListResults.onS700 & (ListResults.radioOn)) {
                    mHandler.post(new Toasty("Stopped speaker"));
                    Log.d("S700", "stopped speaker : com.wwzl.djj.recieve.stop.record\n");
                }
                break;
            // Volume key actions are only logged.
            case "com.intent.action.volumeUpkey.down":
                Log.d("S700", "Volume Knob clockwise\n");
                break;
            case "com.intent.action.volumeDownKey.down":
                Log.d("S700", "Volume Knob counter clockwise\n");
                break;
            // On the onRunbo radio this starts transmit; on S700 it only logs.
            case "com.zello.ptt.down":
                if (ListResults.onRunbo & (ListResults.radioOn)) {
                    mIntercom.pttTxStart();
                }
                if (ListResults.onS700 & (ListResults.radioOn)) {
                    Log.d("S700", "zello down : com.zello.pttdown\n");
                }
                break;
            // The release needs runboVersion of at least 300, so on older versions this action
            // does not call pttTxRelease.
            case "com.zello.ptt.up":
                if (ListResults.onRunbo & (ListResults.radioOn) & (ListResults.runboVersion >= 300)) {
                    mIntercom.pttTxRelease();
                }
                if (ListResults.onS700 & (ListResults.radioOn)) {
                    Log.d("S700", "zello up : com.zello.pttup\n");
                }
                break;
            // Same start and release rules as the branches above, for the rfinderbt actions.
            case "com.rfinderbt.down":
                if (ListResults.onRunbo & (ListResults.radioOn)) {
                    mIntercom.pttTxStart();
                }
                break;
            case "com.rfinderbt.up":
                if (ListResults.onRunbo & (ListResults.radioOn) & (ListResults.runboVersion >= 300)) {
                    mIntercom.pttTxRelease();
                }
                break;
            // Second knob action, used as a volume control on models whose name contains
            // RFINDER-K1.
            case "com.runbo.knobkey.channel2":
                mIntent.getExtras();
                // The default of -1 marks a missing extra: volume is then left unchanged, but the
                // toast and broadcast below still run. An extra of 5 gives radioVolume 4.
                int channel = mIntent.getIntExtra("channel", -1);
                Log.d("RFinder_volume_knob", "\n volume knob value : " + channel);
                if (Build.MODEL.toUpperCase().contains("RFINDER-K1")) {
                    if (channel != -1)
                        ListResults.radioVolume = channel - 1;
                    new Toasty("Volume changed: " + ListResults.radioVolume).run();
                    // In-app listeners receive the new level in the "volume" extra.
                    Intent mIntentChange = new Intent(new Intent("com.tallara.rfinder.volumeChange"));
                    mIntentChange.putExtra("volume", ListResults.radioVolume);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(mIntentChange);
                }
                break;
            // Three action names share one knob handler; the knob either picks a memory channel or
            // sets volume, depending on the model and volumeToggle.
            case "com.runbo.knobkey.channel":
            case "com.android.knobkey.channel":
            case "com.androidr.knobkey.channel":
                int dmrRadioPos = mIntent.getIntExtra("channel", -1);
                // Without a "channel" extra nothing is changed, not even channel_knob_pos.
                if (-1 == dmrRadioPos) return;

                channel_knob_pos = dmrRadioPos - 1;
                Log.d("RFINDER_KNOB", "The knob position = " + channel_knob_pos + "\n");

                // With volumeToggle 0, the raw one-based position is passed to knobControl before
                // any range check.
                if (ListResults.volumeToggle == 0)
                    ListResults.knobControl.setPosition(dmrRadioPos);
                // Positions of zero or below stop here, after knobControl may already have been
                // updated.
                if (dmrRadioPos > 0) {
                    if (Build.MODEL.toUpperCase().contains("RFINDER-K1")) {
                        // On K1 models the knob picks a memory slot; with 16 channels an extra of
                        // 17 gives index 16 and only shows the no-memory toast.
                        if (channel_knob_pos >= ListResults.channels.length)
                            new Toasty(appContext.getString(R.string.No_Mem_Knob_Pos)).run();
                        else if (ListResults.radioOn) {
                            Intent mIntentChange = new Intent(new Intent("com.tallara.rfinder.MemoryChannelChange"));
                            mIntentChange.putExtra("channel", ListResults.radioVolume);
                            // radioChannelKnob is assigned before the broadcast so listeners of
                            // MemoryChannelChange read the new index.
                            ListResults.radioChannelKnob = channel_knob_pos;
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(mIntentChange);
                        }
                    } else {
                        // With volumeToggle 1, knobControl maps the raw position to a channel, and
                        // the result is stored in radioChannelKnob before listeners are notified;
                        // this happens only while the radio is on.
                        if (ListResults.volumeToggle == 1) {
                            if (ListResults.radioOn) {
                                Intent mIntentChange = new Intent(new Intent("com.tallara.rfinder.MemoryChannelChange"));
                                mIntentChange.putExtra("channel", ListResults.radioVolume);
                                ListResults.knobControl.setPosition(dmrRadioPos);
                                ListResults.radioChannelKnob = ListResults.knobControl.getChannelPos();
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(mIntentChange);
                            }
                        } else if (Build.MODEL.toUpperCase().contains("RFINDER-K1")) {
                            return;
                        }
                        else {
                            if (!Build.MODEL.toUpperCase().contains("RFINDER-K1"))
                                ListResults.radioVolume = ListResults.knobControl.getVolumePosition();
                            // The contains("K1") and contains("M1") checks are wider than the
                            // RFINDER-K1 test, so any model containing those letters uses
                            // setVolume and all others use setVolumeWholeLevel.
                            if (Build.MODEL.toUpperCase().contains("K1") || Build.MODEL.toUpperCase().contains("M1"))
                                mIntercom.setVolume(ListResults.radioVolume);
                            else
                                mIntercom.setVolumeWholeLevel(ListResults.radioVolume);

                            // The volume broadcast is sent only when volumeToggle is 0.
                            if (ListResults.volumeToggle == 0) {
                                Intent mIntentChange = new Intent(new Intent("com.tallara.rfinder.volumeChange"));
                                mIntentChange.putExtra("volume", ListResults.radioVolume);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(mIntentChange);
                            }
                        }
                    }
                }
                break;

            // Volume is reported in the "wt_volume" extra of a Bundle that may be absent.
            case "com.runbo.wt.volume":    // Runbo WT volume change
                Bundle wtBundle = mIntent.getExtras();
                int wt_volume = -1;
                if (wtBundle != null) {
                    wt_volume = wtBundle.getInt("wt_volume", -1);
                }
                // When a value is present, K1 and M1 models return without change; other models
                // adopt it as the new radioVolume.
                if (wt_volume != -1) {
                    if (Build.MODEL.toUpperCase().contains("RFINDER-K1")) {
                        return;
                    } else if (Build.MODEL.toUpperCase().contains("RFINDER-M1")) {
                        return;
                    } else {
                        ListResults.radioVolume = wt_volume;
                    }
                }

                // When the extra is missing, the current radioVolume is applied again and the
                // broadcast still goes out.
                if (Build.MODEL.toUpperCase().contains("K1") || Build.MODEL.toUpperCase().contains("M1"))
                    mIntercom.setVolume(ListResults.radioVolume);
                else
                    mIntercom.setVolumeWholeLevel(ListResults.radioVolume);
                new Toasty("Volume changed 3: " + ListResults.radioVolume).run();
                // This broadcast carries no extra, so listeners must read ListResults.radioVolume
                // themselves.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.tallara.rfinder.volumeChange"));
                break;

            // Squelch opened; model RFinder-B1 is ignored by exact name.
            case "com.runbo.sq.key.down": {
                if (mDevice.equals("RFinder-B1")) return;
                receiving = true;
                // Indexes 0 and 2 through 6 are read below, so the array needs at least seven
                // entries; index 1 is never used.
                int[] promiscParams = mIntercom.getPromiscuousParameters();
                receiveID = mIntercom.getDMRAddresserID();
                if (ListResults.radioPromiscuous == 1) {
                    Log.d("RFinderHam_DMR", "\n com.runbo.ptt.sq.start\n promiscuous mode ON\n MS/BS: " + promiscParams[0] +
                            "\n Call Type: " + promiscParams[2] + "\n TS: " + promiscParams[3] +
                            "\n CC: " + promiscParams[4] + "\n Group Call ID : " + promiscParams[5] +
                            "\n User Call ID: " + promiscParams[6] + "\n\n AddresserID " + receiveID + "\n");
                } else {
                    Log.d("RFinderHam_DMR", "\n\n\n\n com.runbo.ptt.sq.start\n promiscuous mode OFF\n MS/BS: " + promiscParams[0] +
                            "\n Call Type: " + promiscParams[2] + "\n TS: " + promiscParams[3] +
                            "\n CC: " + promiscParams[4] + "\n Group Call ID : " + promiscParams[5] +
                            "\n User Call ID: " + promiscParams[6] + "\n\n AddresserID " + receiveID + "\n");
                }
                // The incoming call parameters are stored whether or not promiscuous mode is on.
                ListResults.radioDMRIncomingCallType = promiscParams[2];  //call type
                ListResults.radioDMRIncomingTS = promiscParams[3];
                ListResults.radioDMRIncomingCC = promiscParams[4];
                ListResults.radioDMRIncomingCallID = promiscParams[5];
                ListResults.radioDMRIncomingRadioID = promiscParams[6];
                // True only when promiscuous mode is 1, radioMode is 0 and runboVersion is at
                // least 300; then a received color code of 3 on equal RX and TX frequencies is
                // stored as 1, while a split-frequency call keeps 3.
                boolean hitMisterBoris = ListResults.radioPromiscuous == 1 & ListResults.radioMode == 0 & (ListResults.runboVersion >= 300);
                if (hitMisterBoris) {
                    ListResults.radioDMRIncomingCallType = promiscParams[2];  //call type
                    ListResults.radioDMRIncomingTS = promiscParams[3];
                    ListResults.radioDMRIncomingCC = promiscParams[4];
                    ListResults.radioDMRIncomingCallID = promiscParams[5];
                    ListResults.radioDMRIncomingRadioID = promiscParams[6];
                    // simplex call: change the color code 3 to 1
                    if ((ListResults.radioRxFreq == ListResults.radioTxFreq) & (ListResults.radioDMRIncomingCC == 3)) {
                        ListResults.radioDMRIncomingCC = 1;
                    }
                }
                Log.d("DMRInfo", "addresser id: " + receiveID + "\n");

                // The addresser ID is read again here, and this second read decides between the
                // DMR and analog paths.
                receiveID = mIntercom.getDMRAddresserID();
                if (receiveID != null) {    // DMR call
                    // radioReceiveID is assigned before the broadcast because incomingDMR
                    // listeners read the caller from it.
                    if (ListResults.radioReceiveID != receiveID) {
                        ListResults.radioReceiveID = receiveID;
                        Intent mIntentChange = new Intent("com.tallara.rfinder.incomingDMR");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(mIntentChange);
                        Log.d("RFinderHam_DMR", "addresser id: " + receiveID + "\n");
                    }
                } else {    // this is an analog call
                    // Analog calls store the fixed text ANALOG in radioReceiveID, so listeners can
                    // tell them apart from a DMR ID.
                    if (ListResults.radioReceiveID != "ANALOG") {
                        ListResults.radioReceiveID = "ANALOG";
                        Intent mIntentChange = new Intent("com.tallara.rfinder.incomingDMR");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(mIntentChange);
                        Log.d("RFinderHam_DMR", "addresser id: " + receiveID + "\n");
                    }
                }
                break;
            }

            // Only adds a log line, then continues into the shared squelch-start handler.
            case "com.runbo.ptt.sq.start":
                Log.d("DMRInfo", "addresser id on Runbo: " + receiveID + "\n");
                // fall through
            case "com.android.ptt.sq.start": {
                receiving = true;
                int[] promiscParams = mIntercom.getPromiscuousParameters();
                receiveID = mIntercom.getDMRAddresserID();
                if (ListResults.radioPromiscuous == 1) {
                    Log.d("RFinderHam_DMR", "\n com.runbo.ptt.sq.start\n promiscuous mode ON\n MS/BS: " + promiscParams[0] +
                            "\n Call Type: " + promiscParams[2] + "\n TS: " + promiscParams[3] +
                            "\n CC: " + promiscParams[4] + "\n Group Call ID : " + promiscParams[5] +
                            "\n User Call ID: " + promiscParams[6] + "\n\n AddresserID " + receiveID + "\n");
                } else {
                    Log.d("RFinderHam_DMR", "\n\n\n\n com.runbo.ptt.sq.start\n promiscuous mode OFF\n MS/BS: " + promiscParams[0] +
                            "\n Call Type: " + promiscParams[2] + "\n TS: " + promiscParams[3] +
                            "\n CC: " + promiscParams[4] + "\n Group Call ID : " + promiscParams[5] +
                            "\n User Call ID: " + promiscParams[6] + "\n\n AddresserID " + receiveID + "\n");
                }
                ListResults.radioDMRIncomingCallType = promiscParams[2];  //call type
                ListResults.radioDMRIncomingTS = promiscParams[3];
                ListResults.radioDMRIncomingCC = promiscParams[4];
                ListResults.radioDMRIncomingCallID = promiscParams[5];
                ListResults.radioDMRIncomingRadioID = promiscParams[6];
                boolean hitMisterBoris = ListResults.radioPromiscuous == 1 & ListResults.radioMode == 0 & (ListResults.runboVersion >= 300);
                if (hitMisterBoris) {
                    ListResults.radioDMRIncomingCallType = promiscParams[2];  //call type
                    ListResults.radioDMRIncomingTS = promiscParams[3];
                    ListResults.radioDMRIncomingCC = promiscParams[4];
                    ListResults.radioDMRIncomingCallID = promiscParams[5];
                    ListResults.radioDMRIncomingRadioID = promiscParams[6];
                    // simplex call: change the color code 3 to 1
                    if ((ListResults.radioRxFreq == ListResults.radioTxFreq) & (ListResults.radioDMRIncomingCC == 3)) {
                        ListResults.radioDMRIncomingCC = 1;
                    }
                }
                Log.d("DMRInfo", "addresser id 2: " + receiveID + "\n");

                receiveID = mIntercom.getDMRAddresserID();
                if (receiveID != null) {    // DMR call
                    if (ListResults.radioReceiveID != receiveID) {
                        ListResults.radioReceiveID = receiveID;
                        Intent mIntentChange = new Intent("com.tallara.rfinder.incomingDMR");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(mIntentChange);
                        Log.d("RFinderHam_DMR", "addresser id: " + receiveID + "\n");
                    }
                } else {    // this is an analog call
                    if (ListResults.radioReceiveID != "ANALOG") {
                        ListResults.radioReceiveID = "ANALOG";
                        Intent mIntentChange = new Intent("com.tallara.rfinder.incomingDMR");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(mIntentChange);
                        Log.d("RFinderHam_DMR", "addresser id: " + receiveID + "\n");
                    }
                }
                break;
            }

            // Starts transmit without checking radioOn or the radio type.
            case "com.runbo.sendkey.key.down":  // start tx
                Log.d("PTT1", "PTT Key Down");
                Log.d("connectedStatus", "connectedStatus: " + connectedStatus);
                mIntercom.pttTxStart();
                break;

            // Releases transmit with no version check, unlike the ptt.up branches.
            case "com.runbo.sendkey.key.up":   // release tx
                Log.d("PTT1", "PTT Key Up");
                mIntercom.pttTxRelease();
                break;

            // Both end actions only clear the receiving flag.
            case "com.android.ptt.sq.end":
            case "com.runbo.ptt.sq.end":
                receiving = false;
                break;

            // The listed models ignore this generic key-down; all others fall through into the
            // shared handler.
            case "com.android.ptt.key.down":
                Log.d("PTT", "connectedStatus2: " + connectedStatus);
                if (mDevice.equals("RFinder-B14") || mDevice.equals("RFinder-B14-plus") || mDevice.equals("RFinder-B1-plus")
                        || mDevice.equals("RFinderB1") || mDevice.equals("RFinder-P7") || mDevice.equals("RFinder-P10"))
                    return;
                // fall through
            case "com.runbo.ptt.key.down":
                Log.d("PTT", "connectedStatus3: " + connectedStatus);
                // The test is repeated because the other action also lands here, and only the
                // generic action is excluded for these models.
                if (mIntent.getAction().equals("com.android.ptt.key.down") && (mDevice.equals("RFinder-B14")
                        || mDevice.equals("RFinder-B14-plus") || mDevice.equals("RFinder-B1-plus") || mDevice.equals("RFinderB1")
                        || mDevice.equals("RFinder-P7") || mDevice.equals("RFinder-P10")))
                    return;
                // If the first connected headset's name contains the fixed string, "1" is written
                // to the codec node on key down; ptt up writes "0".
                if (ListResults.mBluetoothHeadset != null) {
                    List<BluetoothDevice> connectedDevices = ListResults.mBluetoothHeadset.getConnectedDevices();
                    if (connectedDevices.size() > 0) {
                        BluetoothDevice connectedDevice = connectedDevices.get(0);
                        Log.d("RFinder_BLUE", " Headset name " + connectedDevice.getName() + "\n");
                        if (connectedDevice.getName().contains("DellKing E2")) {
                            bluetoothPTT("1");
                            new Toasty("1").run();
                        }
                    }
                }
                // Tones are played only from runboVersion 300 on; older versions just do the
                // headset step above.
                if (ListResults.runboVersion >= 300) {
                    Log.d("connectedStatus", "connectedStatus4: " + connectedStatus);
                    // A fresh query, because the constructor-time connectedStatus may be stale.
                    int repeaterConnected = mIntercom.getRepeaterConnected();
                    Log.d("connectedStatus", "connectedStatus5: " + repeaterConnected);
                    // The reject path is taken when the repeater reports 0, radioMode is 0 and
                    // radioAdmit is 1; when the radio is off or silent in that case, no tone plays
                    // at all.
                    if ((repeaterConnected == 0) & (ListResults.radioMode == 0) & (ListResults.radioAdmit == 1)) {
                        // play the reject tone with the microphone muted
                        if (ListResults.radioOn && ListResults.radioSilent == 0) {
                            try {
                                Thread.sleep(ListResults.radioPreMicDelay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mIntercom.turnOnOffMicrophone(0);
                            try {
                                Thread.sleep(ListResults.radioPreDelay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            MediaPlayer player;
                            // A configured reject tone is used if set, otherwise the bundled
                            // inhibit sound; MediaPlayer.create returns null when it cannot
                            // prepare the source, hence the check below.
                            if (ListResults.rejectTone != null) {
                                player = MediaPlayer.create(appContext, ListResults.rejectTone);
                            } else {
                                player = MediaPlayer.create(appContext, R.raw.inhibit);
                                Log.d("Tones", "Inhibit tone 3");
                            }
                            if (player != null) {
                                // The player releases itself when playback finishes; playback runs
                                // asynchronously, so a tone longer than radioMicDelay keeps
                                // playing after the mic is back on.
                                player.setOnCompletionListener(MediaPlayer::release);
                                player.start();
                            }
                            try {
                                Thread.sleep(ListResults.radioMicDelay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mIntercom.turnOnOffMicrophone(1);
                        }
                    } else if (ListResults.radioSilent == 0) {
                        // play the admit tone with the microphone muted
                        try {
                            Thread.sleep(ListResults.radioPreMicDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mIntercom.turnOnOffMicrophone(0);
                        try {
                            Thread.sleep(ListResults.radioPreDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MediaPlayer player;
                        // Falls back to the bundled chirp when no admit tone is configured.
                        if (ListResults.admitTone != null) {
                            player = MediaPlayer.create(appContext, ListResults.admitTone);
                        } else {
                            player = MediaPlayer.create(appContext, R.raw.chirp);
                            Log.d("Tones", "Inhibit tone 4");
                        }
                        if (player != null) {
                            player.setOnCompletionListener(MediaPlayer::release);
                            player.start();
                        }
                        try {
                            Thread.sleep(ListResults.radioMicDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mIntercom.turnOnOffMicrophone(1);
                    } else if (ListResults.radioMode == 0) {
                        boolean roipModeEnabled = RoIPBackgroundFragment.roipModeEnabled;
                    }
                }
                break;

            // Key up only restores the codec node for the matching headset; transmit release is
            // handled by other actions.
            case "com.android.ptt.up":
            case "com.runbo.ptt.key.up":
                if (ListResults.mBluetoothHeadset != null) {
                    List<BluetoothDevice> connectedDevices = ListResults.mBluetoothHeadset.getConnectedDevices();
                    if (connectedDevices.size() > 0) {
                        BluetoothDevice connectedDevice = connectedDevices.get(0);
                        Log.d("RFinder_BLUE", " Headset name " + connectedDevice.getName() + "\n");
                        if (connectedDevice.getName().contains("DellKing E2")) {
                            bluetoothPTT("0");
                            new Toasty("0").run();
                        }
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * A Runnable, so it can be posted to the main Handler or run in place as onReceive does
     * elsewhere.
     */
    private class Toasty implements Runnable {
        String theToast = "";

        public Toasty(String value) {
            theToast = value;
        }

        /**
         * Uses appContext as it is when run() executes, which onReceive sets first.
         */
        public void run() {
            Toast.makeText(appContext, theToast, Toast.LENGTH_SHORT).show();
        }
    }

    public void speakeron() {
    }



    /**
     * Writes "bt_ptt:" followed by the value, for example "bt_ptt:1", to the intercom driver node;
     * opening the FileOutputStream replaces the file's contents.
     */
    public void writeToFile(String result) {

        File mFile = new File(bt_ptt_path);
        BufferedOutputStream mWriteStream = null;
        try {
            StringBuilder tmpString = new StringBuilder();
            tmpString.append("bt_ptt:");
            tmpString.append(result);
            FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
            mWriteStream = new BufferedOutputStream(mFileOutputStream);
            mWriteStream.write(tmpString.toString().getBytes());
            // The return still runs the finally block, which flushes and closes the buffered
            // stream; the bytes reach the file only then.
            return;
        } catch (Exception e) {
            // Failures are logged with the exception message; if opening the file fails, the
            // stream stays null and nothing is closed.
            Log.d("RFinder_IntercomEvent", e.getMessage());
        } finally {
            if (null != mWriteStream) {
                try {
                    mWriteStream.flush();
                    mWriteStream.close();
                } catch (Exception e) {
                }
            }
        }

    }



    /**
     * Writes the value with no prefix to the codec node; onReceive passes "1" on PTT down and "0"
     * on PTT up.
     */
    public void bluetoothPTT(String result) {

        File mFile = new File(bt_file_path);
        BufferedOutputStream mWriteStream = null;
        try {
            StringBuilder tmpString = new StringBuilder();
            tmpString.append("");
            tmpString.append(result);
            FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
            mWriteStream = new BufferedOutputStream(mFileOutputStream);
            mWriteStream.write(tmpString.toString().getBytes());
            // As in writeToFile, the finally block does the flush and close, and errors during
            // close are ignored.
            return;
        } catch (Exception e) {
            Log.d("RFinder_IntercomEvent", e.getMessage());
        } finally {
            if (null != mWriteStream) {
                try {
                    mWriteStream.flush();
                    mWriteStream.close();
                } catch (Exception e) {
                }
            }
        }

    }
}
