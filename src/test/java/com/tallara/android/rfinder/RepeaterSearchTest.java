/*
 * Runs the main screen's repeater search end to end under Robolectric and checks both the list it
 * shows and the repeaters table behind it. The tests start the app through AppRun and change
 * settings by writing directly into the auxsettings and preferences tables. They then create
 * ListResults, or pause and resume it, so the search runs again with the new values. shown reduces
 * the list to its callsigns in order, which is how ordering by distance is checked. The last test
 * feeds a cut answer into the database helper directly and waits for the broadcast and the toast
 * that mark the end of each insert.
 */
package com.tallara.android.rfinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the main screen lists the repeaters the service finds around the location. */
@RunWith(RobolectricTestRunner.class)
public class RepeaterSearchTest {

    /**
     * Builds each row through the adapter and keeps the first space-separated word of text1,
     * joining these with spaces, for example "K0RPT W0DMR K0BLD".
     */
    private static String shown(ListView list) {
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView line = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            calls.add(line.getText().toString().split(" ")[0]);
        }
        return String.join(" ", calls);
    }

    @Test
    public void theDevicePositionGivesTheMatchingRepeatersNearestFirst() throws Exception {
        // Granted before the screen starts, so it may read the GPS fix simulated below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        Location denver = new Location(LocationManager.GPS_PROVIDER);
        denver.setLatitude(39.7392);
        denver.setLongitude(-104.9903);
        denver.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The Denver fix carries the current time and becomes the enabled GPS provider's latest
        // location.
        shadowOf(lm).simulateLocation(denver);

        ListView list = AppRun.start().findViewById(R.id.repeaterList);
        // default search: 60 miles, 2 m and 70 cm, FM/DMR/P25, no simplex
        AppRun.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("K0RPT W0DMR K0BLD", shown(list));
        // The table must hold the same three rows that the list shows.
        assertEquals("3", AppRun.first(ListResults.databaseHelper.getReadableDatabase()
                .rawQuery("SELECT count(*) FROM repeaters", null)));
    }

    /** The overridden location, VoIP-only, keeping the list, and a search the service refuses. */
    @Test
    public void overriddenLocationVoipOnlyRetainAndAFailedSearch() throws Exception {
        AppRun.start();
        ContentValues aux = new ContentValues();
        aux.put("voiponly", 1);
        aux.put("retain", 1);
        // voiponly and retain set to 1: the first search lists only the two VoIP rows, and a later
        // search adds to them instead of replacing them.
        ListResults.databaseHelper.getWritableDatabase().update("auxsettings", aux, null, null);
        ContentValues pref = new ContentValues();
        pref.put("override", "T");
        pref.put("search_lat", "40.0150");
        pref.put("search_lon", "-105.2705");
        ListResults.settingsHelper.getWritableDatabase().update("preferences", pref, null, null);

        ActivityController<ListResults> c = Robolectric.buildActivity(ListResults.class).setup();
        ListView list = c.get().findViewById(R.id.repeaterList);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("K0BLD K0RPT", shown(list));

        // kept list: a search around Chicago adds to it, the list sorted from there
        Location chicago = new Location((String) null);
        chicago.setLatitude(41.8781);
        chicago.setLongitude(-87.6298);
        ListResults.currentLocation = chicago;
        aux.put("voiponly", 0);
        ListResults.databaseHelper.getWritableDatabase().update("auxsettings", aux, null, null);
        // Pausing and then resuming is what runs the search again with the changed settings and
        // location.
        c.pause().resume();
        AppRun.waitFor(() -> list.getAdapter().getCount() == 3);
        // W9CHI comes first, being nearest Chicago, followed by the two kept rows, now ordered by
        // distance from Chicago.
        assertEquals("W9CHI K0RPT K0BLD", shown(list));

        // A non-numeric radius makes the search fail: the failure toast appears and the three kept
        // rows stay listed.
        pref.put("searchradius", "sixty");
        ListResults.settingsHelper.getWritableDatabase().update("preferences", pref, null, null);
        c.pause().resume();
        AppRun.waitForToast("Could not reach the repeater service");
        assertEquals(3, list.getAdapter().getCount());
    }

    /** The service's answer cut short in its last line: the whole lines are kept, the cut one skipped. */
    @Test
    public void aTruncatedLastLineIsSkipped() throws Exception {
        ListResults main = AppRun.start();
        List<String> lines = Files.readAllLines(Paths.get("stubs/data/repeaters.txt"));
        // Keeps the first line whole and cuts the second to its first 25 pipe-separated fields;
        // the -1 limit keeps trailing empty fields, so the count is exact before copyOf cuts it.
        String[] answer = {lines.get(0), String.join("|", Arrays.copyOf(lines.get(1).split("\\|", -1), 25))};
        boolean[] done = {false};
        // repeaterInsert signals completion with the local repeaterUpdateDone broadcast; the
        // receiver sets done[0], which waitFor polls. The one-element array lets the anonymous
        // class change the flag.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("com.tallara.rfinder.repeaterUpdateDone"));
        ListResults.databaseHelper.initialize(ListResults.databaseHelper.getWritableDatabase());
        ListResults.databaseHelper.repeaterInsert(answer);
        AppRun.waitFor(() -> done[0]);
        // group_concat of trustee is just "K0RPT", so only the whole first line became a row.
        assertEquals("K0RPT", AppRun.first(ListResults.databaseHelper.getReadableDatabase()
                .rawQuery("SELECT group_concat(trustee) FROM repeaters", null)));

        // backloadInsert gets the same cut answer and ends with its own done toast rather than the
        // broadcast.
        ListResults.databaseHelper.backloadInsert(answer);
        AppRun.waitForToast(main.getString(R.string.backload_done_toast));
    }
}
