package com.tallara.android.rfinder.satellite;

import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.LAT;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.LON;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.app;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.click;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.open;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.openSelector;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.rows;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.toast;
import static com.tallara.android.rfinder.satellite.SatelliteJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import java.util.ArrayList;
import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.satellite.data.DataExtractor;
import com.tallara.android.rfinder.satellite.data.SqliteHelper;
import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.model.Radio;
import com.tallara.android.rfinder.satellite.model.Satellite;
import com.tallara.android.rfinder.stubs.RotatorStandIn;
import com.tallara.android.rfinder.stubs.SatelliteStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rules the satellite jobs rest on: when passes are computed again, and what the rotator refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class SatelliteRulesTest {

    private final SatelliteJobsTest jobs = new SatelliteJobsTest();

    @Before
    public void setUp() throws Exception {
        jobs.setUp();
    }

    @Test
    public void passesAreKeptHereRecomputedElsewhereAndAMissingTleIsFetched() throws Exception {
        SelectSatelliteView screen = openSelector();
        Satellite computed = (Satellite) open(screen, 0, "ISS (ZARYA)").getSerializableExtra("satellite");
        // fresh passes at the same place: the pass view opens at once, nothing is computed
        click(screen.findViewById(R.id.satellite_list_selected), rows(screen.findViewById(R.id.satellite_list_selected)).indexOf("ISS (ZARYA)"));
        Intent again = shadowOf(app()).getNextStartedActivity();
        assertEquals(computed.getLast_pass_update(), ((Satellite) again.getSerializableExtra("satellite")).getLast_pass_update());

        // 5 km north: computed again for the new place
        ListResults.currentLocation.setLatitude(LAT + 0.045);
        Satellite moved = (Satellite) open(Robolectric.setupActivity(SelectSatelliteView.class), 0, "ISS (ZARYA)")
                .getSerializableExtra("satellite");
        assertTrue(moved.getLat_long().startsWith((LAT + 0.045) + ","));
        assertNotEquals(computed.getPass_info().get(1).getStart_az(), moved.getPass_info().get(1).getStart_az(), 1e-9);

        // a satellite stored without its TLE gets it from the single-satellite query first
        ContentValues noTle = new ContentValues();
        noTle.put("tle", "empty");
        new SqliteHelper(app()).getWritableDatabase().update(SqliteHelper.SAT_TABLE, noTle, "norad_id = 27607", null);
        Satellite so50 = (Satellite) open(Robolectric.setupActivity(SelectSatelliteView.class), 0, "SO-50").getSerializableExtra("satellite");
        String[] e = SatelliteStandIn.element(27607);
        assertEquals(e[2] + "\n" + e[3], so50.getTle());
        assertTrue(so50.getPass_info().size() > 0);
    }

    @Test
    public void extractorTakesMissingLinksAndDeadTransmittersAndFiltersPasses() throws Exception {
        DataExtractor extractor = new DataExtractor();
        Radio modeA = (Radio) extractor.extractRadioInfo(7530).get(1);
        assertEquals(0, modeA.getAlive());
        assertEquals(0, modeA.getBaud(), 0);
        Radio apt = (Radio) extractor.extractRadioInfo(33591).get(0);
        assertEquals("0", apt.getUplink_low().toString());
        ArrayList<Object> passes = extractor.extractPassInfo(25544, LAT, LON, 20, 2, 10);
        assertTrue(passes.size() >= 4);
        for (Object p : passes) {
            assertTrue(((Pass) p).getMax_el() >= 10);
            assertTrue(((Pass) p).getStart_utc() < System.currentTimeMillis() / 1000 + 2 * 86400);
        }
        assertEquals("empty", extractor.extractTleDataSecondary(99999));
    }

    @Test
    public void rotatorRefusesWhileOfflineAndForEndedPassesAndCalibrationClosesTheScreen() throws Exception {
        RotatorStandIn rotator = RotatorStandIn.pair("PortAzEl", "00:11:22:33:44:66", 0, 0);
        SatelliteCompassView screen = Robolectric.buildActivity(SatelliteCompassView.class, SatelliteJobsTest.compassIntent()).setup().get();
        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.find_north));
        assertEquals("PortAzEl Offline", toast());

        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.connect_bt));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_connect).performClick();
        // at rest already: online without being sent home
        waitFor(() -> toast().equals("PortAzEl ONLINE"), 20);
        assertTrue(rotator.commands.stream().allMatch("C2"::equals));

        screen.pass.setEnd_utc(System.currentTimeMillis() / 1000 - 1);
        screen.track_button.performClick();
        assertEquals("Satellite isn't on time", toast());

        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.find_north));
        assertEquals("CLOSING TO CALIBRATE...", toast());
        assertEquals("CC", rotator.commands.get(rotator.commands.size() - 1));
        waitFor(screen::isFinishing, 25);
        rotator.shutdown();
    }
}
