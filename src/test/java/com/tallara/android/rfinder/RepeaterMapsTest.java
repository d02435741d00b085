/*
 * Checks the two map screens under Robolectric with native graphics: the repeater map opened from
 * the main screen's menu, which shows the repeaters the main screen found, and the single-repeater
 * map, which builds its overlays from intent extras. setUp calls StandIns.start before each test,
 * so every activity built below is created after it has run. The first test writes the search
 * location into the settings table before the main screen is built, waits for the search to list
 * three repeaters, and only then follows the menu to the map. The other tests build intents with
 * single and check overlays, toasts, finishing and the pause behaviour. waitFor and tap are the
 * shared helpers for polling the main looper and for synthesising a touch.
 */
package com.tallara.android.rfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.tallara.android.rfinder.stubs.StandIns;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The repeater map from the main screen's menu, and the single-repeater map from its extras. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepeaterMapsTest {

    /**
     * The Robolectric application, used for the settings database, intents and string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @Test
    public void menuOpensMapWithEachListedRepeater() throws Exception {
        // the main screen searches the repeater service around the search location
        ContentValues search = new ContentValues();
        // With the override flag at "T" the search uses SEARCH_LAT and SEARCH_LON rather than a
        // device fix; the update has a null where clause, so every settings row gets these values.
        search.put(SettingsHelper.PREF_OVERRIDE, "T");
        search.put(SettingsHelper.SEARCH_LAT, "39.7392");
        search.put(SettingsHelper.SEARCH_LON, "-104.9903");
        new SettingsHelper(context).getWritableDatabase().update(SettingsHelper.SETTINGS_TABLE, search, null, null);

        // listArray is static, so it is reset to empty first; otherwise rows left by an earlier
        // test in the same process would count towards the three the wait expects.
        ListResults.listArray = new ArrayList<RepeaterData>();
        ListResults main = Robolectric.buildActivity(ListResults.class).setup().get();
        // The search posts its results to the main looper from background work, so the test polls
        // until exactly three repeaters are listed, the count the map assertions below rely on.
        waitFor(() -> ListResults.listArray.size() == 3);
        assertTrue(shadowOf(main).clickMenuItem(R.id.ic_repeatermap));
        // The menu click only records the started intent; that intent is handed to a new
        // controller so the map gets whatever extras it carries.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RepeaterMap.class.getName(), started.getComponent().getClassName());

        RepeaterMap map = Robolectric.buildActivity(RepeaterMap.class, started).setup().get();
        // Lets work posted during setup run before the markers are read.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap google = ((MapView) map.findViewById(R.id.mapview)).getMap();
        List<Marker> markers = google.getMarkers();
        assertEquals(3, markers.size());
        assertEquals("K0RPT", markers.get(0).getTitle());
        // %.4f turns 146.94 into "146.9400", so the expected snippet is "FM 146.9400- PL: 103.5":
        // mode, frequency, offset sign, then the PL tone with one decimal.
        assertEquals(String.format("FM %.4f- PL: %.1f", 146.94, 103.5), markers.get(0).getSnippet());
        assertEquals(39.7392, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("W0DMR", markers.get(1).getTitle());
        assertEquals(-105.0814, markers.get(1).getPosition().longitude, 1e-9);
        // The camera is centred on the search latitude, and the zoom must be exactly 12 because
        // the delta is 0.
        assertEquals(39.7392, google.getCameraPosition().target.latitude, 1e-9);
        assertEquals(12, google.getCameraPosition().zoom, 0);
        assertTrue(google.getUiSettings().isZoomControlsEnabled());

        // a tap on a marker shows its title and snippet
        MapView view = (MapView) map.findViewById(R.id.mapview);
        // Converts the first marker's position to a screen pixel; the tap below is made 10 pixels
        // above that point.
        Point p = google.getProjection().toScreenLocation(markers.get(0).getPosition());
        tap(view, p.x, p.y - 10);
        // The shown window is expected as the map view's first child, its text being the title, a
        // newline, then the snippet.
        assertEquals("K0RPT\n" + markers.get(0).getSnippet(), ((TextView) view.getChildAt(0)).getText().toString());
    }

    @Test
    public void singleRepeaterMapShowsRepeaterAndSearchPoint() {
        // tracking is a static flag; false here gives a search-point overlay in slot 1, while the
        // tracking test sets it true and gets a MyLocationOverlay there instead.
        ListResults.tracking = false;
        ActivityController<SingleRepeaterMap> controller = Robolectric.buildActivity(SingleRepeaterMap.class,
                single(true, true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MapView mapView = (MapView) controller.get().findViewById(R.id.mapview);
        List<Overlay> overlays = mapView.getOverlays();
        assertEquals(2, overlays.size());
        OverlayItem repeater = ((MyItemizedOverlay) overlays.get(0)).getItem(0);
        assertEquals("W1AW", repeater.getTitle());
        // E6 values are degrees times one million: the RLatitude extra "41.71" becomes 41710000,
        // and the search longitude -72.70 becomes -72700000.
        assertEquals(41710000, repeater.getPoint().getLatitudeE6());
        OverlayItem search = ((MyItemizedOverlay) overlays.get(1)).getItem(0);
        assertEquals(context.getString(R.string.search), search.getTitle());
        assertEquals(-72700000, search.getPoint().getLongitudeE6());
        // The camera centres on the search location's latitude 41.70, not the repeater's 41.71.
        assertEquals(41.70, mapView.getMap().getCameraPosition().target.latitude, 1e-6);

        // a tap on the repeater's marker shows its label
        Point p = mapView.getProjection().toPixels(repeater.getPoint(), null);
        tap(mapView, p.x, p.y - 10);
        // The toast puts the callsign, the frequency with its offset in parentheses, and the PL
        // tone on separate lines, all taken from the extras set in single.
        assertEquals("W1AW\n146.9400(-)\nPL: 100.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleRepeaterMapWithoutLocationSaysSoAndCloses() {
        // Covers two cases: no Location extra, and no RLongitude extra. Either one must make the
        // screen finish during create() and show the no-location toast.
        for (Intent intent : new Intent[] {single(false, true), single(true, false)}) {
            SingleRepeaterMap map = Robolectric.buildActivity(SingleRepeaterMap.class, intent).create().get();
            assertTrue(map.isFinishing());
            assertEquals(context.getString(R.string.error_no_location), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void singleRepeaterMapWhileTrackingShowsMyLocationUntilPaused() {
        // With tracking on, slot 1 holds the device-location overlay; it must have location and
        // compass on while resumed and both off after pause.
        ListResults.tracking = true;
        ActivityController<SingleRepeaterMap> controller = Robolectric.buildActivity(SingleRepeaterMap.class,
                single(true, true)).setup();
        List<Overlay> overlays = ((MapView) controller.get().findViewById(R.id.mapview)).getOverlays();
        assertEquals(2, overlays.size());
        MyLocationOverlay me = (MyLocationOverlay) overlays.get(1);
        assertTrue(me.isMyLocationEnabled() && me.isCompassEnabled());
        controller.pause();
        assertFalse(me.isMyLocationEnabled() || me.isCompassEnabled());
    }

    /**
     * Builds the single-map intent: a repeater at "41.71", "-72.73" given as strings, and a search
     * Location at 41.70, -72.70. withLocation=false leaves out the Location extra and
     * withLongitude=false leaves out RLongitude, the two inputs that make the screen close.
     */
    private Intent single(boolean withLocation, boolean withLongitude) {
        Intent intent = new Intent(context, SingleRepeaterMap.class);
        if (withLocation) {
            Location here = new Location("manual");
            here.setLatitude(41.70);
            here.setLongitude(-72.70);
            intent.putExtra("Location", here);
        }
        intent.putExtra("RLatitude", "41.71");
        if (withLongitude) {
            intent.putExtra("RLongitude", "-72.73");
        }
        intent.putExtra("Callsign", "W1AW");
        intent.putExtra("Frequency", "146.9400");
        intent.putExtra("Offset", "-");
        intent.putExtra("PL", "100.0");
        return intent;
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper on
        // each pass; the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void tap(android.view.View view, float x, float y) {
        // A down and an up at the same point 50 ms apart make a tap; both events carry t as their
        // down time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
