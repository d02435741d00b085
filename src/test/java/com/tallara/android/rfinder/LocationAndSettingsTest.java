/*
 * Robolectric tests cover the screen that sets the search location and the APRS and operator
 * settings screen. They drive each screen through its click handlers and check ListResults' static
 * fields and the preferences read back through AppRun. Each test calls AppRun.start() first, and
 * the first test also adds a registration row before opening the search screen. Several values are
 * joined into one space-separated string so a single assertion checks them together.
 */
package com.tallara.android.rfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 5: the APRS and operator settings, and where to search. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndSettingsTest {

    private static String text(LocationSettings screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aPlaceFoundByNameBecomesTheSearchLocation() throws Exception {
        AppRun.start();
        AppRun.registrationRow("K0RPT", "pat@example.com", "secret");
        RFinder search = Robolectric.buildActivity(RFinder.class).setup().get();
        ListView drawer = search.findViewById(R.id.left_drawer);
        // Drawer position 1 of the search screen is expected to open LocationSettings.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(LocationSettings.class.getName(), open.getComponent().getClassName());

        ActivityController<LocationSettings> c = Robolectric.buildActivity(LocationSettings.class, open).setup();
        LocationSettings screen = c.get();
        ((EditText) screen.findViewById(R.id.findEditText)).setText("Atlantis");
        // An unknown place name is expected to produce the "Location not found" toast, which is
        // awaited because the lookup does not finish at once.
        screen.onLookupClick(screen.findViewById(R.id.findButton));
        AppRun.waitForToast("Location not found");

        ((EditText) screen.findViewById(R.id.findEditText)).setText("boulder");
        screen.onLookupClick(screen.findViewById(R.id.findButton));
        // The lookup result arrives later, so the test waits for the latitude box to fill before
        // reading either box.
        AppRun.waitFor(() -> text(screen, R.id.latEditText).length() > 0);
        // Coordinates are expected with four decimals: 40.015 is shown as 40.0150.
        assertEquals("40.0150 -105.2705", text(screen, R.id.latEditText) + " " + text(screen, R.id.lonEditText));
        screen.onSetClick(null);
        assertTrue(screen.isFinishing());
        // The checks follow pause(), so they cover what the screen left once paused: tracking off,
        // the new location, and override "T" with the same coordinates.
        c.pause();
        assertFalse(ListResults.tracking);
        assertEquals(40.015, ListResults.currentLocation.getLatitude(), 1e-9);
        assertEquals("T 40.0150 -105.2705", AppRun.pref("override") + " " + AppRun.pref("search_lat") + " "
                + AppRun.pref("search_lon"));
    }

    /** Coordinates out of range are refused; back to GPS ends the override; the box is kept. */
    @Test
    public void badCoordinatesTrackingAndUseLocation() throws Exception {
        AppRun.start();
        ActivityController<LocationSettings> c = Robolectric.buildActivity(LocationSettings.class).setup();
        LocationSettings screen = c.get();
        ((EditText) screen.findViewById(R.id.latEditText)).setText("95");
        ((EditText) screen.findViewById(R.id.lonEditText)).setText("10");
        // Latitude 95 is past the 90-degree limit, so the set is refused: the latitude box is
        // cleared and the screen stays open.
        screen.onSetClick(null);
        AppRun.waitForToast("Invalid latitude/longitude");
        assertEquals("", text(screen, R.id.latEditText));
        assertFalse(screen.isFinishing());

        ((CheckBox) screen.findViewById(R.id.useLocationCB)).setChecked(false);
        // Going back to GPS with the use-location box unchecked: after pause, tracking is on,
        // override is "F" and uselocation is stored as 0.
        screen.onTrackClick(null);
        c.pause();
        assertTrue(ListResults.tracking);
        assertEquals("F 0", AppRun.pref("override") + " " + AppRun.aux("uselocation"));
    }

    @Test
    public void aprsAndOperatorSettingsAreSaved() throws Exception {
        AppRun.start();
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        ((EditText) screen.findViewById(R.id.opnameText)).setText("Pat");
        ((Spinner) screen.findViewById(R.id.ssidSpinner)).setSelection(9);
        ((Spinner) screen.findViewById(R.id.aprsFreqSpinner)).setSelection(3);
        // Lets the spinners' selection callbacks, which are posted to the looper, run before
        // submit reads them.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) screen.findViewById(R.id.aprsPostCB)).setChecked(true);
        screen.onSubmitClick(null);
        // Spinner position 9 is saved as ssid 9, position 3 of the APRS frequency list as 5, and
        // the checked post box as 1.
        assertEquals("Pat 9 5 1", AppRun.aux("opname") + " " + AppRun.aux("ssid") + " " + AppRun.aux("aprsfreq") + " "
                + AppRun.aux("postaprs"));
        assertEquals(ListResults.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Submitting opens ListResults and closes the settings screen.
        assertTrue(screen.isFinishing());

        // battery saver: posting every 30 minutes whatever is chosen; posting off
        screen = Robolectric.buildActivity(Settings.class).setup().get();
        ((ToggleButton) screen.findViewById(R.id.BattSaver)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.aprsPostCB)).setChecked(false);
        screen.onSubmitClick(null);
        // With battery saver on, aprsfreq is saved as 30 although this new screen had no frequency
        // chosen; posting is stored as 0 and batterySaver becomes 1.
        assertEquals("30 0 1", AppRun.aux("aprsfreq") + " " + AppRun.aux("postaprs") + " " + ListResults.batterySaver);
        // aprson follows the unchecked post box and is 0.
        assertEquals(0, ListResults.aprson);
    }
}
