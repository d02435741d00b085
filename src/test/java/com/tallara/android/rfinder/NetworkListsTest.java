package com.tallara.android.rfinder;

import static com.tallara.android.rfinder.LastHeardAndHelpersTest.openPages;
import static com.tallara.android.rfinder.LastHeardAndHelpersTest.row;
import static com.tallara.android.rfinder.LastHeardAndHelpersTest.text;
import static com.tallara.android.rfinder.LastHeardAndHelpersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import com.tallara.android.rfinder.roip.RoIPBackgroundFragment;
import com.tallara.android.rfinder.stubs.NetworkStandIn;
import com.tallara.android.rfinder.stubs.RadioModule;
import com.tallara.android.rfinder.stubs.StandIns;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The network-user lists (MapActivity, MapActivity2) and the message board (SecureMessage). */
@RunWith(RobolectricTestRunner.class)
public class NetworkListsTest {

    /**
     * The main screen, built fresh in each setUp; it starts the lists and receives their results.
     */
    private ListResults main;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        NetworkStandIn.clear();
        // W2DMR carries the DMR fields (talkgroup, color code, timeslot) and K0RPT carries APRS
        // with SSID 9, which the link below uses.
        NetworkStandIn.checkin("Callsign", "W2DMR", "Mode", "DMR", "Freq", "439.45", "FreqTX", "431.85",
                "Talkgroup", "3100", "ColorCode", "3", "Timeslot", "2", "City", "Albany", "State", "NY",
                "Country", "US", "StatusReport", "Mobile", "CQ", "1");
        NetworkStandIn.checkin("Callsign", "K0RPT", "Mode", "FM", "Freq", "146.52", "FreqTX", "146.52",
                "APRS", "1", "SSID", "9", "City", "Denver", "State", "CO", "Country", "US");
        main = Robolectric.buildActivity(ListResults.class).setup().get();
        // No location, so Map refuses until a test sets one.
        ListResults.currentLocation = null;
    }

    /**
     * The user lists and the message board all use this list id.
     */
    static ListView list(Activity activity) {
        return activity.findViewById(R.id.mapListView);
    }

    /** Clicks the button showing this text, as the user taps it (its android:onClick runs). */
    static void tap(Activity activity, String label) {
        // The label is the assertion message, so a missing button names itself when the test
        // fails.
        assertTrue(label, tap(activity.getWindow().getDecorView(), label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree: the first Button whose text equals the label is
     * clicked, and the search stops there.
     */
    private static boolean tap(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void networkUserListSetsTheRadioToAUsersChannel() throws Exception {
        // Firmware 500 with the radio on enables setting the radio, and zero corrections let the
        // frequencies reach the module unchanged.
        ListResults.runboVersion = 500;
        ListResults.radioOn = true;
        ListResults.QRGOffset = ListResults.UHFTuning = 0;
        // Started for a result from main, so the intent can later be handed back to main together
        // with the list's result.
        main.startActivityForResult(new Intent(main, MapActivity.class), MapActivity.REQUEST_CODE);
        Intent started = shadowOf(main).getNextStartedActivity();
        MapActivity users = Robolectric.buildActivity(MapActivity.class, started).setup().get();
        waitFor(() -> list(users).getCount() == 2);
        View fm = row(users, R.id.mapListView, 0);
        assertEquals("K0RPT", text(fm, R.id.callsignMapText));
        assertEquals("Denver, CO, US", text(fm, R.id.locationMapText));
        assertEquals("DMR | TG: 3100", text(row(users, R.id.mapListView, 1), R.id.talkgroupMapText));

        // The APRS link uses callsign and SSID, and the callsign link opens the lookup page.
        fm.findViewById(R.id.APRSText).performClick();
        assertEquals("https://aprs.example/#!call=K0RPT-9", openPages(users, webviewAPRSfi.class));
        fm.findViewById(R.id.callsignMapText).performClick();
        assertEquals("https://qrz.example/db/K0RPT", openPages(users, webviewQRZRN.class));

        // The Video dialog's positive button opens the store page of the video app.
        tap(users, "Video");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=org.jitsi.meet",
                shadowOf(users).getNextStartedActivity().getDataString());
        // Without a location Map only shows a toast; with one it opens MapActivityDisplay.
        tap(users, "Map");
        assertEquals("Please activate Location Services before attempting to access the map!",
                ShadowToast.getTextOfLatestToast());
        ListResults.currentLocation = new Location("gps");
        tap(users, "Map");
        assertEquals(MapActivityDisplay.class.getName(),
                shadowOf(users).getNextStartedActivity().getComponent().getClassName());

        // swipe refresh with the server down: the list stays, the user is told
        NetworkStandIn.answering(false);
        users.onRefresh();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not establish"));
        assertEquals(2, list(users).getCount());

        // The DMR row's button finishes the list; main turns the result into module settings:
        // 439.45 becomes 43945000, 431.85 becomes 43185000, with the mode, color code, timeslot
        // and talkgroup from the check-in.
        row(users, R.id.mapListView, 1).findViewById(R.id.button9).performClick();
        assertTrue(users.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        waitFor(() -> "Device parameters set.".equals(ShadowToast.getTextOfLatestToast()));
        int[] radio = RadioModule.state();
        assertEquals(43945000, radio[RadioModule.RX_FREQ]);
        assertEquals(43185000, radio[RadioModule.TX_FREQ]);
        assertEquals(0, radio[RadioModule.MODE]);
        assertEquals(3, radio[RadioModule.COLOR_CODE]);
        assertEquals(2, radio[RadioModule.TIMESLOT]);
        assertEquals(3100, radio[RadioModule.CALL_ID]);
    }

    @Test
    public void setRadioNeedsFirmware500() throws Exception {
        // Below firmware 500 the button only shows a toast and the list stays open.
        ListResults.runboVersion = 300;
        MapActivity users = Robolectric.buildActivity(MapActivity.class).setup().get();
        waitFor(() -> list(users).getCount() == 2);
        row(users, R.id.mapListView, 0).findViewById(R.id.button9).performClick();
        assertEquals("Current device does not support this feature", ShadowToast.getTextOfLatestToast());
        assertTrue(!users.isFinishing());

        // Multi-RX on: still unsupported below 500; from 500 Multi-RX must be left first, on both lists
        String leaveMultiRx = "You must exit Multi-RX mode before setting your radio to match this user's parameters.";
        RoIPBackgroundFragment.roipMultiRxEnabled = true;
        try {
            row(users, R.id.mapListView, 0).findViewById(R.id.button9).performClick();
            assertEquals("Current device does not support this feature", ShadowToast.getTextOfLatestToast());
            ListResults.runboVersion = 500;
            row(users, R.id.mapListView, 0).findViewById(R.id.button9).performClick();
            assertEquals(leaveMultiRx, ShadowToast.getTextOfLatestToast());
            assertTrue(!users.isFinishing());
            MapActivity2 onAir = Robolectric.buildActivity(MapActivity2.class).setup().get();
            waitFor(() -> list(onAir).getCount() == 2);
            // Reset so the assertion reads this list's toast, not the identical one left by the
            // first list.
            ShadowToast.reset();
            row(onAir, R.id.mapListView, 0).findViewById(R.id.button9).performClick();
            assertEquals(leaveMultiRx, ShadowToast.getTextOfLatestToast());
            assertTrue(!onAir.isFinishing());
        } finally {
            RoIPBackgroundFragment.roipMultiRxEnabled = false;
        }
    }

    @Test
    public void onAirListSearchesRefreshesAndLooksUpACallsign() throws Exception {
        // The menu item starts MapActivity2 for a result with its own request code.
        shadowOf(main).clickMenuItem(R.id.ic_onair);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MapActivity2.REQUEST_CODE, started.requestCode);
        // Cleared so later checks of started activities don't find this intent.
        shadowOf(main).clearNextStartedActivities();
        MapActivity2 onAir = Robolectric.buildActivity(MapActivity2.class, started.intent).setup().get();
        // Waits for the list and also for the clock, which is filled in as hours, minutes and
        // seconds.
        waitFor(() -> list(onAir).getCount() == 2
                && ((TextView) onAir.findViewById(R.id.GMTtime)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // spottedusers shows how many users are listed.
        assertEquals("2", ((TextView) onAir.findViewById(R.id.spottedusers)).getText().toString());
        View dmr = row(onAir, R.id.mapListView, 1);
        assertEquals("W2DMR", text(dmr, R.id.callsignMapText));
        assertEquals(View.VISIBLE, dmr.findViewById(R.id.textView37).getVisibility());

        ((SearchView) onAir.findViewById(R.id.searchView)).setQuery("w2", false);
        assertEquals(1, list(onAir).getCount());
        assertEquals("W2DMR", text(row(onAir, R.id.mapListView, 0), R.id.callsignMapText));

        // a new user is counted at the next minute's refresh, which keeps the query's filter
        NetworkStandIn.checkin("Callsign", "N3NEW", "Freq", "147.00", "FreqTX", "147.60");
        // Advancing the clock by a minute runs the timed refresh, which picks up the new check-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> "3".equals(((TextView) onAir.findViewById(R.id.spottedusers)).getText().toString()));
        assertEquals(1, list(onAir).getCount());
        ((SearchView) onAir.findViewById(R.id.searchView)).setQuery("", false);
        waitFor(() -> list(onAir).getCount() == 3);

        row(onAir, R.id.mapListView, 1).findViewById(R.id.APRSText).performClick();
        assertEquals("https://aprs.example/#!call=K0RPT-9", openPages(onAir, webviewAPRSfi.class));
        // On this list the callsign opens a lookup dialog (not an AlertDialog) filled in later,
        // whose button opens the same lookup page as MapActivity.
        row(onAir, R.id.mapListView, 1).findViewById(R.id.callsignMapText).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog lookup = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) lookup.findViewById(R.id.text_dialog)).getText().toString().startsWith("K0RPT\nPat Example\n"));
        lookup.findViewById(R.id.btn_QRZ).performClick();
        assertEquals("https://qrz.example/db/K0RPT", openPages(onAir, webviewQRZRN.class));

        NetworkStandIn.answering(false);
        onAir.onRefresh();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not establish"));
        assertEquals(3, list(onAir).getCount());
    }

    @Test
    public void messageBoardShowsTheStoredMessagesAndItsDialogs() throws Exception {
        // Rows come in the reverse of the stored order: the second message is row 0.
        NetworkStandIn.message("W1MOD", "Net tonight at 8", "https://rfinder.example/net");
        NetworkStandIn.message("K0RPT", "Repeater back on the air", "");
        shadowOf(main).clickMenuItem(R.id.ic_messages);
        SecureMessage board = Robolectric.buildActivity(SecureMessage.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> list(board).getCount() == 2);
        assertEquals("Repeater back on the air", text(row(board, R.id.mapListView, 0), R.id.message));
        assertEquals("W1MOD", text(row(board, R.id.mapListView, 1), R.id.sender));

        // Post message opens the community dialog; Private switches the header and hides the swipe
        // container.
        tap(board, "Post message");
        assertEquals("Community Messages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap(board, "Private");
        assertEquals("Private Messages", ((TextView) board.findViewById(R.id.textView19)).getText().toString());
        assertEquals(View.GONE, board.findViewById(R.id.swipe_container).getVisibility());
        tap(board, "Send private message");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Coming Soon"));

        // the map of network users opens from here before any list was loaded
        ListResults.currentLocation = new Location("gps");
        tap(board, "Map");
        // Building the map screen from the board's intent must succeed without any list loaded.
        Robolectric.buildActivity(MapActivityDisplay.class, shadowOf(board).getNextStartedActivity()).setup();

        // The board's refresh fails the same way as the lists when the server does not answer.
        NetworkStandIn.answering(false);
        board.onRefresh();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not establish"));
    }
}
