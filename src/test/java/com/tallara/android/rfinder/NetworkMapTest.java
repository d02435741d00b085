/*
 * Drives the network user map under Robolectric with native graphics: before each test two users
 * are checked in through NetworkStandIn and the device location is pinned. One test reaches
 * MapActivityDisplay through the list screen's Map button, then checks the markers, icons, camera
 * and the info window that a tap opens. The other opens the display directly with no list loaded,
 * again after a new check-in, and once more with the server silent. Both tests use open, which
 * builds the display and keeps its MapView in lastMapView for later taps.
 */
package com.tallara.android.rfinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.tallara.android.rfinder.stubs.NetworkStandIn;
import com.tallara.android.rfinder.stubs.StandIns;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The map of network users (MapActivityDisplay), from the user list's Map button and from elsewhere. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkMapTest {

    /**
     * Runs before each test so both start from the same two users. X2AB's emergency status and
     * X2CD's frequency, city, state and country are what the markers and info window are checked
     * against.
     */
    @Before
    public void setUp() throws Exception {
        StandIns.start();
        NetworkStandIn.clear();
        NetworkStandIn.checkin("Callsign", "X2AB", "StatusReport", "Emergency SOS", "Model", "RFinder-M1",
                "Lat", "41.70", "Lon", "-72.70", "DMRoIP", "1", "Message", "Need help");
        NetworkStandIn.checkin("Callsign", "X2CD", "StatusReport", "Available", "Model", "RFinder-M1",
                "Lat", "42.10", "Lon", "-72.00", "Freq", "146.52", "City", "Hartford", "State", "CT", "Country", "US");
        // The current location is a static field on ListResults, and the map's camera is expected
        // to centre on it (latitude 41.80), not on either user.
        Location here = new Location("manual");
        here.setLatitude(41.80);
        here.setLongitude(-72.50);
        ListResults.currentLocation = here;
    }

    @Test
    public void mapButtonShowsUsersWithTheirIcons() throws Exception {
        // Location permission is granted before the list activity is built, so its setup runs with
        // access already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity list = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The list loads asynchronously; clicking Map before both users are in listArray would
        // hand the display an incomplete list.
        RepeaterMapsTest.waitFor(() -> MapActivity.listArray.size() == 2);
        find(list.getWindow().getDecorView(), "Map").performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(MapActivityDisplay.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the started intent, so open builds the display from it by hand.
        GoogleMap map = open(started);
        // Markers come back in check-in order, so index 0 is X2AB and index 1 is X2CD.
        RepeaterMapsTest.waitFor(() -> map.getMarkers().size() == 2);
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals("X2AB", markers.get(0).getTitle());
        assertEquals(41.70, markers.get(0).getPosition().latitude, 1e-9);
        // Both users share a model; X2AB gets the emergency drawable from its status, while X2CD
        // gets the model's drawable.
        assertIcon(R.drawable.emergency, markers.get(0));
        assertEquals("X2CD", markers.get(1).getTitle());
        assertIcon(R.drawable.m1, markers.get(1));
        // The camera is expected on the pinned location at zoom exactly 7 (tolerance 0).
        assertEquals(41.80, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(7, map.getCameraPosition().zoom, 0);

        // a tap on a marker opens the info window with the user's details
        MapView view = lastMapView;
        Point p = map.getProjection().toScreenLocation(markers.get(1).getPosition());
        // The tap lands 10 pixels above the marker's projected position, inside the drawn icon,
        // and this is what opens the info window.
        RepeaterMapsTest.tap(view, p.x, p.y - 10);
        // The frequency is formatted with four decimals in the default locale, so 146.52 must read
        // 146.5200. The location joins City, State and Country with ", ".
        assertEquals(String.format("%.4f", 146.52), ((TextView) view.findViewById(R.id.map_analytics_frequency)).getText().toString());
        assertEquals("Hartford, CT, US", ((TextView) view.findViewById(R.id.map_analytics_location)).getText().toString());
    }

    @Test
    public void openedBeforeTheListExistsLoadsIt() throws Exception {
        // as MapActivity2 and SecureMessage open it: MapActivity never ran
        MapActivity.listArray = null;
        // With listArray null the display must fetch the users itself; the second marker is still
        // X2CD, as in check-in order.
        GoogleMap map = open(new Intent(RuntimeEnvironment.getApplication(), MapActivityDisplay.class));
        RepeaterMapsTest.waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("X2CD", map.getMarkers().get(1).getTitle());

        // opened again, it shows a user who checked in since
        NetworkStandIn.checkin("Callsign", "X2EF", "StatusReport", "Available", "Model", "RFinder-M1",
                "Lat", "41.90", "Lon", "-72.60");
        // Three markers are expected after X2EF's check-in, so the display must fetch again rather
        // than keep the two users it loaded first.
        GoogleMap again = open(new Intent(RuntimeEnvironment.getApplication(), MapActivityDisplay.class));
        RepeaterMapsTest.waitFor(() -> again.getMarkers().size() == 3);

        // with the server not answering it says so and shows no one
        MapActivity.listArray = null;
        NetworkStandIn.answering(false);
        GoogleMap empty = open(new Intent(RuntimeEnvironment.getApplication(), MapActivityDisplay.class));
        RepeaterMapsTest.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not establish"));
        assertEquals(0, empty.getMarkers().size());
    }

    /**
     * Overwritten by every call to open, so it always belongs to the most recently built display.
     */
    private MapView lastMapView;

    /**
     * Idling the main looper runs the work the display posts during setup before the map is handed
     * back. Callers still wait for markers, which arrive later.
     */
    private GoogleMap open(Intent intent) {
        MapActivityDisplay display = Robolectric.buildActivity(MapActivityDisplay.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        lastMapView = (MapView) display.findViewById(R.id.mapAnalyticsView);
        return lastMapView.getMap();
    }

    /**
     * Compares a single pixel, at (24, 24), of the marker's bitmap with the same pixel of the
     * decoded drawable. Icons that agree there pass even if they differ elsewhere.
     */
    private static void assertIcon(int drawable, Marker marker) {
        Bitmap expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
        Bitmap icon = marker.getIcon().getBitmap(RuntimeEnvironment.getApplication().getResources());
        assertEquals(expected.getPixel(24, 24), icon.getPixel(24, 24));
    }

    /**
     * Depth-first search of the view tree, in child order, for the first Button whose text equals
     * text exactly; returns null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
