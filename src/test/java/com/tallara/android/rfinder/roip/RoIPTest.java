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
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.RFinderApplication;
import com.tallara.android.rfinder.roip.service.MainService;
import com.tallara.android.rfinder.roip.service.callInformation.CallInfoManager;
import com.tallara.android.rfinder.roip.service.statue.ServiceStateManager;
import com.tallara.android.rfinder.roip.service.statue.StatueConst;
import com.tallara.android.rfinder.stubs.DmrMasterStandIn;
import com.tallara.android.rfinder.stubs.RoIPWebStandIn;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowToast;

/**
 * DMR over IP as a user runs it: the main screen starts the RoIP services, its menu opens the
 * RoIP options, and the app talks to the DMR master stand-in (UDP on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class RoIPTest {

    static final int DMR_ID = 3109876;
    static final String PASSWORD = "s3cret-hotspot";
    static final String MASTER = "bm3102.dmrnetwork.example";
    static final String DROPPED = "Connection Dropped\n\nPlease Confirm, your Hotspot Security Password and"
            + " that the Internet is working on your device.";

    ActivityController<RoIPOptionsActivity> options;

    @Before
    public void openRoIPOptions() throws Exception {
        com.tallara.android.rfinder.stubs.StandIns.start();
        DmrMasterStandIn.setPassword(DMR_ID, PASSWORD);
        DmrMasterStandIn.master(MASTER).sessions.clear();
        ListResults.radioDMRId = DMR_ID;
        ListResults.radioGroupCall = 3100;
        ListResults.userEmail = "op@example.com";
        // one process per test: the services of earlier tests leave the process-wide managers
        for (Object manager : new Object[] {ServiceStateManager.GetInstance(), CallInfoManager.GetInstance()}) {
            Field listeners = manager.getClass().getDeclaredField("_ListenerList");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(manager)).clear();
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        ListResults main = Robolectric.buildActivity(ListResults.class).setup().get();
        await(() -> ListResults.fragmentROIP.isAdded(), 10000);
        // the system lists the service the main screen started
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MainService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        shadowOf(main).clickMenuItem(R.id.ic_roip);
        Intent next = shadowOf(app).getNextStartedActivity();
        options = Robolectric.buildActivity(RoIPOptionsActivity.class, next).setup();
        // the connector answers the screen's status request: not logged in
        await(() -> "Logged Out".equals(indicator().getText().toString()), 10000);
    }

    @After
    public void closeRoIP() {
        RoIPBackgroundFragment.roipMultiRxEnabled = false;
        if (RoIPBackgroundFragment.roipModeEnabled) {
            ListResults.fragmentROIP.logout();
            await(() -> !RoIPBackgroundFragment.roipModeEnabled, 10000);
        }
        ServiceStateManager.GetInstance().ResetStatue(StatueConst.RFinder_Statue_Close, null);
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
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    /** Runs the main looper until the condition holds (threads and sockets work meanwhile). */
    static void await(BooleanSupplier condition, long millis) {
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
        assertTrue(options.get().findViewById(R.id.BtnRoIPLogin).isEnabled());
        assertEquals(null, terminal());

        logIn(PASSWORD);
        await(() -> "Logged In".equals(indicator().getText().toString()), 15000);
        assertTrue(terminal().authenticated);
        assertEquals("RFINDER 100", terminal().name);

        click(R.id.BtnRoIPLogout);
        await(() -> "Logged Out".equals(indicator().getText().toString()), 15000);
        await(() -> terminal() == null, 5000);
        // the passwords are kept for the DMR id and shared through the web when the screen closes
        options.pause().stop().destroy();
        assertEquals(PASSWORD, RoIPOptionsActivity.getLastSavedPassword(RuntimeEnvironment.getApplication(),
                Integer.toString(DMR_ID)));
        await(() -> RoIPWebStandIn.SHARED_SETTINGS.containsKey("op@example.com"), 10000);
        assertEquals(PASSWORD, RoIPWebStandIn.SHARED_SETTINGS.get("op@example.com").get("bmpassword"));
    }

    /** Job 2: the talkgroup is subscribed at login, a change unsubscribes it, multi-RX adds a list. */
    @Test
    public void subscribeUnsubscribeAndMultiRx() {
        pickMaster();
        logIn(PASSWORD);
        await(() -> terminal() != null && terminal().subscriptions.containsAll(Arrays.asList(3100, DMR_ID)), 15000);
        await(() -> ShadowToast.showedToast("Talkgroup Subscription Complete! \n\n Radio Ready!"), 5000);

        // a channel change on the main screen moves to talkgroup 91
        ListResults.fragmentROIP.changeGroup("91", false);
        await(() -> terminal().subscriptions.contains(91) && !terminal().subscriptions.contains(3100), 10000);

        // with multi-RX on, a new list typed on the options screen is listened to when it closes
        RoIPBackgroundFragment.roipMultiRxEnabled = true;
        RoIPOptionsActivity.multiRxGroupList = new ArrayList<>(Arrays.asList("91"));
        ((EditText) options.get().findViewById(R.id.txtRoIPMultiRX)).setText("91, 5050");
        options.pause().stop().destroy();
        await(() -> terminal().subscriptions.containsAll(Arrays.asList(91, 5050, DMR_ID)), 10000);
    }

    /** Job 3: the talkgroup catalogue is loaded into brandmeister.db. */
    @Test
    public void refreshTalkgroupCatalogue() {
        RoIPWebStandIn.addTalkgroup(31092, "Test group", 2);
        click(R.id.btnUpdateGroups);
        await(() -> count("SELECT COUNT(*) FROM groups WHERE group_id = 31092 AND group_name = 'Test group'"
                + " AND category = 2") == 1, 10000);
        assertEquals(1, count("SELECT COUNT(*) FROM categories WHERE category_id = 2 AND prefix = 31"
                + " AND description = 'United States'"));
    }

    static int count(String sql) {
        try (Cursor c = ListResults.bmHelper.getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Job 4: PTT sends the radio's AMBE frames, the echo talkgroup plays them back to the radio. */
    @Test
    public void voiceGoesOutAndComesBack() throws Exception {
        ListResults.radioGroupCall = DmrMasterStandIn.ECHO_GROUP;
        pickMaster();
        logIn(PASSWORD);
        await(() -> terminal() != null && terminal().subscriptions.contains(9990), 15000);
        await(() -> ServiceStateManager.GetInstance().GetCurrectStatue() == StatueConst.RFinder_Statue_IDLE, 5000);
        // what the radio's vocoder encodes while PTT is down: two blocks of four 27-byte frames
        byte[][] spoken = new byte[2][108];
        for (int i = 0; i < 216; i++) {
            spoken[i / 108][i % 108] = (byte) (i * 7 + 1);
        }
        RFinderApplication.mIntercom.writeAMBEData(108, spoken[0]);
        RFinderApplication.mIntercom.writeAMBEData(108, spoken[1]);
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.ptt.key.down"));
        await(() -> frames(terminal().framesSent) >= 8, 10000);
        assertEquals("TX", indicator().getText().toString());
        app.sendBroadcast(new Intent("com.android.ptt.key.up"));

        // the echo comes back: last heard on screen, the frames written to the radio
        await(() -> Integer.toString(DMR_ID).equals(indicator().getText().toString()), 15000);
        StringBuilder played = new StringBuilder();
        await(() -> {
            byte[] block = new byte[108];
            int n = RFinderApplication.mIntercom.readAMBEData(block);
            played.append(hex(Arrays.copyOf(block, Math.max(n, 0))));
            return played.toString().contains(hex(Arrays.copyOfRange(spoken[1], 81, 108)));
        }, 15000);
        for (int f = 0; f < 8; f++) {
            assertTrue("frame " + f, played.toString().contains(
                    hex(Arrays.copyOfRange(spoken[f / 4], (f % 4) * 27, (f % 4) * 27 + 27))));
        }
    }

    static int frames(List<byte[]> sent) {
        int n = 0;
        for (byte[] b : new ArrayList<>(sent)) {
            n += b.length == 27 ? 1 : 0;
        }
        return n;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** Job 5: a master that does not answer ends the login as failed after the connect timeout. */
    @Test
    public void silentMasterEndsInLoginFailed() {
        pickMaster();
        DmrMasterStandIn.master(MASTER).down = true;
        try {
            logIn(PASSWORD);
            await(() -> ShadowToast.showedToast(DROPPED), 20000);
            assertFalse(RoIPBackgroundFragment.roipModeEnabled);
        } finally {
            DmrMasterStandIn.master(MASTER).down = false;
        }
    }
}
