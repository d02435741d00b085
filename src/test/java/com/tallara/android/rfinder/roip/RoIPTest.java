/*
 * Drives DMR over IP through the real screens and services against the master that
 * DmrMasterStandIn runs on loopback UDP, plus direct checks of the jitter buffer, microphone
 * choice, connection manager and the two Rewind classes. Before each test the listener lists of
 * the process-wide state managers are cleared, the main screen is started, its RoIP fragment is
 * awaited, the activity manager is made to report MainService as running, and the options screen
 * is opened. After each test RoIP is logged out if still on and the state is reset to close. Most
 * tests pick a master, log in and poll with await, which idles the main looper while the network
 * threads run. The session the master records for the DMR id, read through terminal, shows logins,
 * subscriptions and sent frames.
 */
package com.tallara.android.rfinder.roip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.tallara.android.rfinder.DMRLastHeardList;
import com.tallara.android.rfinder.LastHeardDMRData;
import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.roip.service.MainService;
import com.tallara.android.rfinder.roip.service.RXBufferQueue;
import com.tallara.android.rfinder.roip.service.callInformation.CallInfoManager;
import com.tallara.android.rfinder.roip.service.statue.ServiceStateManager;
import com.tallara.android.rfinder.roip.service.statue.StatueConst;
import com.tallara.android.rfinder.stubs.DmrMasterStandIn;
import com.tallara.android.rfinder.stubs.RadioModule;
import com.tallara.android.rfinder.stubs.RoIPWebStandIn;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/**
 * DMR over IP as a user runs it: the main screen starts the RoIP services, its menu opens the
 * RoIP options, and the app talks to the DMR master stand-in (UDP on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class RoIPTest {

    /**
     * The DMR id and password are registered with the master in setup; login succeeds only with
     * this pair.
     */
    static final int DMR_ID = 3109876;
    static final String PASSWORD = "s3cret-hotspot";
    static final String MASTER = "bm3102.dmrnetwork.example";
    /**
     * The toast expected when a login fails, both for a wrong password and for a master that does
     * not answer.
     */
    static final String DROPPED = "Connection Dropped\n\nPlease Confirm, your Hotspot Security Password and"
            + " that the Internet is working on your device.";

    ActivityController<ListResults> main;
    ActivityController<RoIPOptionsActivity> options;

    @Before
    public void openRoIPOptions() throws Exception {
        com.tallara.android.rfinder.stubs.StandIns.start();
        DmrMasterStandIn.setPassword(DMR_ID, PASSWORD);
        DmrMasterStandIn.master(MASTER).sessions.clear();
        // Static ListResults fields read by the RoIP code: the radio id, the default talkgroup
        // 3100, and the email used when settings are shared.
        ListResults.radioDMRId = DMR_ID;
        ListResults.radioGroupCall = 3100;
        ListResults.userEmail = "op@example.com";
        // one process per test: the services of earlier tests leave the process-wide managers
        for (Object manager : new Object[] {ServiceStateManager.GetInstance(), CallInfoManager.GetInstance()}) {
            // Each manager is a singleton, and _ListenerList is a declared field reached by
            // reflection and cleared in place.
            Field listeners = manager.getClass().getDeclaredField("_ListenerList");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(manager)).clear();
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(ListResults.class).setup();
        // The RoIP fragment is added asynchronously, so setup waits up to 10 s for it before using
        // the menu.
        await(() -> ListResults.fragmentROIP.isAdded(), 10000);
        // the system lists the service the main screen started
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MainService.class);
        // Reported so that code asking the activity manager whether MainService is running finds
        // it in the list.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        openOptions();
    }

    void openOptions() {
        shadowOf(main.get()).clickMenuItem(R.id.ic_roip);
        // The options screen is built from the intent that the menu click recorded; tests that
        // close it call openOptions again to get a fresh one.
        options = Robolectric.buildActivity(RoIPOptionsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        // the connector answers the screen's status request: not logged in
        await(() -> "Logged Out".equals(indicator().getText().toString()), 10000);
    }

    @After
    public void closeRoIP() {
        // Multi-RX is a static flag, so it is reset here to keep one test's setting out of the
        // next.
        RoIPBackgroundFragment.roipMultiRxEnabled = false;
        if (RoIPBackgroundFragment.roipModeEnabled) {
            // Logout runs only if RoIP is still on, and is awaited, so the next setup finds it
            // off.
            ListResults.fragmentROIP.logout();
            await(() -> !RoIPBackgroundFragment.roipModeEnabled, 10000);
        }
        // The state is forced to close before the main screen is destroyed.
        ServiceStateManager.GetInstance().ResetStatue(StatueConst.RFinder_Statue_Close, null);
        main.pause().stop().destroy();
    }

    TextView indicator() {
        return (TextView) options.get().findViewById(R.id.imageBtnTestState);
    }

    void click(int id) {
        options.get().findViewById(id).performClick();
    }

    void logIn(String password) {
        ((EditText) options.get().findViewById(R.id.txtRoIPBMPassword)).setText(password);
        click(R.id.BtnRoIPLogin);
    }

    DmrMasterStandIn.Session terminal() {
        List<DmrMasterStandIn.Session> t = DmrMasterStandIn.master(MASTER).terminals(DMR_ID);
        // Returns the newest session the master lists for DMR_ID, or null when none is listed;
        // tests check for null to see a logout.
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    /** Runs the main looper until the condition holds (threads and sockets work meanwhile). */
    static void await(BooleanSupplier condition, long millis) {
        // Fails with "timed out" once millis have passed, with no cap on the number of passes; the
        // condition is checked before any idling, so one that already holds returns without
        // running the looper.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void pickMaster() {
        Spinner masters = (Spinner) options.get().findViewById(R.id.Spinner_BM_Server);
        // Index 2 must be the North America 3102 entry; selecting it fills the server field with
        // MASTER and port 54002 asynchronously.
        assertEquals("BM 3102 North America", masters.getItemAtPosition(2));
        masters.setSelection(2);
        await(() -> ((EditText) options.get().findViewById(R.id.txtRoIPServerIP)).getText().toString()
                .equals(MASTER + ":54002"), 5000);
    }

    /** Job 1: pick a master, a wrong password fails, the right one logs in, then log out. */
    @Test
    public void logInToTheMasterAndOut() {
        pickMaster();
        logIn("wrong");
        await(() -> ShadowToast.showedToast(DROPPED), 15000);
        // After the wrong password the login button is enabled again and the master lists no
        // session.
        assertTrue(options.get().findViewById(R.id.BtnRoIPLogin).isEnabled());
        assertEquals(null, terminal());

        logIn(PASSWORD);
        await(() -> "Logged In".equals(indicator().getText().toString()), 15000);
        assertTrue(terminal().authenticated);
        // The session carries the name the app logs in with, "RFINDER 100".
        assertEquals("RFINDER 100", terminal().name);

        click(R.id.BtnRoIPLogout);
        await(() -> "Logged Out".equals(indicator().getText().toString()), 15000);
        // The master's removal of the session is awaited separately from the indicator's change.
        await(() -> terminal() == null, 5000);
        // the passwords are kept for the DMR id and shared through the web when the screen closes
        options.pause().stop().destroy();
        // The stored password is looked up by the DMR id given as a string.
        assertEquals(PASSWORD, RoIPOptionsActivity.getLastSavedPassword(RuntimeEnvironment.getApplication(),
                Integer.toString(DMR_ID)));
        // Sharing runs in the background after destroy; RoIPWebStandIn records it under the
        // account email, with the password under bmpassword.
        await(() -> RoIPWebStandIn.SHARED_SETTINGS.containsKey("op@example.com"), 10000);
        assertEquals(PASSWORD, RoIPWebStandIn.SHARED_SETTINGS.get("op@example.com").get("bmpassword"));
    }

    /**
     * Job 2: with Multi-RX on (main screen's menu) login listens to the saved list, a list changed
     * on the options screen is listened to when it closes, and Multi-RX off unsubscribes the list
     * and goes back to the single talkgroup.
     */
    @Test
    public void subscribeUnsubscribeAndMultiRx() {
        // three talkgroups typed on the options screen are saved when it closes
        ((EditText) options.get().findViewById(R.id.txtRoIPMultiRX)).setText("3100, 91, 5050");
        // Closing the options screen is what saves the typed list.
        options.pause().stop().destroy();
        // Each click flips the static roipMultiRxEnabled; the same item switches it off later.
        shadowOf(main.get()).clickMenuItem(R.id.ic_multirx);
        assertTrue(RoIPBackgroundFragment.roipMultiRxEnabled);
        openOptions();
        pickMaster();
        logIn(PASSWORD);
        // With Multi-RX on, the session must subscribe to exactly the three typed talkgroups plus
        // the DMR id.
        await(() -> terminal() != null && terminal().subscriptions.equals(new HashSet<>(Arrays.asList(3100, 91, 5050, DMR_ID))), 15000);

        // with multi-RX on, a new list typed on the options screen is listened to when it closes
        RoIPBackgroundFragment screen = options.get().fragmentROIP;
        // Any group change still running from the login is awaited first, so the change made on
        // close starts after it.
        awaitGroupChange(screen);
        ((EditText) options.get().findViewById(R.id.txtRoIPMultiRX)).setText("91, 5050, 7");
        options.pause().stop().destroy();
        // Only requires the new list and the DMR id to be subscribed; whether 3100 has already
        // been dropped is not checked here.
        await(() -> terminal().subscriptions.containsAll(Arrays.asList(91, 5050, 7, DMR_ID)), 10000);

        // off: the list is unsubscribed, the single talkgroup listened to
        awaitGroupChange(screen);
        shadowOf(main.get()).clickMenuItem(R.id.ic_multirx);
        assertFalse(RoIPBackgroundFragment.roipMultiRxEnabled);
        // Turning Multi-RX off must leave exactly the single talkgroup 3100 and the DMR id.
        await(() -> terminal().subscriptions.equals(new HashSet<>(Arrays.asList(3100, DMR_ID))), 10000);
    }

    /** A screen's group change is over: its thread has sent its last request and been answered. */
    static void awaitGroupChange(RoIPBackgroundFragment screen) {
        // Both conditions are needed: the thread has ended and groupChanged shows an answer came;
        // a thread that ended without an answer keeps the wait going.
        await(() -> !screen.groupChangeThread.isAlive() && screen.groupChange.groupChanged, 10000);
    }

    /** Job 3: the talkgroup catalogue is loaded into brandmeister.db. */
    @Test
    public void refreshTalkgroupCatalogue() {
        // The talkgroup is added to the web catalogue before the button fetches it.
        RoIPWebStandIn.addTalkgroup(31092, "Test group", 2);
        click(R.id.btnUpdateGroups);
        await(() -> count("SELECT COUNT(*) FROM groups WHERE group_id = 31092 AND group_name = 'Test group'"
                + " AND category = 2") == 1, 10000);
        // The category row is checked only once the group row is present.
        assertEquals(1, count("SELECT COUNT(*) FROM categories WHERE category_id = 2 AND prefix = 31"
                + " AND description = 'United States'"));
    }

    static int count(String sql) {
        try (Cursor c = ListResults.bmHelper.getReadableDatabase().rawQuery(sql, null)) {
            // Returns -1 when there is no row or the query throws, for instance before the table
            // exists, so await keeps polling instead of failing.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Job 4: PTT sends the radio's AMBE frames; back on the main screen, the echo talkgroup plays
     * each call of the session back to the radio as exactly those frames, and Last Heard lists the
     * caller once, as the newest station.
     */
    @Test
    public void voiceGoesOutAndComesBack() throws Exception {
        // Talking on ECHO_GROUP makes the master send each call back, which is what the loop below
        // waits for.
        ListResults.radioGroupCall = DmrMasterStandIn.ECHO_GROUP;
        ListResults.mLastHeardList.clear();
        // Last Heard starts with the radio's own id and K1OLD; after the echo calls it must still
        // have two rows with DMR_ID first, so the caller is moved up rather than added again.
        ListResults.mLastHeardList.add(new LastHeardDMRData(Integer.toString(DMR_ID), "", DMR_ID, "2026-12-14 10:00:00", "9990"));
        ListResults.mLastHeardList.add(new LastHeardDMRData("K1OLD", "Ann", 3100001, "2026-12-14 10:05:00", "91"));
        pickMaster();
        logIn(PASSWORD);
        await(() -> terminal() != null && terminal().subscriptions.contains(9990), 15000);
        await(() -> state() == StatueConst.RFinder_Statue_IDLE, 5000);
        await(() -> ShadowToast.showedToast("Talkgroup Subscription Complete! \n\n Radio Ready!"), 5000);
        awaitGroupChange(options.get().fragmentROIP);
        // back on the main screen, which hears the calls
        options.pause().stop().destroy();
        // Pause, stop, restart and resume bring the main screen back to the front.
        main.pause().stop().restart().resume();
        Context app = RuntimeEnvironment.getApplication();
        for (int call = 0; call < 3; call++) {
            // what the radio's vocoder encodes while PTT is down: two blocks of four 27-byte frames
            byte[] spoken = new byte[216];
            for (int i = 0; i < 216; i++) {
                spoken[i] = (byte) (i * 7 + 1 + call);
            }
            // Frames already sent are counted first, so the wait below needs eight more 27-byte
            // frames from this call.
            int sent = frames(terminal().framesSent);
            // Both 108-byte blocks are queued at the radio module before PTT goes down.
            RadioModule.speak(Arrays.copyOfRange(spoken, 0, 108));
            RadioModule.speak(Arrays.copyOfRange(spoken, 108, 216));
            app.sendBroadcast(new Intent("com.android.ptt.key.down"));
            await(() -> frames(terminal().framesSent) >= sent + 8, 10000);
            // While PTT is still down the state must be TXOn.
            assertEquals(StatueConst.RFinder_Statue_TXOn, state());
            app.sendBroadcast(new Intent("com.android.ptt.key.up"));

            // the echo comes back; once it is played out (idle, the vocoder back in mode 2) the radio
            // was given the frames sent and nothing else
            StringBuilder played = new StringBuilder();
            // Each poll appends what read drains from the radio, until at least 432 hex
            // characters, the 216 bytes, have been played and the state is IDLE with AMBE mode 2;
            // one more read in the assert picks up anything given after that.
            await(() -> played.append(read()).length() >= 432 && state() == StatueConst.RFinder_Statue_IDLE
                    && RadioModule.state()[RadioModule.AMBE_MODE] == 2, 15000);
            assertEquals("call " + call, hex(spoken), played.append(read()).toString());
        }

        shadowOf(main.get()).clickMenuItem(R.id.ic_lastheard);
        ActivityController<DMRLastHeardList> lastHeard = Robolectric.buildActivity(DMRLastHeardList.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        ListView rows = lastHeard.get().findViewById(R.id.DMRLastHeardListView);
        assertEquals(2, rows.getCount());
        assertEquals(Integer.toString(DMR_ID), callsign(rows, 0));
        assertEquals("K1OLD", callsign(rows, 1));
        lastHeard.pause().stop().destroy();
    }

    static StatueConst state() {
        return ServiceStateManager.GetInstance().GetCurrectStatue();
    }

    /** What the radio module was given to play since the last read. */
    static String read() {
        // Drains RadioModule.heard in blocks of up to 108 bytes until it returns 0 or less,
        // hex-encoding only the n bytes each read filled.
        StringBuilder s = new StringBuilder();
        byte[] block = new byte[108];
        for (int n; (n = RadioModule.heard(block)) > 0; ) {
            s.append(hex(Arrays.copyOf(block, n)));
        }
        return s.toString();
    }

    static String callsign(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.dmrCall)).getText().toString();
    }

    /**
     * Counts entries of exactly 27 bytes and ignores any other sizes in framesSent; it iterates a
     * copy of the list.
     */
    static int frames(List<byte[]> sent) {
        int n = 0;
        for (byte[] b : new ArrayList<>(sent)) {
            n += b.length == 27 ? 1 : 0;
        }
        return n;
    }

    /**
     * Two lowercase hex digits per byte, so 27 bytes give 54 characters and 216 give 432.
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /**
     * Job 4, a long call: PTT held through short pauses between words (reads of the vocoder that
     * find nothing, between good ones) sends every word, and the call stays on until PTT is let go.
     */
    @Test
    public void longCallWithPausesGoesOutWhole() throws Exception {
        pickMaster();
        logIn(PASSWORD);
        await(() -> terminal() != null && terminal().subscriptions.contains(3100), 15000);
        await(() -> state() == StatueConst.RFinder_Statue_IDLE, 5000);
        awaitGroupChange(options.get().fragmentROIP);
        Context app = RuntimeEnvironment.getApplication();
        int sent = frames(terminal().framesSent);
        app.sendBroadcast(new Intent("com.android.ptt.key.down"));
        for (int word = 1; word <= 7; word++) {
            // a word is one block of four 27-byte frames; the pause after it spans an empty read or two
            RadioModule.speak(new byte[108]);
            int words = word;
            await(() -> frames(terminal().framesSent) >= sent + 4 * words, 5000);
            // 300 ms with nothing queued is the pause between words, which the call must get
            // through.
            Thread.sleep(300);
        }
        // After seven words and their pauses the call is still TXOn, and it ends only with key up.
        assertEquals(StatueConst.RFinder_Statue_TXOn, state());
        app.sendBroadcast(new Intent("com.android.ptt.key.up"));
        await(() -> state() == StatueConst.RFinder_Statue_IDLE, 5000);
    }

    /** Job 5: a master that does not answer ends the login as failed after the connect timeout. */
    @Test
    public void silentMasterEndsInLoginFailed() {
        pickMaster();
        // down is set after the master is picked, and reset in finally so later tests get a master
        // that answers.
        DmrMasterStandIn.master(MASTER).down = true;
        try {
            logIn(PASSWORD);
            await(() -> ShadowToast.showedToast(DROPPED), 20000);
            assertFalse(RoIPBackgroundFragment.roipModeEnabled);
        } finally {
            DmrMasterStandIn.master(MASTER).down = false;
        }
    }

    // The jitter buffer, audio inputs, connection manager, the screen's wake lock and late replies,
    // the older Rewind's logout

    /** Frames through the jitter buffer reach the playback queue, a missed one as a silence frame. */
    @Test
    public void jitterBufferFeedsPlayback() {
        List<byte[]> queued = new ArrayList<>();
        // Queue whose push appends to queued and whose count and clear work on that list; the get
        // methods return null.
        JitterBuffer jitter = new JitterBuffer(new RXBufferQueue() {
            public boolean pushRXBuffer(byte[] ambe) { return queued.add(ambe); }
            public ArrayList<byte[]> getRXBuffer(int ret) { return null; }
            public ArrayList<byte[]> getRXBuffer(int ret, int chunkSize) { return null; }
            public ArrayList<byte[]> getRXBufferRemaining() { return null; }
            public ArrayList<byte[]> getRXBufferRemaining(int chunkSize) { return null; }
            public int getRXBufferCount() { return queued.size(); }
            public void clearRXBuffer() { queued.clear(); }
        });
        byte[] first = new byte[27];
        byte[] third = new byte[27];
        Arrays.fill(first, (byte) 1);
        Arrays.fill(third, (byte) 3);
        // Sequences 0 and 2, with processBuffer after each: 1 is missing, so three frames come
        // out, and the middle one must be the fixed 27-byte frame compared in hex below.
        jitter.insertPacket(first, 0);
        jitter.processBuffer();
        jitter.insertPacket(third, 2);
        jitter.processBuffer();
        assertEquals(3, queued.size());
        assertEquals(hex(first), hex(queued.get(0)));
        assertEquals("b9e881526173002a6bb9e881526173002a6bb9e881526173002a6b", hex(queued.get(1)));
        assertEquals(hex(third), hex(queued.get(2)));
    }

    /** A USB input listed before a headset: picking the headset's entry picks the headset. */
    @Test
    public void microphoneEntryPicksThatInput() {
        Context app = RuntimeEnvironment.getApplication();
        // The USB input is listed first, so the headset is not index 0; the loop finds its entry
        // by the TYPE_WIRED_HEADSET prefix of its label.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setInputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        List<String> inputs = AudioDetection.detectSoundInOptions(app);
        for (int i = 0; i < inputs.size(); i++) {
            if (inputs.get(i).startsWith("TYPE_WIRED_HEADSET")) {
                AudioDetection.setMicrophone(i);
            }
        }
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDetection.getMicrophone().getType());
    }

    /**
     * A manager made with a listener: the network check tells it the network dropped and came
     * back, the pings that the master stops and starts answering.
     */
    @Test
    public void connectionListenerHearsLossAndReturn() {
        Context app = RuntimeEnvironment.getApplication();
        // A synchronized list, so the test thread can read events that callbacks add from other
        // threads.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        InternetConnectionManager manager = new InternetConnectionManager(app, new InternetConnectionListener() {
            public void onConnectionMade() { heard.add("made"); }
            public void onConnectionLost() { heard.add("lost"); }
            public void onConnectionTypeChange() { }
        });
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        String host = ListResults.BMHost;
        // BMHost is static; it is pointed at localhost so the pings are answered, and restored in
        // finally.
        ListResults.BMHost = "localhost";
        try {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            // networkCheck is run directly: with no active network it reports lost, and once the
            // network is restored it reports made.
            manager.networkCheck.run();
            shadowOf(connectivity).setActiveNetworkInfo(network);
            manager.networkCheck.run();
            assertEquals(Arrays.asList("lost", "made"), heard);

            // A host that never resolves makes the started listener's pings fail, giving a third
            // event, lost; pointing back at localhost gives a fourth, made.
            ListResults.BMHost = "unanswered.invalid";
            manager.startListener();
            await(() -> heard.size() == 3, 15000);
            assertEquals("lost", heard.get(2));
            ListResults.BMHost = "localhost";
            await(() -> heard.size() == 4, 10000);
            assertEquals("made", heard.get(3));
        } finally {
            manager.stopListener();
            ListResults.BMHost = host;
        }
    }

    /**
     * The options screen lets its wake lock go when it closes, after a login and logout too, and a
     * connector reply that comes once it has closed still shows its message.
     */
    @Test
    public void closedOptionsScreenHoldsNoWakeLock() throws Exception {
        RoIPBackgroundFragment screen = options.get().fragmentROIP;
        // wakeLock and messengerReceiveFromConn are private fields of the fragment, read by
        // reflection before the screen closes.
        Field lock = RoIPBackgroundFragment.class.getDeclaredField("wakeLock");
        lock.setAccessible(true);
        PowerManager.WakeLock held = (PowerManager.WakeLock) lock.get(screen);
        Field replies = RoIPBackgroundFragment.class.getDeclaredField("messengerReceiveFromConn");
        replies.setAccessible(true);
        pickMaster();
        logIn(PASSWORD);
        await(() -> "Logged In".equals(indicator().getText().toString()), 15000);
        click(R.id.BtnRoIPLogout);
        await(() -> "Logged Out".equals(indicator().getText().toString()), 15000);
        options.pause().stop().destroy();
        // After login, logout and destroy, the wake lock obtained at creation must no longer be
        // held.
        assertFalse(held.isHeld());

        ((Messenger) replies.get(screen)).send(Message.obtain(null, 301));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Connection terminated because of poor quality"));
    }

    /** The older Rewind's logout tells the master it leaves. */
    @Test
    public void revisedRewindLogoutClosesTheSession() {
        Rewind_revised rewind = new Rewind_revised();
        // AmbeMode is static and must be set before setup and login.
        Rewind_revised.AmbeMode = 2;
        boolean[] in = {false};
        // The listener stores the login result; await needs it true and a session listed at the
        // master.
        rewind.addLoginListener(success -> in[0] = success);
        rewind.setup(DMR_ID, "RFINDER 100");
        rewind.login(MASTER, 54002, PASSWORD, 0);
        await(() -> in[0] && terminal() != null, 15000);
        rewind.logout();
        await(() -> terminal() == null, 5000);
    }

    /**
     * The oldest Rewind: a logout while a keep-alive waits for its reply ends that wait, so no new
     * login follows on its own once the master answers again.
     */
    @Test
    public void oldRewindStaysOutAfterLogout() throws Exception {
        Rewind_Old rewind = new Rewind_Old();
        Rewind_Old.AmbeMode = 2;
        boolean[] in = {false};
        rewind.addLoginListener(success -> in[0] = success);
        rewind.setup(DMR_ID, "RFINDER 100");
        rewind.login(MASTER, 54002, PASSWORD, 0);
        await(() -> in[0] && terminal() != null, 15000);
        DmrMasterStandIn.Master master = DmrMasterStandIn.master(MASTER);
        // Sessions listed right after login, which are the only ones allowed to appear later.
        List<DmrMasterStandIn.Session> loggedIn = master.terminals(DMR_ID);
        master.down = true;
        try {
            // a keep-alive (one every 5 s) goes out unanswered
            Thread.sleep(6000);
            rewind.logout();
        } finally {
            master.down = false;
        }
        // its wait (25 s) is over: no new terminal has logged in
        long end = System.currentTimeMillis() + 28000;
        while (System.currentTimeMillis() < end) {
            assertTrue(loggedIn.containsAll(master.terminals(DMR_ID)));
            await(() -> true, 0);
            Thread.sleep(200);
        }
    }
}
