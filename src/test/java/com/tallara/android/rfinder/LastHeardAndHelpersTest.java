package com.tallara.android.rfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.os.ResultReceiver;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.tallara.android.rfinder.stubs.NetworkStandIn;
import com.tallara.android.rfinder.stubs.RadioModule;
import com.tallara.android.rfinder.stubs.StandIns;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The DMR last-heard list, the web pages by callsign, the EchoLink list and the app's helpers. */
@RunWith(RobolectricTestRunner.class)
public class LastHeardAndHelpersTest {

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        NetworkStandIn.clear();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 200 rounds of 25 ms, about 5 seconds in all; each round idles the main
        // looper so posted results are delivered before the condition is checked again.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a timeout fails the test here instead of letting it
        // run on with missing data.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Measures and lays the list out at 480 by 4000 pixels so its rows exist as children before
     * they are read; getChildAt indexes visible children, which match adapter positions only
     * because the list starts unscrolled.
     */
    static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    /**
     * Throws ClassCastException if the id inside the row is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the one page a click started, which shows its callsign's page. */
    static String openPages(Activity from, Class<? extends Activity> page) {
        // Exactly one started activity is expected: the first must be the given page class, and a
        // second getNextStartedActivity must return null.
        Intent first = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), first.getComponent().getClassName());
        assertNull(shadowOf(from).getNextStartedActivity());
        // Builds the page from the captured intent, so the extras the click put in it reach the
        // page; the caller checks its WebView's last loaded URL.
        Activity shown = Robolectric.buildActivity(page, first).setup().get();
        return shadowOf((WebView) shown.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void lastHeardListCallsAStationPrivatelyAndBackToTheGroup() throws Exception {
        ListResults main = Robolectric.buildActivity(ListResults.class).setup().get();
        // mLastHeardList is static and shared across screens, so it is emptied first; otherwise
        // leftover entries would shift the rows the test reads.
        ListResults.mLastHeardList.clear();
        // K1OLD is added before W2NEW, yet W2NEW is expected at row 0, so the list screen shows
        // the last-added entry first.
        ListResults.mLastHeardList.add(new LastHeardDMRData("K1OLD", "Ann", 3100001, "2026-12-14 10:00:00", "91"));
        ListResults.mLastHeardList.add(new LastHeardDMRData("W2NEW", "Bob", 3100002, "2026-12-14 10:05:00", "3100"));
        // The radio is powered on and set to mode 0 with group 91, the state a call from the list
        // needs.
        ListResults.mIntercom.intercomPowerOn();
        ListResults.radioOn = true;
        ListResults.radioMode = 0;
        ListResults.radioGroupCall = 91;

        shadowOf(main).clickMenuItem(R.id.ic_lastheard);
        Activity list = Robolectric.buildActivity(DMRLastHeardList.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View newest = row(list, R.id.DMRLastHeardListView, 0);
        assertEquals("W2NEW", text(newest, R.id.dmrCall));
        assertEquals("K1OLD", text(row(list, R.id.DMRLastHeardListView, 1), R.id.dmrCall));

        // A private call to row 0's station is expected to set call type 1 and that station's id,
        // 3100002, on the radio module.
        newest.findViewById(R.id.privateCall).performClick();
        // Runs anything the click posted to the main looper before the radio state is read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] radio = RadioModule.state();
        assertArrayEquals(new int[] {1, 3100002}, new int[] {radio[RadioModule.CALL_TYPE], radio[RadioModule.CALL_ID]});

        // The group button returns to radioGroupCall: call type 2, id 91.
        newest.findViewById(R.id.groupCallButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        radio = RadioModule.state();
        assertArrayEquals(new int[] {2, 91}, new int[] {radio[RadioModule.CALL_TYPE], radio[RadioModule.CALL_ID]});

        // not on a DMR channel: nothing is called, the user is told
        ListResults.radioMode = 1;
        // With radioMode 1 the click must leave the call id at 91 from the previous step and only
        // show the toast.
        row(list, R.id.DMRLastHeardListView, 1).findViewById(R.id.privateCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(91, RadioModule.state()[RadioModule.CALL_ID]);
        assertEquals("You must first tune your RF module to a DMR channel.", ShadowToast.getTextOfLatestToast());

        // the station's QRZ page
        newest.findViewById(R.id.button12).performClick();
        // The QRZ button on row 0 opens webviewQRZLH at the lookup URL with that row's callsign
        // appended.
        assertEquals("https://qrz.example/db/W2NEW", openPages(list, webviewQRZLH.class));
    }

    @Test
    public void echoLinkListStoresTheNodesAndKeepsThemWhenTheServerFails() throws Exception {
        NetworkStandIn.echolink("trustee", "W1ECH", "output_freq", "146.94", "echolink", "12345",
                "city", "Boston", "state", "MA", "country", "US", "connected", "*NEWENG*");
        NetworkStandIn.echolink("trustee", "K2ECH", "output_freq", "442.1", "echolink", "67890",
                "city", "Albany", "state", "NY", "country", "US", "connected", "W1ECH-R");
        // opened from the main screen's Search Filter, through its drawer
        ActivityController<ListResults> main = Robolectric.buildActivity(ListResults.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.ic_searchfilter);
        ActivityController<RFinder> search = Robolectric.buildActivity(RFinder.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        ListView drawer = search.get().findViewById(R.id.left_drawer);
        // Position 3 of the search screen's drawer is expected to open EchoLinkWWList.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        Intent open = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(EchoLinkWWList.class.getName(), open.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(EchoLinkWWList.class, open).setup().get();
        // Both opening screens are destroyed before the wait, so the list must finish loading
        // without them alive.
        search.pause().stop().destroy();
        main.pause().stop().destroy();
        // The node list loads in the background; waitFor idles the looper until both rows are in
        // the adapter.
        waitFor(() -> ((ListView) first.findViewById(R.id.echolinkListView)).getCount() == 2);
        View row = row(first, R.id.echolinkListView, 0);
        assertEquals("K2ECH", text(row, R.id.echoTrustee));
        // The node number is expected with a "Node " prefix and the linked station after
        // "Connected to: ".
        assertEquals("Node 67890", text(row, R.id.echoNode));
        assertEquals("Connected to: W1ECH-R", text(row, R.id.echoConnected));

        // From here the server stops answering, and a second list screen is built with no intent.
        NetworkStandIn.answering(false);
        Activity second = Robolectric.buildActivity(EchoLinkWWList.class).setup().get();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(second.getString(R.string.error_echolink), ShadowToast.getTextOfLatestToast());
        // The second screen still shows 2 nodes even though the request failed, so they must come
        // from what the first load stored.
        assertEquals(2, ((ListView) second.findViewById(R.id.echolinkListView)).getCount());
    }

    @Test
    public void crashHandlerMailsTheReport() throws Exception {
        // CrashHandler must already be the default handler before the test replaces any handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // the handler in place before it (on a device the platform's, which ends the app; here one
        // that keeps what it gets) is given the crash after the report
        List<Throwable> passedOn = new ArrayList<>();
        // Setting a recording handler first and then a new CrashHandler makes the recorder the
        // earlier handler, which CrashHandler is expected to pass each crash on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        ListResults.userCallsign = "K1CRS";
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("knob out of range");
        });
        crashing.start();
        // The uncaught-exception handler runs on the dying thread before it ends, and join waits
        // for that end, so the mail and the pass-on are done before the asserts.
        crashing.join();
        assertEquals(1, NetworkStandIn.mails().size());
        // The subject ends with userCallsign, set to K1CRS above.
        assertEquals("RFinder App Crash: K1CRS", NetworkStandIn.mails().get(0).get("subject"));
        assertTrue(NetworkStandIn.mails().get(0).get("text").contains("knob out of range"));
        assertEquals(1, passedOn.size());
        assertEquals("knob out of range", passedOn.get(0).getMessage());

        // the mail service down: the report is lost, the handler itself does not fail
        NetworkStandIn.answering(false);
        Thread again = new Thread(() -> {
            throw new IllegalStateException("again");
        });
        again.start();
        again.join();
        // The mail count stays at 1 while passedOn reaches 2, so a failed send still lets the
        // crash be passed on.
        assertEquals(1, NetworkStandIn.mails().size());
        assertEquals(2, passedOn.size());
    }

    @Test
    public void downloadServiceFetchesTheFileWithProgressAndTheProviderSharesIt() throws Exception {
        StringBuilder content = new StringBuilder();
        // 300 numbered lines give a body long enough that more than two progress steps are
        // expected, the last being 100.
        for (int i = 0; i < 300; i++) {
            content.append("line ").append(i).append('\n');
        }
        NetworkStandIn.file("/files/update.apk", content.toString());
        List<Integer> progress = new ArrayList<>();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra("url", "https://rfinder.example/files/update.apk")
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Any result code other than UPDATE_PROGRESS fails the test from inside
                        // the receiver.
                        assertEquals(DownloadService.UPDATE_PROGRESS, resultCode);
                        progress.add(resultData.getInt("progress"));
                    }
                });
        // handleIntent runs the service's work synchronously, so the download is finished when it
        // returns.
        Robolectric.buildIntentService(DownloadService.class, intent).handleIntent();
        assertTrue(progress.size() > 2 && progress.get(0) < 100);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The file is saved under a fixed name in external storage, whatever file name the URL
        // has.
        File file = new File(Environment.getExternalStorageDirectory(), "BarcodeScanner-debug.apk");
        assertEquals(content.toString(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // a file the server doesn't have: no progress, so never 100%
        progress.clear();
        // The copied intent keeps the same receiver extra; only the url is replaced.
        Robolectric.buildIntentService(DownloadService.class,
                new Intent(intent).putExtra("url", "https://rfinder.example/files/missing.apk")).handleIntent();
        assertTrue(progress.isEmpty());

        // Registers the provider with Robolectric so the content resolver query below reaches it.
        Robolectric.buildContentProvider(GenericFileProvider.class).create();
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                "com.tallara.android.rfinder.provider", file);
        // The "external" segment is the path name the provider's configuration gives the external
        // storage root, followed by the file's path under it.
        assertEquals("content://com.tallara.android.rfinder.provider/external/BarcodeScanner-debug.apk", uri.toString());
        try (Cursor shared = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            // SIZE equals the character count because every character is ASCII, one byte each in
            // UTF-8.
            assertEquals(content.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void remoteJsonTasksShowAFailedRequest() throws Exception {
        // The expected failure text, including its line breaks and spaces exactly as the toast
        // shows them.
        String failed = "Could not establish a connection to: \n \n RFinder Network Services";
        // Empty onPreExecute and onPostExecute overrides leave the failure toast as the only
        // effect the test checks.
        new RemoteJsonAsync() {
            public void onPreExecute() {
            }

            public void onPostExecute(String result) {
            }
        }.execute("https://rfinder.example/files/missing.json");
        // shownToastCount counts every toast of the test, so the second task must bring it to 2.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(failed, ShadowToast.getTextOfLatestToast().toString());
        new RemoteJsonAsyncMessages() {
            public void onPreExecute() {
            }

            public void onPostExecute(String result) {
            }
        }.execute("https://rfinder.example/files/missing.json");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(failed, ShadowToast.getTextOfLatestToast().toString());
    }
}
