/*
 * Runs the satellite screens end to end under Robolectric from a fixed location near Boston,
 * checking the results against predict4java's own pass search and against the recorded radio and
 * rotator state. setUp puts the location into the static ListResults fields that the screens read.
 * The helpers open the selector twice, because the first visit only starts the download, then
 * choose a spinner entry and click a row. The intent captured from that click feeds
 * SatellitePassView, and a pass click there opens SatelliteCompassView. Tests share static state:
 * ListResults, the default TimeZone, the SQLite database and RadioModule.state().
 */
package com.tallara.android.rfinder.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.github.amsacode.predict4java.GroundStationPosition;
import com.github.amsacode.predict4java.SatPassTime;
import com.github.amsacode.predict4java.SatelliteFactory;
import com.github.amsacode.predict4java.TLE;
import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.satellite.data.SqliteHelper;
import com.tallara.android.rfinder.satellite.engineTLE.TlePredictionEngine;
import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.model.Radio;
import com.tallara.android.rfinder.satellite.model.Satellite;
import com.tallara.android.rfinder.satellite.utils.RadarCanva;
import com.tallara.android.rfinder.satellite.utils.SatConstants;
import com.tallara.android.rfinder.stubs.RadioModule;
import com.tallara.android.rfinder.stubs.RotatorStandIn;
import com.tallara.android.rfinder.stubs.SatelliteStandIn;
import com.tallara.android.rfinder.stubs.StandIns;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The satellite jobs as a user runs them, from Boston (FN42li), with the stand-ins' TLEs and
 * transmitters: list and compute passes, the pass view, the live compass with the radio, the rotator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class SatelliteJobsTest {

    /**
     * Degrees for latitude and longitude, metres for altitude. The pass view shows them as
     * "Location: 42.3600, -71.0600", and the satellite stores "42.36,-71.06,20.0", because ALT is
     * a double.
     */
    static final double LAT = 42.36, LON = -71.06, ALT = 20;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        Location here = new Location("gps");
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setAltitude(ALT);
        // The screens take the observer from this static field rather than from a location
        // provider, so every pass and locator below follows from these three values.
        ListResults.currentLocation = here;
        // Each test starts with the radio off; the compass test toggles it with action_radio and
        // expects POWER 0.
        ListResults.radioOn = false;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread until the condition holds (background work goes on meanwhile). */
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline is in wall-clock milliseconds; 1000L keeps the product in long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is always tested before the deadline, so a condition that already
            // holds returns at once, even with zero seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Both steps are needed. idleFor advances the paused main looper by 20 ms and runs its
            // due callbacks, and Thread.sleep gives real background threads time. The looper alone
            // would not wait for those threads, and sleeping alone would never deliver their
            // results to the UI.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static String toast() {
        // String.valueOf turns "no toast yet" (null) into "null", so equals checks inside waitFor
        // never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Returns the names in adapter order, so assertions on these lists also check the sort
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The list holds Pass items when it shows passes and Satellite items otherwise; any
            // other item type would throw ClassCastException.
            names.add(item instanceof Pass ? ((Pass) item).getSatellite().getName() : ((Satellite) item).getName());
        }
        return names;
    }

    static void click(ListView list, int position) {
        // Builds a fresh row with a null convertView and passes the position as the id, which is
        // enough for the screens' item listeners.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void select(SelectSatelliteView screen, int position) throws InterruptedException {
        ((Spinner) screen.findViewById(R.id.satellite_type)).setSelection(position);
        ListView list = screen.findViewById(R.id.satellite_list_selected);
        // The spinner's selection reaches the screen through the looper, so this waits until the
        // screen records the entry in last_sat_type_selected and the list has an adapter.
        waitFor(() -> screen.last_sat_type_selected == position && list.getAdapter() != null, 5);
    }

    /** First visit: "Downloading information" and the download; the second visit lists them. */
    static SelectSatelliteView openSelector() throws Exception {
        // With an empty database the selector shows this toast, starts the download and finishes
        // itself.
        SelectSatelliteView first = Robolectric.setupActivity(SelectSatelliteView.class);
        assertEquals("Downloading information", toast());
        assertTrue(first.isFinishing());
        SqliteHelper db = new SqliteHelper(app());
        // Polls a separate helper until the CUBESAT category has rows; that category is taken as
        // the sign that the download has finished.
        waitFor(() -> db.getQuantityOfSatellites(SatConstants.SAT_CUBESAT) > 0, 20);
        db.close();
        // The second visit reads the filled database and lists the satellites.
        return Robolectric.setupActivity(SelectSatelliteView.class);
    }

    /** Clicks a satellite of the spinner entry and returns the screen it opens. */
    static Intent open(SelectSatelliteView screen, int entry, String name) throws Exception {
        select(screen, entry);
        ListView list = screen.findViewById(R.id.satellite_list_selected);
        click(list, rows(list).indexOf(name));
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes it once returned. The 60 s limit leaves room for the pass computation that runs
        // before the activity starts.
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, 60);
        return next[0];
    }

    static Intent compassIntent() throws Exception {
        // Entry 0 is FM TRANSPONDER, which holds "ISS (ZARYA)".
        SatellitePassView passes = Robolectric.buildActivity(SatellitePassView.class,
                open(openSelector(), 0, "ISS (ZARYA)")).setup().get();
        // the second pass: the first may be under way
        click(passes.findViewById(R.id.satellite_pass_list), 1);
        // Not waited for, so the pass click must start the compass activity synchronously.
        return shadowOf(passes).getNextStartedActivity();
    }

    @Test
    public void selectorListsCategoriesComputesPassesAndUpdates() throws Exception {
        // a phone set to New York's time
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        SelectSatelliteView screen = openSelector();
        Spinner types = screen.findViewById(R.id.satellite_type);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < types.getAdapter().getCount(); i++) entries.add((String) types.getAdapter().getItem(i));
        // No FAVORITES entry appears yet; the pass-view test shows it inserted at index 1 once a
        // favourite exists.
        assertEquals(List.of("FM TRANSPONDER", "AMATEUR", "WEATHER", "CUBESAT"), entries);
        ListView list = screen.findViewById(R.id.satellite_list_selected);
        select(screen, 0);
        assertEquals(List.of("FOX-1B (AO-91)", "ISS (ZARYA)", "SO-50"), rows(list));
        select(screen, 2);
        assertEquals(List.of("GOES 16", "NOAA 19"), rows(list));

        // a geostationary satellite: no pass, remembered
        click(list, 0);
        // Row 0 of WEATHER is GOES 16.
        waitFor(() -> toast().equals("no passes in your position..."), 20);
        // its pass view, left and come back to: nothing to redraw
        ActivityController<SatellitePassView> none = Robolectric.buildActivity(SatellitePassView.class,
                new Intent().putExtra("satellite", (Satellite) list.getAdapter().getItem(0))).setup();
        none.pause().resume();
        // Real time passes and the looper is drained so any work posted on resume runs; the check
        // is only that nothing fails.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        none.pause().stop().destroy();

        Intent intent = open(screen, 0, "ISS (ZARYA)");
        assertEquals(SatellitePassView.class.getName(), intent.getComponent().getClassName());
        Satellite iss = (Satellite) intent.getSerializableExtra("satellite");
        // computing passes leaves the phone's zone as it is; the row's update time is in the chosen zone (UTC)
        assertEquals("America/New_York", TimeZone.getDefault().getID());
        // getLast_pass_update is in epoch seconds, and the row prints it in the pattern "EEE MMM
        // dd HH:mm:ss 'UTC' yyyy" for UTC, not New York.
        assertTrue(TextViews.of(list.getAdapter().getView(rows(list).indexOf("ISS (ZARYA)"), null, list)).contains(
                DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US).withZone(ZoneOffset.UTC)
                        .format(Instant.ofEpochSecond(iss.getLast_pass_update()))));
        TimeZone.setDefault(null);
        // The observer the passes were computed for is stored as "lat,lon,alt" text.
        assertEquals(LAT + "," + LON + "," + ALT, iss.getLat_long());
        // the second pass against predict4java's own pass search (the first may be under way now)
        Pass pass = iss.getPass_info().get(1);
        SatPassTime check = null;
        for (SatPassTime p : SatelliteStandIn.passes(SatelliteStandIn.element(25544), new GroundStationPosition(LAT, LON, ALT), 120)) {
            // Keeps the predicted pass starting within 60 s of the app's; if several match, the
            // last one wins.
            if (Math.abs(p.getStartTime().getTime() / 1000 - pass.getStart_utc()) < 60) check = p;
        }
        // Times are compared in seconds with a 30 s tolerance, and elevation and AOS azimuth
        // within 2 degrees.
        assertEquals(check.getStartTime().getTime() / 1000, pass.getStart_utc(), 30);
        assertEquals(check.getEndTime().getTime() / 1000, pass.getEnd_utc(), 30);
        assertEquals(check.getMaxEl(), pass.getMax_el(), 2);
        assertEquals(check.getAosAzimuth(), pass.getStart_az(), 2);

        // next pass of each satellite of the entry
        shadowOf(screen).clickMenuItem(R.id.change_view);
        assertEquals("PASSES", screen.getSupportActionBar().getTitle());
        assertEquals(List.of("ISS (ZARYA)"), rows(list));
        shadowOf(screen).clickMenuItem(R.id.change_view);

        // back from the compass over the passes: they stay, and so does the entry; leaving ends their refresh
        ActivityController<SelectSatelliteView> back = Robolectric.buildActivity(SelectSatelliteView.class).setup();
        select(back.get(), 2);
        shadowOf(back.get()).clickMenuItem(R.id.change_view);
        // The pause/resume comes between the two toggles, so the WEATHER entry must survive it.
        back.pause().resume();
        shadowOf(back.get()).clickMenuItem(R.id.change_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("GOES 16", "NOAA 19"), rows(back.get().findViewById(R.id.satellite_list_selected)));
        select(back.get(), 0);
        shadowOf(back.get()).clickMenuItem(R.id.change_view);
        // Destroyed while showing passes; showing_passes being false afterwards shows that leaving
        // ends that mode.
        back.pause().stop().destroy();
        assertFalse(back.get().showing_passes);

        int downloads = SatelliteStandIn.REQUESTS.get(SatelliteStandIn.GP).get();
        shadowOf(screen).clickMenuItem(R.id.force_update_tle);
        assertEquals("UPDATING DATA IN BACKGROUND", toast());
        // A forced update asks for GP data once per satellite type, so the counter must rise by
        // exactly NUM_SATELLITE_TYPES.
        waitFor(() -> SatelliteStandIn.REQUESTS.get(SatelliteStandIn.GP).get() == downloads + SatConstants.NUM_SATELLITE_TYPES, 20);
    }

    @Test
    public void passViewShowsPassesLocatorAndMarksFavourite() throws Exception {
        SatellitePassView screen = Robolectric.buildActivity(SatellitePassView.class,
                open(openSelector(), 0, "ISS (ZARYA)")).setup().get();
        assertEquals("ISS (ZARYA)", screen.getTitle());
        // The six-character Maidenhead locator of LAT/LON.
        assertEquals(" [FN42li]", ((TextView) screen.findViewById(R.id.squareText)).getText().toString());
        assertEquals("Location: 42.3600, -71.0600", ((TextView) screen.findViewById(R.id.listlocationText)).getText().toString());
        ListView list = screen.findViewById(R.id.satellite_pass_list);
        assertTrue(list.getAdapter().getCount() > 10);
        View row = list.getAdapter().getView(1, null, list);
        Pass pass = (Pass) list.getAdapter().getItem(1);
        // The cast truncates the azimuth, so a start_az of 212.7 is shown as "AOS 212°".
        assertTrue(TextViews.of(row).contains("AOS " + (int) pass.getStart_az() + "\u00B0"));

        shadowOf(screen).clickMenuItem(R.id.action_favorite);
        // A new helper opens the same database, so the favourite is already stored.
        assertEquals(1, new SqliteHelper(app()).getQuantityOfFavorites());
        SelectSatelliteView selector = Robolectric.setupActivity(SelectSatelliteView.class);
        // With a favourite stored, FAVORITES takes index 1, which is why entry 1 is selected next.
        assertEquals("FAVORITES", ((Spinner) selector.findViewById(R.id.satellite_type)).getAdapter().getItem(1));
        select(selector, 1);
        assertEquals(List.of("ISS (ZARYA)"), rows(selector.findViewById(R.id.satellite_list_selected)));
    }

    @Test
    public void compassShowsLivePassMapAndTunesTheRadio() throws Exception {
        Intent intent = compassIntent();
        ActivityController<SatelliteCompassView> controller = Robolectric.buildActivity(SatelliteCompassView.class, intent).setup();
        SatelliteCompassView screen = controller.get();
        // light words on the dark SIMULATE and TRACK buttons
        assertEquals(Color.WHITE, screen.simulate_button.getCurrentTextColor());
        assertEquals(Color.WHITE, screen.track_button.getCurrentTextColor());
        // The title counts down either to AOS or to LOS, depending on whether the pass has begun.
        waitFor(() -> screen.getTitle().toString().startsWith("AOS ") || screen.getTitle().toString().startsWith("LOS "), 5);
        assertTrue(((TextView) screen.findViewById(R.id.radar_az_value)).getText().toString().endsWith("°"));
        // Boston's declination is about 14 degrees west
        double declination = Double.parseDouble(((TextView) screen.findViewById(R.id.radar_mag)).getText().toString().replace("°", ""));
        assertEquals(-14, declination, 1.5);
        assertTrue(((android.view.ViewGroup) screen.findViewById(R.id.radar_card)).getChildAt(0) instanceof RadarCanva);

        MapView map = screen.findViewById(R.id.map_view);
        // Turned off before the map opens so that no tiles are fetched.
        map.setUseDataConnection(false);
        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.action_map));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.radar_card_2).getVisibility());
        assertEquals(3, ((FolderOverlay) map.getOverlays().get(0)).getItems().size());
        assertEquals(3, map.getOverlays().stream().filter(o -> o instanceof Polyline).count());

        ListView radios = screen.findViewById(R.id.radio_info_list_view);
        click(radios, 1);
        // Row 1 is not FM, and choosing it only shows this toast.
        assertEquals("ONLY FM SUPPORTED", toast());
        click(radios, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CHANGE FREQUENCY TO 'FM repeater'", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 437.800 MHz down, 145.990 MHz up (10 Hz units), moved by the satellite's Doppler, tone 67 Hz
        waitFor(() -> Math.abs(RadioModule.state()[RadioModule.RX_FREQ] - 43780000) < 3000, 15);
        // Range rate in km/s times 1000 over c gives the Doppler fraction. At +7 km/s (receding)
        // away is about 2.33e-5, so the downlink becomes about 43780000 × (1 − 2.33e-5) ≈
        // 43778979, about 10 kHz lower, and the uplink is raised by the same fraction.
        double away = SatelliteFactory.createSatellite(new TLE(Arrays.copyOfRange(SatelliteStandIn.element(25544), 1, 4)))
                .getPosition(new GroundStationPosition(LAT, LON, ALT), new Date()).getRangeRate() * 1000 / 299792458;
        // The 300-unit (3 kHz) tolerance covers the satellite moving between the radio's update
        // and this computation.
        assertEquals(43780000 * (1 - away), RadioModule.state()[RadioModule.RX_FREQ], 300);
        assertEquals(1, RadioModule.state()[RadioModule.POWER]);
        assertEquals(14599000 * (1 + away), RadioModule.state()[RadioModule.TX_FREQ], 300);
        assertEquals(2, RadioModule.state()[RadioModule.TX_TONE]);
        assertTrue(TextViews.of(radios.getAdapter().getView(0, null, radios)).contains("PL: 67HZ"));
        // the APRS row drawn in that row's view shows no tone
        View aprs = radios.getAdapter().getView(1, radios.getAdapter().getView(0, null, radios), radios);
        assertEquals(View.GONE, aprs.findViewById(R.id.pl_txt).getVisibility());
        // a 10 m downlink (29.400 MHz) tunes too
        ((Radio) radios.getAdapter().getItem(0)).setDownlink_low(BigInteger.valueOf(29400000));
        // Clearing freq_setted makes the next getView tune again. Doppler at 29.4 MHz is only
        // about 29.4e6 × 2.33e-5 ≈ 690 Hz, or 69 units, so the plain value stays within tolerance.
        screen.radioAdapter.freq_setted = false;
        radios.getAdapter().getView(0, null, radios);
        assertEquals(2940000, RadioModule.state()[RadioModule.RX_FREQ], 300);

        // back from a glance elsewhere, the countdown goes on
        controller.pause();
        // The screen stays paused for 1.5 s of real time; after resume, the title must change
        // within 5 s, which shows the countdown runs again.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        String title = screen.getTitle().toString();
        waitFor(() -> !screen.getTitle().toString().equals(title), 5);

        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.action_radio));
        assertEquals(0, RadioModule.state()[RadioModule.POWER]);
        controller.pause().stop().destroy();

        // the DST readout is the range: seen from right under the satellite, about its altitude
        String[] tle = ((Satellite) intent.getSerializableExtra("satellite")).getTle().split("\n");
        // Elements 0 and 1 are used as the sub-satellite latitude and longitude and element 2 as
        // the km value expected from DST. From directly below, the range is about that value,
        // within 20 km.
        double[] under = TlePredictionEngine.getSatellitePosition(tle[0], tle[1], true, new Date());
        controller = Robolectric.buildActivity(SatelliteCompassView.class,
                intent.putExtra("latitude", under[0]).putExtra("longitude", under[1])).setup();
        TextView dst = controller.get().findViewById(R.id.radar_dst_value);
        waitFor(() -> dst.getText().length() > 0, 5);
        assertEquals(under[2], Double.parseDouble(dst.getText().toString().replace(" km", "")), 20);
        controller.pause().stop().destroy();
    }

    @Test
    public void rotatorConnectsJogsHomesSimulatesAndTracks() throws Exception {
        RotatorStandIn rotator = RotatorStandIn.pair("PortAzEl", "00:11:22:33:44:55", 120, 30);
        RotatorStandIn silent = RotatorStandIn.pair("HM-10", "00:11:22:33:44:66", 0, 0);
        // This device takes commands but never replies.
        silent.answering = false;
        ActivityController<SatelliteCompassView> controller = Robolectric.buildActivity(SatelliteCompassView.class, compassIntent()).setup();
        SatelliteCompassView screen = controller.get();
        // the device chosen in the dialog is the one connected; one that never answers is given up after 10 s
        connect(screen, "HM-10");
        waitFor(() -> toast().equals("OFFLINE") && screen.menu_global.findItem(R.id.connect_bt).getTitle().equals("CONNECT PORTAZEL"), 20);
        // Only the device chosen in the dialog received a command.
        assertTrue(silent.commands.contains("C2") && rotator.commands.isEmpty());
        connect(screen, "PortAzEl");
        // not at rest: sent home first
        waitFor(() -> toast().equals("PortAzEl ONLINE"), 20);
        // The later jog assertion shows that "W000 000" leaves the position at AZ=000 EL=000.
        assertTrue(rotator.commands.contains("W000 000"));
        assertEquals("ONLINE", screen.menu_global.findItem(R.id.connect_bt).getTitle());

        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.print_az_el));
        // The raw reply is shown, including its trailing carriage return.
        assertEquals("AZ=000 EL=000\r", toast());

        // long press at the top of the radar jogs up until released
        RadarCanva radar = screen.radarCanva;
        // Repeats the radar circle's geometry: 0.48 of the smaller side less 80. On a 600 × 600
        // view with no padding, r = 249.6, x = 290 and y = 80.4, which is 30 px inside the top of
        // the circle and 10 px left of the centre.
        float r = Math.min(radar.getWidth() - 80, radar.getHeight() - 80) * 0.48f;
        float x = radar.getPaddingLeft() + (radar.getWidth() - radar.getPaddingLeft() - radar.getPaddingRight()) / 2f - 10;
        float y = radar.getPaddingTop() + (radar.getHeight() - radar.getPaddingTop() - radar.getPaddingBottom()) / 2f - r + 30;
        long t = SystemClock.uptimeMillis();
        radar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // About one second of looper time plus real sleep lets the long press fire and the jog
        // start before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        radar.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y, 0));
        int n = rotator.commands.size();
        // The last two commands are the jog "U" and then "S" on release.
        assertEquals(List.of("U", "S"), List.of(rotator.commands.get(n - 2), rotator.commands.get(n - 1)));
        // The string comparison is greater once any digit has risen above zero, for example
        // "AZ=000 EL=012".
        assertTrue(rotator.position().compareTo("AZ=000 EL=000") > 0);
        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.move_to_home));
        waitFor(() -> rotator.position().equals("AZ=000 EL=000"), 10);

        // simulation: six steps over the pass, each waited for, then home
        screen.simulate_button.performClick();
        waitFor(() -> screen.simulate_button.getText().toString().equals("SIMULATING"), 20);
        int start = rotator.commands.size();
        // The simulation waits for each step, so it is given up to 90 s.
        waitFor(() -> screen.simulate_button.getText().toString().equals("SIMULATE"), 90);
        List<String> moves = new ArrayList<>();
        for (String c : rotator.commands.subList(start, rotator.commands.size())) {
            // Consecutive repeats of the same W command are collapsed, so only distinct moves are
            // counted.
            if (c.startsWith("W") && (moves.isEmpty() || !c.equals(moves.get(moves.size() - 1)))) moves.add(c);
        }
        // Six steps plus the final home move give at least seven.
        assertTrue(moves.size() >= 7);
        assertEquals("W000 000", moves.get(moves.size() - 1));
        // Characters 1 to 3 of a W command are the azimuth; the first step must match the pass's
        // AOS azimuth within 1 degree.
        assertEquals(screen.pass.getStart_az(), Integer.parseInt(moves.get(0).substring(1, 4)), 1);
        assertEquals(rotator.position(), "AZ=000 EL=000");

        // tracking a pass still to come waits pointed at its AOS
        screen.track_button.performClick();
        waitFor(() -> screen.track_button.getText().toString().equals("TRACKING"), 20);
        int tracked = rotator.commands.size();
        waitFor(() -> rotator.commands.size() > tracked && rotator.commands.get(rotator.commands.size() - 1).startsWith("W"), 15);
        // A pass still to come is tracked by pointing at the same AOS position as the simulation's
        // first step.
        assertEquals(moves.get(0), rotator.commands.get(rotator.commands.size() - 1));
        controller.pause().stop().destroy();
        // leaving the screen ends the link; the tracking run's next command fails once and ends it
        waitFor(() -> toast().equals("Error connecting / B2"), 10);
        int shown = ShadowToast.shownToastCount();
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();
        // No further toast in six seconds shows that the failure ended the tracking run rather
        // than repeating.
        assertEquals(shown, ShadowToast.shownToastCount());
        // Both paired devices are shut down so they do not outlast the test.
        rotator.shutdown();
        silent.shutdown();
    }

    /** Connects from the menu to the paired device chosen by name in the dialog's spinner. */
    static void connect(SatelliteCompassView screen, String device) {
        screen.onOptionsItemSelected(screen.menu_global.findItem(R.id.connect_bt));
        // Reads the spinner of the latest dialog, the one the connect_bt item just opened.
        Spinner devices = ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_devices);
        for (int i = 0; i < devices.getCount(); i++) {
            // If no entry matches, the spinner keeps its current selection and that device is
            // connected; if several match, the last one wins.
            if (device.equals(devices.getItemAtPosition(i))) devices.setSelection(i);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_connect).performClick();
    }

    /** The texts of a row's TextViews. */
    static final class TextViews {
        /**
         * Collects the texts depth-first, each view before its children, so Buttons, which are
         * TextViews, are included too.
         */
        static List<String> of(View view) {
            List<String> out = new ArrayList<>();
            if (view instanceof TextView) out.add(((TextView) view).getText().toString());
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    out.addAll(of(((android.view.ViewGroup) view).getChildAt(i)));
                }
            }
            return out;
        }
    }
}
