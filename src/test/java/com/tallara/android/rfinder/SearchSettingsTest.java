/*
 * Exercises the RFinder search settings screen. It checks how the fields are written to the
 * preferences and auxsettings tables when the screen closes and read back when it opens, what the
 * four menu entries open, the timed APRS position posts, and the callsign lookup from the side
 * drawer. Each test begins with AppRun.start. Registration is set with AppRun.registrationRow,
 * because without that row the screen starts Register. Stored values are read back with
 * AppRun.pref and AppRun.aux. The APRS and lookup answers come from RFinderWeb, whose recorded
 * posts the posts helper counts per callsign.
 */
package com.tallara.android.rfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.location.Location;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import com.tallara.android.rfinder.stubs.RFinderWeb;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 and 6: the search settings screen, its menu, APRS posting and the callsign lookup. */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingsTest {

    /**
     * Returns a checkbox's state by id, for the checks on restored settings.
     */
    private static boolean checked(RFinder screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    @Test
    public void settingsAreSavedOnPauseRestoredOnResumeAndTheMenuOpensItsScreens() throws Exception {
        AppRun.start();
        // no registration row: Register opens and the unfilled fields don't overwrite the stored ones
        ActivityController<RFinder> unregistered = Robolectric.buildActivity(RFinder.class).setup();
        assertEquals(Register.class.getName(),
                shadowOf(unregistered.get()).getNextStartedActivity().getComponent().getClassName());
        // Closing the unregistered screen must leave the defaults as they were: radius 60, bands
        // 001010, modes 10101000.
        unregistered.pause().stop().destroy();
        assertEquals("60 001010 10101000", AppRun.pref("searchradius") + " " + AppRun.pref("searchbands") + " "
                + AppRun.aux("searchmodes"));
        AppRun.registrationRow("K0RPT", "pat@example.com", "secret");
        ActivityController<RFinder> c = Robolectric.buildActivity(RFinder.class).setup();
        RFinder screen = c.get();
        ((EditText) screen.findViewById(R.id.radiusEditText)).setText("100");
        ((RadioButton) screen.findViewById(R.id.kmRadio)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.cb_3)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.cb_8)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.cb_voip)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.cb_15)).setChecked(true);
        // Submit is called with a null view; the stored values are checked only after the screen
        // has been paused, stopped and destroyed.
        screen.onSubmitClick(null);
        c.pause().stop().destroy();
        // After the checkbox changes above, the bands go from 001010 to 000010 and the modes from
        // 10101000 to 11101000; voiponly and simplex become 1 while retain stays 0.
        assertEquals("100 Km 000010", AppRun.pref("searchradius") + " " + AppRun.pref("searchunits") + " "
                + AppRun.pref("searchbands"));
        assertEquals("11101000 1 1 0", AppRun.aux("searchmodes") + " " + AppRun.aux("voiponly") + " "
                + AppRun.aux("simplex") + " " + AppRun.aux("retain"));

        screen = Robolectric.buildActivity(RFinder.class).setup().get();
        assertEquals("100", ((EditText) screen.findViewById(R.id.radiusEditText)).getText().toString());
        assertTrue(((RadioButton) screen.findViewById(R.id.kmRadio)).isChecked());
        assertFalse(checked(screen, R.id.cb_3));
        // cb_5 was never touched, so its checked state comes from what was stored, like cb_retain,
        // which stays off.
        assertTrue(checked(screen, R.id.cb_5) && checked(screen, R.id.cb_8) && checked(screen, R.id.cb_voip)
                && checked(screen, R.id.cb_15));
        assertFalse(checked(screen, R.id.cb_retain));

        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // There must be exactly four items, and item i must open the screen at index i of opens.
        assertEquals(4, menu.size());
        Class<?>[] opens = {Register.class, RFPSettings.class, SubInfo.class, Settings.class};
        for (int i = 0; i < opens.length; i++) {
            assertTrue(screen.onOptionsItemSelected(menu.getItem(i)));
            assertEquals(opens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static long posts(String callsign) {
        // Counts only the posts RFinderWeb recorded for the given callsign, so posts for other
        // callsigns are ignored.
        return RFinderWeb.aprsPosts().stream().filter(p -> callsign.equals(p.get("callsign"))).count();
    }

    @Test
    public void whilePostingIsOnThePositionIsPostedEveryPeriod() throws Exception {
        AppRun.start();
        AppRun.registrationRow("W0APR", "aprs@example.com", "secret");
        ContentValues aux = new ContentValues();
        // aprsfreq 1 picks the one-minute period checked below, and ssid 9 must appear in each
        // post.
        aux.put("aprsfreq", 1);
        aux.put("ssid", 9);
        ListResults.databaseHelper.getWritableDatabase().update("auxsettings", aux, null, null);
        Location here = new Location((String) null);
        here.setLatitude(39.75);
        here.setLongitude(-105.0);
        // The posted position is read from ListResults.currentLocation, which is set directly
        // here.
        ListResults.currentLocation = here;

        Robolectric.buildActivity(RFinder.class).setup();
        // The first post is awaited before any looper time has been advanced.
        AppRun.waitFor(() -> posts("W0APR") == 1);
        Map<String, String> post = RFinderWeb.aprsPosts().stream().filter(p -> "W0APR".equals(p.get("callsign")))
                .findFirst().get();
        assertEquals("39.75 -105.0 9", post.get("lat") + " " + post.get("lon") + " " + post.get("ssid"));
        // "1 Minute": the next post a minute later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppRun.waitFor(() -> posts("W0APR") == 2);
    }

    private static AlertDialog lookup(RFinder screen, String callsign) throws Exception {
        // The drawer entry at position 2 opens the callsign dialog; the view, the position and the
        // id are all passed as 2.
        ListView drawer = screen.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.callsignEditText)).setText(callsign);
        dialog.findViewById(R.id.callsignButton).performClick();
        // Waits until the latest alert dialog is no longer a showing progress dialog, then returns
        // whatever alert dialog is latest.
        AppRun.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void callsignLookupShowsTheLicenceAndTellsOfAnUnknownCall() throws Exception {
        AppRun.start();
        AppRun.registrationRow("K0RPT", "pat@example.com", "secret");
        RFinder screen = Robolectric.buildActivity(RFinder.class).setup().get();
        // The lower-case "k0rpt" typed here still yields the K0RPT licence; each field is on its
        // own line, each line ends in a newline, and class and codes come last.
        AlertDialog result = lookup(screen, "k0rpt");
        assertEquals("K0RPT\nPat Example\n100 Main St\nDenver, CO 80202\nUnited States\nClass: Extra\nCodes: HV\n",
                shadowOf(result).getMessage().toString());

        // An unknown call ends in a toast rather than a licence message.
        lookup(screen, "N0NE");
        AppRun.waitForToast("Callsign not found");
    }
}
