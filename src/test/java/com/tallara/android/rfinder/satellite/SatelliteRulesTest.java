/*
 * Checks, under Robolectric with a tall-screen qualifier, when the satellite selector reuses
 * stored passes and when it computes them again or fetches a missing TLE. It also checks what
 * DataExtractor and JsonUtil return for odd radio, pass and text data, and what the compass
 * screen's rotator refuses. It borrows a SatelliteJobsTest instance for setup and that class's
 * static helpers for opening screens, tapping rows and reading toasts, so all three tests start
 * from the state that setUp builds. The first test changes ListResults.currentLocation and
 * database rows as it goes, so its steps depend on running in order.
 */
package com.tallara.android.rfinder.satellite;

import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.LAT;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.LON;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.app;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.click;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.open;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.openSelector;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.rows;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.select;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.toast;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.satellite.data.DataExtractor;
import com.tallara.android.rfinder.satellite.data.SqliteHelper;
import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.model.Radio;
import com.tallara.android.rfinder.satellite.model.Satellite;
import com.tallara.android.rfinder.satellite.utils.JsonUtil;
import com.tallara.android.rfinder.stubs.RotatorStandIn;
import com.tallara.android.rfinder.stubs.SatelliteStandIn;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rules the satellite jobs rest on: when passes are computed again, and what the rotator refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class SatelliteRulesTest {

    /**
     * A plain instance whose only use is running the other class's setUp, so both test classes
     * start from the same database and location.
     */
    private final SatelliteJobsTest jobs = new SatelliteJobsTest();

    @Before
    public void setUp() throws Exception {
        jobs.setUp();
    }

    @Test
    public void passesAreKeptHereRecomputedElsewhereAndAMissingTleIsFetched() throws Exception {
        SelectSatelliteView screen = openSelector();
        // open hands back an Intent whose satellite extra holds the passes just computed for the
        // starting place; they are the baseline for the later comparisons.
        Satellite computed = (Satellite) open(screen, 0, "ISS (ZARYA)").getSerializableExtra("satellite");
        // fresh passes at the same place: the pass view opens at once, nothing is computed
        click(screen.findViewById(R.id.satellite_list_selected), rows(screen.findViewById(R.id.satellite_list_selected)).indexOf("ISS (ZARYA)"));
        // Robolectric's getNextStartedActivity removes and returns the oldest launch not yet
        // taken, so each later call sees the next one.
        Intent again = shadowOf(app()).getNextStartedActivity();
        // The test treats an unchanged last_pass_update as the sign that the stored passes were
        // reused.
        assertEquals(computed.getLast_pass_update(), ((Satellite) again.getSerializableExtra("satellite")).getLast_pass_update());

        // at 85 degrees north, out of the station's reach: none
        ListResults.currentLocation.setLatitude(85);
        // A new activity is built after each location change so that the change is in place before
        // the screen is created.
        SelectSatelliteView north = Robolectric.setupActivity(SelectSatelliteView.class);
        select(north, 0);
        click(north.findViewById(R.id.satellite_list_selected), rows(north.findViewById(R.id.satellite_list_selected)).indexOf("ISS (ZARYA)"));
        // The outcome arrives after the tap returns, so the test polls for the toast instead of
        // asserting at once.
        waitFor(() -> toast().equals("no passes in your position..."), 60);

        // 5 km north: computed again for the new place, and a later tap opens them
        ListResults.currentLocation.setLatitude(LAT + 0.045);
        SelectSatelliteView here = Robolectric.setupActivity(SelectSatelliteView.class);
        Satellite moved = (Satellite) open(here, 0, "ISS (ZARYA)").getSerializableExtra("satellite");
        // The prefix check shows that the recomputed passes were stored against the new latitude,
        // not the old one.
        assertTrue(moved.getLat_long().startsWith((LAT + 0.045) + ","));
        // With a 1e-9 delta, this passes only when the second passes' start azimuths really
        // differ. get(1) needs at least two passes in each list, or it throws.
        assertNotEquals(computed.getPass_info().get(1).getStart_az(), moved.getPass_info().get(1).getStart_az(), 1e-9);
        click(here.findViewById(R.id.satellite_list_selected), rows(here.findViewById(R.id.satellite_list_selected)).indexOf("ISS (ZARYA)"));
        assertEquals(SatellitePassView.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // a satellite stored without its TLE gets it from the single-satellite query first
        ContentValues noTle = new ContentValues();
        noTle.put("tle", "empty");
        // This updates every row whose norad_id is 27607, the row the selector lists as SO-50.
        new SqliteHelper(app()).getWritableDatabase().update(SqliteHelper.SAT_TABLE, noTle, "norad_id = 27607", null);
        Satellite so50 = (Satellite) open(Robolectric.setupActivity(SelectSatelliteView.class), 0, "SO-50").getSerializableExtra("satellite");
        String[] e = SatelliteStandIn.element(27607);
        assertEquals(e[2] + "\n" + e[3], so50.getTle());
        assertTrue(so50.getPass_info().size() > 0);

        // one the TLE service no longer holds: told, and the loading dialog goes
        ContentValues gone = new ContentValues();
        gone.put("tle", "empty");
        // The same row now gets an id the TLE service does not hold. last_pass_update 0 keeps its
        // stored passes from being taken as fresh.
        gone.put("norad_id", 99999);
        gone.put("last_pass_update", 0);
        new SqliteHelper(app()).getWritableDatabase().update(SqliteHelper.SAT_TABLE, gone, "norad_id = 27607", null);
        SelectSatelliteView lost = Robolectric.setupActivity(SelectSatelliteView.class);
        select(lost, 0);
        ListView list = lost.findViewById(R.id.satellite_list_selected);
        click(list, rows(list).indexOf("SO-50"));
        waitFor(() -> toast().equals("Error SAT: no TLE"), 20);
        // On this error path the loading dialog must be dismissed, not left open over the list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void extractorTakesMissingLinksAndDeadTransmittersAndFiltersPasses() throws Exception {
        DataExtractor extractor = new DataExtractor();
        Radio modeA = (Radio) extractor.extractRadioInfo(7530).get(1);
        // Index 1 of the radios for 7530 is a transmitter marked dead: alive is 0, and a zero
        // delta makes the baud check exact.
        assertEquals(0, modeA.getAlive());
        assertEquals(0, modeA.getBaud(), 0);
        Radio apt = (Radio) extractor.extractRadioInfo(33591).get(0);
        // A missing uplink comes back as the text "0", not as null.
        assertEquals("0", apt.getUplink_low().toString());
        // The loop below requires max_el ≥ 10 and a start before now + 2 × 86400 = 172800 s, so 2
        // is a span in days and 10 a minimum elevation.
        ArrayList<Object> passes = extractor.extractPassInfo(25544, LAT, LON, 20, 2, 10);
        assertTrue(passes.size() >= 4);
        for (Object p : passes) {
            assertTrue(((Pass) p).getMax_el() >= 10);
            // start_utc is in seconds, hence currentTimeMillis divided by 1000.
            assertTrue(((Pass) p).getStart_utc() < System.currentTimeMillis() / 1000 + 2 * 86400);
        }
        // An id the service does not hold gives the text "empty", not null or an exception.
        assertEquals("empty", extractor.extractTleDataSecondary(99999));

        // text with quotes and a line break is stored and read back whole
        modeA.setDescription("Mode A \"10 m\" downlink\nbeacon");
        // A round trip through the list-to-JSON-array conversion and back; the quotes and newline
        // in the description must survive it unchanged.
        Radio back = (Radio) JsonUtil.convertJsonArrayToArrayList(JsonUtil.convertArrayListToJsonArray(new ArrayList<>(List.of(modeA))), 1).get(0);
        assertEquals(modeA.getDescription(), back.getDescription());
        // Converting a single object must also give valid JSON whose description field parses back
        // whole.
        assertEquals(modeA.getDescription(), new JSONObject(JsonUtil.convertObjectToJson(modeA)).getString("description"));
    }

    @Test
    public void rotatorRefusesWhileOfflineAndForEndedPassesAndCalibrationClosesTheScreen() throws Exception {
        RotatorStandIn rotator = RotatorStandIn.pair("PortAzEl", "00:11:22:33:44:66", 0, 0);
        SatelliteCompassView screen = Robolectric.buildActivity(SatelliteCompassView.class, SatelliteJobsTest.compassIntent()).setup().get();
        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.find_north));
        // Before any connection, asking to find north is refused with an Offline toast.
        assertEquals("PortAzEl Offline", toast());

        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.connect_bt));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_connect).performClick();
        // at rest already: online without being sent home
        waitFor(() -> toast().equals("PortAzEl ONLINE"), 20);
        // allMatch is also true for an empty list, so this checks only that nothing other than C2
        // was sent. No homing command went out.
        assertTrue(rotator.commands.stream().allMatch("C2"::equals));
        // replies that share a read, the last one cut: each full one is taken
        screen.onSerialRead(new ArrayDeque<>(List.of("AZ=001 EL=000\rAZ=002 EL=000\rAZ=0".getBytes())));
        screen.onSerialRead(new ArrayDeque<>(List.of("03 EL=000\r".getBytes())));
        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.print_az_el));
        // AZ=003 proves that the split halves were joined and that the latest full reply is the
        // one kept.
        assertEquals("AZ=003 EL=000\r", toast());

        // Ending the pass one second ago makes it already over when tracking starts.
        screen.pass.setEnd_utc(System.currentTimeMillis() / 1000 - 1);
        screen.track_button.performClick();
        assertEquals("Satellite isn't on time", toast());

        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.find_north));
        assertEquals("CLOSING TO CALIBRATE...", toast());
        // Calibration sends CC as its last command before the screen closes.
        assertEquals("CC", rotator.commands.get(rotator.commands.size() - 1));
        waitFor(screen::isFinishing, 25);
        rotator.shutdown();
    }
}
