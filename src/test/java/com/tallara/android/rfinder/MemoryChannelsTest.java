/*
 * Robolectric tests that drive the memory screen from end to end. Each job test first saves a
 * fixed two-zone backup to the cloud under its own account and restores it through the screen's
 * restore dialog. It then taps rows, spinners and dialogs and checks the list, the memory database
 * and the static radio state in ListResults and RadioModule. setUp resets every static field the
 * screens read, because those values carry over between tests in one process. Restores, radio
 * programming and broadcasts finish on later looper turns, so the helpers pump the main looper and
 * poll with waitFor; toastAfter counts the toasts shown so an older toast is never taken for the
 * new one.
 */
package com.tallara.android.rfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.tallara.android.rfinder.roip.RoIPBackgroundFragment;
import com.tallara.android.rfinder.stubs.RadioModule;
import com.tallara.android.rfinder.stubs.StandIns;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * Memory zones and channels in MemoryActivity, programming the radio from a memory, the
 * knob and the scanner tuning the current zone, cloud backup and restore.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryChannelsTest {

    /** Two zones of two memories each, as a backup made on another handset. */
    private static final String BACKUP = "{\"qrgoffset\":[{\"qrg\":\"7\"}],"
            + "\"zones\":[{\"_id\":\"1\",\"zonename\":\"Home\"},{\"_id\":\"2\",\"zonename\":\"Travel\"}],"
            + "\"memories\":["
            + mem(1, 1, "W1AW", "FM", "146.94", "-", "0.6", "100.0", "0", "100.0", "0", "0", "0", "0")
            + "," + mem(2, 1, "DMR Local", "DMR", "444.0", "+", "5.0", "0", "0", "0", "0", "2", "3100", "2")
            + "," + mem(3, 2, "K2 Rpt", "FMN", "147.3", "+", "0.6", "0", "23", "0", "23", "0", "0", "0")
            + "," + mem(4, 2, "Hotspot", "DMR", "438.8", "", "0", "0", "0", "0", "0", "3", "91", "2") + "]}";

    /**
     * Builds one memory object of the backup with every value quoted as a string, as the backup
     * carries them; zone matches a zone's _id, so memories 1 and 2 belong to Home and 3 and 4 to
     * Travel.
     */
    private static String mem(int id, int zone, String name, String type, String freq, String sign,
            String ofs, String pl, String dcs, String rpl, String rdcs, String cc, String tg, String ts) {
        return String.format("{\"_id\":\"%d\",\"zone\":\"%d\",\"memname\":\"%s\",\"trustee\":\"N0CALL\","
                + "\"rpt_type\":\"%s\",\"output_freq\":\"%s\",\"offset\":\"%s\",\"offset_freq\":\"%s\","
                + "\"pl\":\"%s\",\"dcs\":\"%s\",\"rpl\":\"%s\",\"rdcs\":\"%s\",\"colorcode\":\"%s\","
                + "\"groupcall\":\"%s\",\"timeslot\":\"%s\"}",
                id, zone, name, type, freq, sign, ofs, pl, dcs, rpl, rdcs, cc, tg, ts);
    }

    /**
     * The Robolectric application, used for preferences, broadcasts, string resources and the
     * MemoryDBHelper the tests open beside the screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Main screens a test opened: destroyed after it, so their receivers don't outlive it. */
    private final List<ActivityController<ListResults>> mains = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // a spinner tells its listener at layout, as on a handset, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // ListResults keeps the radio state in static fields that outlive a test in the same
        // process, so each one is reset here: no built-in module, radio off, firmware 300, no DMR
        // ID, zone 1, no QRG offset and no band corrections.
        ListResults.onRunbo = false;
        ListResults.onS700 = false;
        ListResults.radioOn = false;
        ListResults.runboVersion = 300;
        ListResults.radioDMRId = 0;
        ListResults.memCurrentZone = 1;
        ListResults.DMRCounter = 0;
        ListResults.QRGOffset = 0;
        ListResults.UHFTuning = ListResults.VHFTuning = 0;
        ListResults.radioRxFreq = 0;
        ListResults.radioGroupCall = 1;
        ListResults.radioColorCode = 1;
        ListResults.radioTimeslot = 1;
        ListResults.radioRepeater = "";
        ListResults.volumeToggle = 0;
        // No RoIP fragment and RoIP and Multi-RX modes off, so a test only takes the RoIP path
        // when it sets these itself.
        ListResults.fragmentROIP = null;
        RoIPBackgroundFragment.roipModeEnabled = false;
        RoIPBackgroundFragment.roipMultiRxEnabled = false;
        // The same password that cloud() posts, so the screen's own save and restore reach the
        // accounts the helper writes to.
        ListResults.userPassword = "secret";
    }

    @After
    public void tearDown() {
        mains.forEach(ActivityController::destroy);
        // Clearing the property leaves spinners at Robolectric's default behaviour for other test
        // classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // --- jobs ---

    @Test
    public void browseRenameAndDeleteZonesAndMemories() throws Exception {
        // After the restore, the first zone (Home) is selected and lists its two memories in
        // backup order.
        MemoryActivity memories = restoredMemories("browse@example.org");
        Spinner zones = memories.findViewById(R.id.zoneSpinner);
        assertEquals(2, zones.getCount());
        assertEquals(List.of("W1AW", "DMR Local"), names(memories));

        // Spinner position 1 is the zone with _id 2, and selecting it also makes that zone current
        // in ListResults.
        selectZone(memories, 1);
        assertEquals(List.of("K2 Rpt", "Hotspot"), names(memories));
        assertEquals(2, ListResults.memCurrentZone);

        // Renaming acts on the current zone; the dialog's EditText is the first child of its
        // custom view.
        memories.onRenameClick(null);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0);
        input.setText("Portable");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Portable", zones.getItemAtPosition(1));

        ListView list = memories.findViewById(R.id.memorylist);
        // The id argument is the memory's _id (3 is K2 Rpt), which the confirm dialog deletes,
        // leaving Hotspot alone in Travel.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Hotspot"), names(memories));

        // Deleting the current zone takes its remaining memories with it; the database is checked
        // directly so the rows of zone 1 are shown to survive.
        memories.onDeleteClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, zones.getCount());
        MemoryDBHelper db = new MemoryDBHelper(app);
        assertNull(db.zoneName(2));
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "memories", "zone=2"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "memories", "zone=1"));

        // the last zone goes with its memories, off the screen too
        memories.onDeleteClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, zones.getCount());
        assertEquals(List.of(), names(memories));
    }

    @Test
    public void memoryProgramsTheBuiltInModuleAndTheRoipTalkgroupFollows() throws Exception {
        // The built-in module path: onRunbo with the radio on programs the module directly.
        ListResults.onRunbo = true;
        ListResults.radioOn = true;
        // tuned to UHF before: the VHF memory takes the VHF correction
        app.getSharedPreferences("runbo", 0).edit().putInt("radioId", 3120001).putInt("rxFreq", 44400000).commit();
        // Trace: W1AW is 146.94 with a minus 0.6 shift, so ListResults gets rx 14694000 and tx
        // 14634000, and the module gets each plus the restored offset 7 and the VHF correction -3.
        ListResults.UHFTuning = 14;
        ListResults.VHFTuning = -3;
        MemoryActivity memories = restoredMemories("runbo@example.org");
        assertEquals("Device parameters set.", toastAfter(() -> click(memories, 0)));
        assertEquals(14694000, ListResults.radioRxFreq);
        assertEquals(14634000, ListResults.radioTxFreq);
        assertEquals(14, ListResults.radioTxTcs); // 100.0 Hz in CTS_LOOKUP
        assertEquals(14, ListResults.radioRxTcs);
        // radioMode is 1 after this FM memory and 0 after the DMR one below.
        assertEquals(1, ListResults.radioMode);
        int[] module = RadioModule.state();
        assertEquals(14694000 + 7 - 3, module[RadioModule.RX_FREQ]); // with the restored QRG offset
        assertEquals(14634000 + 7 - 3, module[RadioModule.TX_FREQ]);
        assertEquals(14, module[RadioModule.TX_TONE]);
        // Programming the radio from a memory closes the memory screen.
        assertTrue(memories.isFinishing());

        List<String> followed = new ArrayList<>();
        // A fragment that records each talkgroup it is told to change to; with roipModeEnabled the
        // DMR memory's group call reaches it.
        ListResults.fragmentROIP = new RoIPBackgroundFragment() {
            @Override
            public void changeGroup(String tgID, boolean... unmute) {
                followed.add(tgID);
            }
        };
        RoIPBackgroundFragment.roipModeEnabled = true;
        MemoryActivity again = openMemories();
        // DMR Local is 444.0 with a plus 5.0 shift, so rx 44400000 and tx 44900000; the module
        // takes its color code and the DMR ID saved in preferences.
        assertEquals("Device parameters set.", toastAfter(() -> click(again, 1)));
        assertEquals(0, ListResults.radioMode);
        assertEquals(44400000, ListResults.radioRxFreq);
        assertEquals(44900000, ListResults.radioTxFreq);
        assertEquals(3100, ListResults.radioGroupCall);
        assertEquals(List.of("3100"), followed);
        module = RadioModule.state();
        assertEquals(2, module[RadioModule.COLOR_CODE]);
        assertEquals(3120001, module[RadioModule.USER_ID]);
        assertEquals(14694000 + 7 - 3, module[RadioModule.RX_FREQ]); // RoIP keeps the radio where it was
        // Even with the module left alone, the preferences keep the new rx frequency and the tuned
        // memory as "[zone] name".
        SharedPreferences runbo = app.getSharedPreferences("runbo", 0);
        assertEquals(44400000, runbo.getInt("rxFreq", 0));
        assertEquals("[Home] DMR Local", runbo.getString("tunedRepeater", ""));
    }

    @Test
    public void memoryReachesTheS700ThroughListResults() throws Exception {
        // The onS700 path: the intercom is powered off first so that Radio Setup is what turns the
        // module on.
        ListResults.onS700 = true;
        RFinderApplication.mIntercom.intercomPowerOff();
        // Here the band corrections come from the preferences Radio Settings writes, not from the
        // static fields.
        app.getSharedPreferences("runbo", 0).edit().putInt("QRGuhf", 14).putInt("QRGvhf", -3).commit();
        ListResults main = openMain().get();
        // Radio Setup turns the module on
        shadowOf(main).clickMenuItem(R.id.ic_radiosetup);
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(setup).getView()).setText("3120002");
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The module is updated on a later turn, so the test polls until the new ID arrives.
        waitFor(() -> RadioModule.state()[RadioModule.USER_ID] == 3120002);
        assertEquals(1, RadioModule.state()[RadioModule.POWER]);

        MemoryActivity memories = restoredMemories("s700@example.org");
        // W1AW again: 14694000 plus the offset 7 and the VHF correction -3.
        toastAfter(() -> click(memories, 0));
        waitFor(() -> RadioModule.state()[RadioModule.RX_FREQ] == 14694000 + 7 - 3);
        MemoryActivity uhf = openMemories();
        // Position 1 of Travel is Hotspot at 438.8 (UHF), so its rx is 43880000 + 7 + 14, with
        // talkgroup 91, timeslot 2 and color code 3 from the backup.
        selectZone(uhf, 1);
        toastAfter(() -> click(uhf, 1));
        waitFor(() -> RadioModule.state()[RadioModule.CALL_ID] == 91);
        int[] module = RadioModule.state();
        assertEquals(2, module[RadioModule.TIMESLOT]);
        assertEquals(3, module[RadioModule.COLOR_CODE]);
        assertEquals(43880000 + 7 + 14, module[RadioModule.RX_FREQ]);   // the UHF correction
        // The main screen shows which memory it is tuned to.
        assertEquals(main.getString(R.string.listresults_tuned, "Hotspot"),
                ((TextView) main.findViewById(R.id.tunedRepeater)).getText().toString());
    }

    @Test
    public void channelKnobTunesTheCurrentZonesMemories() throws Exception {
        ShadowBuild.setModel("RFinder-K1");
        ListResults.radioOn = true;
        ActivityController<ListResults> main = openMain();
        MemoryActivity memories = restoredMemories("knob@example.org");
        // Travel becomes the current zone, so the knob reaches its two memories once the main
        // screen reloads.
        selectZone(memories, 1);
        memories.finish();
        app.getSharedPreferences("runbo", 0).edit().putInt("QRGvhf", -3).commit();   // saved in Radio Settings
        // The pause and resume reload the channels and the VHF correction just saved, giving two
        // channels.
        main.pause().resume();
        assertEquals(2, ListResults.channels.length);

        // Knob channels count from 1: channel 1 is K2 Rpt at 147.3 with a plus 0.6 shift, so rx
        // 14730000 and tx 14790000 before the offset 7 and correction -3.
        assertEquals("Device parameters set.", toastAfter(() ->
                app.sendBroadcast(new Intent("com.runbo.knobkey.channel").putExtra("channel", 1))));
        assertEquals(14730000 + 7 - 3, RadioModule.state()[RadioModule.RX_FREQ]);
        assertEquals(14790000 + 7 - 3, RadioModule.state()[RadioModule.TX_FREQ]);
        assertEquals(1, ListResults.radioTxDcs); // DCS 023, the first code after the tones
        assertEquals(1, ListResults.radioRxDcs);
        // On the module the DCS codes follow the tones, so code index 1 becomes CTS_BOUNDARY + 1.
        assertEquals(ListResults.CTS_BOUNDARY + 1, RadioModule.state()[RadioModule.TX_TONE]);
        assertEquals(ListResults.CTS_BOUNDARY + 1, RadioModule.state()[RadioModule.RX_TONE]);
        assertEquals(main.get().getString(R.string.listresults_tuned, "K2 Rpt"),
                ((TextView) main.get().findViewById(R.id.tunedRepeater)).getText().toString());

        // Channel 3 is past the two memories of the zone: a toast says so and the radio stays on
        // K2 Rpt.
        String noMemory = toastAfter(() ->
                app.sendBroadcast(new Intent("com.runbo.knobkey.channel").putExtra("channel", 3)));
        assertEquals(app.getString(R.string.No_Mem_Knob_Pos), noMemory);
        assertEquals(14730000, ListResults.radioRxFreq);
    }

    @Test
    public void backupAndRestoreThroughTheCloud() throws Exception {
        MemoryActivity memories = restoredMemories("cloud@example.org");
        // The restore also sets QRGOffset from the backup's qrgoffset entry.
        assertEquals(7, ListResults.QRGOffset);
        ListView list = memories.findViewById(R.id.memorylist);
        // Deleting memory _id 1 (W1AW) before saving means the cloud copy holds three memories and
        // both zones.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.memory_cloud_saved), toastAfter(() -> memories.onSaveClick(null)));

        // Reads the account's copy back as another handset would, with no body posted.
        JSONObject saved = new JSONObject(cloud("memory_restore.php", "cloud@example.org", null));
        assertEquals(3, saved.getJSONArray("memories").length());
        assertFalse(saved.toString().contains("W1AW"));
        assertEquals(2, saved.getJSONArray("zones").length());

        // another account has saved nothing: the memories on the handset stay
        ListResults.userEmail = "nobody@example.org";
        assertEquals(app.getString(R.string.no_memories_found), toastAfter(() -> restore(memories)));
        assertEquals(List.of("DMR Local"), names(memories));

        // a copy that is not a backup, or one with a memory short of a field, restores nothing:
        // the load fails and the memories on the handset stay
        cloud("memory_save.php", "broken@example.org", "memories of the club");
        cloud("memory_save.php", "short@example.org", BACKUP.replace("\"groupcall\":\"3100\",", ""));
        for (String account : List.of("broken@example.org", "short@example.org")) {
            ListResults.userEmail = account;
            assertEquals(app.getString(R.string.memory_load_error), toastAfter(() -> restore(memories)));
            assertEquals(List.of("DMR Local"), names(memories));
        }
        // a backup saved after every zone was deleted restores to no zone and no memory
        cloud("memory_save.php", "empty@example.org", "{\"zones\":[],\"memories\":[],\"qrgoffset\":[{\"qrg\":\"7\"}]}");
        ListResults.userEmail = "empty@example.org";
        // An empty backup loads without error and leaves the screen with no memories.
        assertEquals(app.getString(R.string.memory_cloud_loaded), toastAfter(() -> restore(memories)));
        assertEquals(List.of(), names(memories));
    }

    @Test
    public void scannerStepsThroughChannelsAndHoldsWhileReceiving() throws Exception {
        ListResults.radioOn = true;
        ActivityController<ListResults> main = openMain();
        // Restored and closed, then the resume reloads the channels of zone 1: W1AW and DMR Local.
        restoredMemories("scan@example.org").finish();
        main.pause().resume();
        TextView tuned = main.get().findViewById(R.id.tunedRepeater);
        String second = app.getString(R.string.listresults_tuned, "DMR Local");

        MemoryChannelScanner scanner = new MemoryChannelScanner(app, 200, 0, ListResults.channels.length);
        scanner.startScan();
        // The scan has started stepping once the label names the second channel.
        waitFor(() -> tuned.getText().toString().equals(second));
        // The squelch-down broadcast marks a call; across the next 800 ms of waiting the label and
        // frequency must not move.
        app.sendBroadcast(new Intent("com.runbo.sq.key.down"));
        idle();
        Thread.sleep(300);
        idle();
        String held = tuned.getText().toString();
        int heldFreq = ListResults.radioRxFreq;
        Thread.sleep(800);
        idle();
        assertEquals(held, tuned.getText().toString());
        assertEquals(heldFreq, ListResults.radioRxFreq);

        // Squelch up ends the call and the scan moves on from the held channel.
        app.sendBroadcast(new Intent("com.runbo.sq.key.up"));
        waitFor(() -> !tuned.getText().toString().equals(held));
        scanner.stopScan();
        assertFalse(scanner.scanning);

        // scanned again, a call holds it again, and it stops again
        scanner.startScan();
        app.sendBroadcast(new Intent("com.runbo.sq.key.down"));
        idle();
        // The down broadcast sets receiving straight away, and stopScan clears scanning even while
        // a call is marked.
        assertTrue(scanner.receiving);
        app.sendBroadcast(new Intent("com.runbo.sq.key.up"));
        idle();
        scanner.stopScan();
        assertFalse(scanner.scanning);
    }

    // --- rules and error paths ---

    @Test
    public void memoryIsRefusedWithoutDmrIdOrWithTheRadioOff() throws Exception {
        // onS700 with the radio on but radioDMRId still 0 from setUp, so the DMR memory at
        // position 1 is refused before anything is tuned.
        ListResults.onS700 = true;
        ListResults.radioOn = true;
        MemoryActivity memories = restoredMemories("refuse@example.org");
        String noId = toastAfter(() -> click(memories, 1));
        assertTrue(noId, noId.startsWith("Go to Radio Setup"));
        assertEquals(0, ListResults.radioRxFreq);

        // With the radio off even the FM memory is refused, and the screen stays open.
        ListResults.radioOn = false;
        String off = toastAfter(() -> click(memories, 0));
        assertTrue(off, off.startsWith("You must turn on your RF module"));
        assertFalse(memories.isFinishing());
    }

    @Test
    public void restoreKeepsEachMemoryInItsZone() throws Exception {
        restoredMemories("ids@example.org");
        MemoryDBHelper db = new MemoryDBHelper(app);
        // getCurrentZone reads the zone from ListResults.memCurrentZone.
        ListResults.memCurrentZone = 2;
        RepeaterData[] zone2 = db.getCurrentZone();
        assertArrayEquals(new String[] {"K2 Rpt", "Hotspot"},
                new String[] {zone2[0].DESCRIPTION, zone2[1].DESCRIPTION});
        // RDCS is taken from the backup's rdcs value of the memory.
        assertEquals(23, zone2[0].RDCS);
        // the backup carries what textEncode exported, and restoring it gives the same rows back
        String exported = db.textEncode(db.getReadableDatabase());
        db.textRestore(exported, db.getWritableDatabase());
        assertEquals(exported, db.textEncode(db.getReadableDatabase()));
        // the same backup made on a handset whose language writes decimal commas
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // Exported under a locale with decimal commas, the text must still equal the default
            // export and restore without error.
            String german = db.textEncode(db.getReadableDatabase());
            assertTrue(db.textRestore(german, db.getWritableDatabase()));
            assertEquals(exported, german);
        } finally {
            Locale.setDefault(locale);
        }
    }

    // --- helpers ---

    private MemoryActivity restoredMemories(String account) throws Exception {
        // Saves the backup under the account and points the screen at it, so the restore loads
        // these four memories.
        cloud("memory_save.php", account, BACKUP);
        ListResults.userEmail = account;
        MemoryActivity memories = openMemories();
        assertEquals(app.getString(R.string.memory_cloud_loaded), toastAfter(() -> restore(memories)));
        return memories;
    }

    private ActivityController<ListResults> openMain() {
        // Kept in mains so tearDown destroys it and its receivers after the test.
        mains.add(Robolectric.buildActivity(ListResults.class).setup());
        return mains.get(mains.size() - 1);
    }

    private MemoryActivity openMemories() {
        // Idling after setup runs whatever the screen posted while being created.
        MemoryActivity memories = Robolectric.buildActivity(MemoryActivity.class).setup().get();
        idle();
        return memories;
    }

    private static void restore(MemoryActivity memories) {
        // Restore asks for confirmation first; the positive button starts the load.
        memories.onRestoreClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void click(MemoryActivity memories, int position) {
        ListView list = memories.findViewById(R.id.memorylist);
        // Passes the row's view, position and adapter id, as a real tap on the row does.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static void selectZone(MemoryActivity memories, int position) {
        ((Spinner) memories.findViewById(R.id.zoneSpinner)).setSelection(position);
        idle();
    }

    private static List<String> names(MemoryActivity memories) {
        idle();
        ListView list = memories.findViewById(R.id.memorylist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built from the adapter, not read from the list's children, so rows off
            // screen are counted too.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.nameText)).getText().toString());
        }
        return names;
    }

    /** Runs the action as the user does it and waits for the toast it leads to. */
    private static String toastAfter(Runnable action) throws Exception {
        // The count is taken before the action, so a toast shown earlier never satisfies the wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 300 tries 25 ms apart, about 7.5 s, idling the main looper each time so posted
        // work can finish.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What another handset (or a browser) sends to and reads from the memory cloud. */
    private static String cloud(String page, String email, String body) throws Exception {
        // The page and the account go in the query string; the memories, if any, are URL-encoded
        // in the body after the password.
        HttpURLConnection con = (HttpURLConnection) new URL("https://rfinder.example/" + page
                + "?email=" + email).openConnection();
        con.setDoOutput(true);   // the password goes in the POST body, never in the address
        try (OutputStream out = con.getOutputStream()) {
            out.write(("password=secret" + (body == null ? "" : "&memories="
                    + URLEncoder.encode(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
        }
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
