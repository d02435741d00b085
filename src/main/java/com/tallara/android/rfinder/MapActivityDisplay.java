/*
 * Shows a Google map of stations fetched from a server, each as a marker whose icon depends on its
 * status, model and callsign, with a custom info window of details. onCreate creates the MapView
 * and requests the map, and onMapReady then centers on ListResults.currentLocation, starts
 * refreshList, and installs the info window adapter and click listener. refreshList fetches JSON
 * and has MapActivity decode it into the shared static MapActivity.listArray. Only after that does
 * it call addMarkers, which tags each marker with its MapsData so CustomInfoWindowAdapter.render
 * can read it back. Each activity lifecycle callback is forwarded to the MapView, which needs them
 * to manage its own state and resources.
 */
package com.tallara.android.rfinder;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Single Map Display with Details
 */
public class MapActivityDisplay extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener{
    /**
     * Set in onCreate; every lifecycle method below dereferences it, so it must exist before any
     * of them runs.
     */
    private MapView mapView;
    /**
     * Null until onMapReady runs; addMarkers and the adapter rely on it, and that holds because
     * refreshList is first called from onMapReady.
     */
    private GoogleMap googleMap;

    /**
     * Key under which the MapView's own state is nested inside the activity's saved Bundle, so its
     * entries stay separate from the activity's.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "AnalyticsMapViewBundleKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_analytics_display);

        // On a fresh start there is no saved state, so the MapView receives null and starts with
        // defaults.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        mapView = (MapView) findViewById(R.id.mapAnalyticsView);
        // MapView.onCreate has to run before getMapAsync; getMapAsync then calls onMapReady on
        // this activity once the map is usable.
        mapView.onCreate(mapViewBundle);
        mapView.getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses a nested bundle already present under the key, or creates and registers one, so
        // the MapView writes into the same object the activity saves.
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }
        mapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onPause() {
        // The MapView is paused before the activity here and destroyed before it below, the
        // reverse of the start and resume order.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Kept for addMarkers and the later calls in this method.
        googleMap = map;


        // setMyLocationEnabled throws SecurityException when location permission is not granted;
        // the camera move is in the same try, so it is skipped as well and the map keeps its
        // default view.
        try
        {
            // Show the user's location on the map
            googleMap.setMyLocationEnabled(true);

            //Get User's Current Location
            double userSelectedLatitude = ListResults.currentLocation.getLatitude();
            double userSelectedLongitude = ListResults.currentLocation.getLongitude();
            LatLng userLoc = new LatLng(userSelectedLatitude, userSelectedLongitude);

            // Zoom level 7 is wide enough to show a large area around the stored location.
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLoc, 7));

        }
        catch(SecurityException e){

        }

        // The list is loaded each time the map opens (from MapActivity2 or SecureMessage too), so
        // users who checked in since are shown; the markers are added when it arrives.
        if (MapActivity.listArray == null) {
            // Created empty if no earlier screen has built it, so code reading it finds a list
            // rather than null.
            MapActivity.listArray = new ArrayList<MapActivity.MapsData>();
        }
        // Markers are added only when the request's callback completes, so the adapter and
        // listener below are in place before any marker exists.
        refreshList();

        // custom infoWindows
        googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        // Registered so marker taps reach onMarkerClick below.
        googleMap.setOnMarkerClickListener(this);


    }

    /**
     * Creates one marker per entry in MapActivity.listArray and picks its icon in three layers:
     * status first, then the model when the status is "Available" or unrecognized, then callsign
     * matches that override both. Each marker carries its MapsData as its tag for render.
     */
    private void addMarkers() {

        // Add a marker to the map for each entry of MapActivity.listArray

        for (MapActivity.MapsData analytics : MapActivity.listArray) {
            // Lat and Lon are strings; a non-numeric value throws NumberFormatException and stops
            // the remaining markers from being added.
            double latitude = Double.parseDouble(analytics.Lat);
            double longitude = Double.parseDouble(analytics.Lon);
            String model = analytics.Model;

            // creating a new marker
            LatLng latLng = new LatLng(latitude, longitude);
            // adding marker
            Marker customMarker = googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(analytics.Callsign));

            // A switch on a String throws NullPointerException if StatusReport is null.
            String status = analytics.StatusReport;
            String message = analytics.Message;
            // Example: status "In Transit" gives the transit icon whatever the model; "Available"
            // with model "RFinder-B14" gives b1plus; an unlisted status such as "Off Air" with
            // model "RFinder-P2" falls to default and gives p2.
            switch (status) {
                case "Emergency SOS":
                    customMarker.setIcon(pngToBitmap(R.drawable.emergency, 0));
                    break;
                case "Emergency Services":
                    customMarker.setIcon(pngToBitmap(R.drawable.emergency, 0));
                    break;
                case "Public Service Event":
                    customMarker.setIcon(pngToBitmap(R.drawable.publicservice, 0));
                    break;
                case "Weather Spotting":
                    customMarker.setIcon(pngToBitmap(R.drawable.weatherspotting, 0));
                    break;
                case "Skywarn":
                    customMarker.setIcon(pngToBitmap(R.drawable.weatherspotting, 0));
                    break;
                case "Skywarn-Live":
                    customMarker.setIcon(pngToBitmap(R.drawable.weatherspotting, 0));
                    break;
                case "Available":
                    // Model checks run in order; most are exact, case-sensitive matches, but any
                    // model containing "K1" gets the k1 icon, and anything unmatched gets radio36.
                    if (model.equals("RFinder-B1")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.b1, 0));
                    } else if (model.equals("rfinder-b1")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.b1, 0));
                    } else if (model.contains("K1")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.k1, 0));
                    } else if (model.equals("RFinder-M1")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.m1, 0));
                    } else if (model.equals("RFinder-B1-plus")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.b1plus, 0));
                    } else if (model.equals("RFinder-B14")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.b1plus, 0));
                    } else if (model.equals("RFinder-P10")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.p10, 0));
                    } else if (model.equals("RFinder-P2")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.p2, 0));
                    } else {
                        customMarker.setIcon(pngToBitmap(R.drawable.radio36, 0));
                    }
                    break;
                case "Busy/Away":
                    customMarker.setIcon(pngToBitmap(R.drawable.busy, 0));
                    break;
                case "In Transit":
                    customMarker.setIcon(pngToBitmap(R.drawable.transit, 0));
                    break;
                case "In Transit-Live":
                    customMarker.setIcon(pngToBitmap(R.drawable.live36, 0));
                    break;
                case "In Service EMS":
                    customMarker.setIcon(pngToBitmap(R.drawable.ems, 0));
                    break;
                case "In Service Fire":
                    customMarker.setIcon(pngToBitmap(R.drawable.fire, 0));
                    break;
                case "In Service Police":
                    customMarker.setIcon(pngToBitmap(R.drawable.police, 0));
                    break;
                case "Club Event":
                    customMarker.setIcon(pngToBitmap(R.drawable.clubevent, 0));
                    break;
                default:
                    if (model.equals("RFinder-B1")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.b1, 0));
                    } else if (model.equals("RFinder-B1-plus")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.b1plus, 0));
                    } else if (model.equals("rfinder-b1")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.b1, 0));
                    } else if (model.contains("K1")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.k1, 0));
                    } else if (model.equals("RFinder-M1")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.m1, 0));
                    } else if (model.equals("RFinder-B14")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.b1plus, 0));
                    } else if (model.equals("RFinder-P10")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.p10, 0));
                    } else if (model.equals("RFinder-P2")) {
                        customMarker.setIcon(pngToBitmap(R.drawable.p2, 0));
                    } else {
                        customMarker.setIcon(pngToBitmap(R.drawable.radio36, 0));
                    }
                    break;
            }

            // Check for specific callsigns
            if (analytics.Callsign.contains("X1AAA")) {
                customMarker.setIcon(pngToBitmap(R.drawable.joe, 0));
            }
            if (analytics.Callsign.contains("X1BBB")) {
                customMarker.setIcon(pngToBitmap(R.drawable.bob, 0));
            }
            if (analytics.Callsign.contains("X1CCC")) {
                customMarker.setIcon(pngToBitmap(R.drawable.sam, 0));
            }

            // attach the data for the info window
            customMarker.setTag(analytics);

        }
    }

    /**
     * Decodes the drawable resource and draws it at the top-left corner of a new, initially
     * transparent 80x80 ARGB bitmap; anything beyond 80 pixels is clipped, and a smaller image
     * leaves transparent space at the right and bottom. A new bitmap is decoded and allocated on
     * every call, once per marker.
     */
    private BitmapDescriptor pngToBitmap(int drawable, int size) {
        // draw the drawable resource onto an 80x80 bitmap for the marker icon

        Bitmap bitmap = null;
        bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTextSize(35);
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(BitmapFactory.decodeResource(
                getResources(), drawable), 0, 0, paint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Only shows a long "Coming Soon!" toast; nothing is sent.
     */
    public void MapSendParamsClick(View view) {
        Toast.makeText(getApplicationContext(), "Coming Soon!",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Loads MapActivity's shared list from the server and adds its markers to the map.
     */
    private void refreshList() {
        // Dismissed in both branches of the callback below.
        final ProgressDialog pd = new ProgressDialog(MapActivityDisplay.this);
        pd.setCancelable(false);

        // Use Async task to keep the UI responsive for different server responses
        // Setup the URL
        final String url = "https://analytics.example/analytics_query_json.php";

            // The callback receives the response body as a String; the literal "-1" is handled as
            // a failed connection.
            MapActivity.TaskRunner taskRunner = new MapActivity.TaskRunner();
            taskRunner.executeAsync(
                new MapActivity.LongRunningTask(url), new MapActivity.TaskRunner.Callback<String>() {

                    @Override
                    public void onComplete(String result) {
                        // Decode the JSON into the listArray
                        if (result.equals("-1")) {
                            // The text is centered with an AlignmentSpan and the toast is built
                            // with RFinderApplication's context rather than this activity's.
                            String warnReg = "Could not establish a connection to: \n \n RFinder Network Services";
                            Spannable wordtoSpan = new SpannableString(warnReg);
                            wordtoSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, 64,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                            Toast.makeText(RFinderApplication.getAppContext(), wordtoSpan, Toast.LENGTH_LONG).show();
                            pd.dismiss();
                        } else {
                            // Decoding has to come before addMarkers, which reads
                            // MapActivity.listArray and adds a marker for each entry it then
                            // holds.
                            MapActivity.decodeJsonIntoAnalyticsObjectList(result);
                            addMarkers();
                            pd.dismiss();
                        }
                    }
                });
    }

    /**
     * Returning false keeps the map's default handling, which centers on the marker and opens its
     * info window; returning true would suppress both.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Builds the info window for a tapped marker from the MapsData stored in its tag. Both views
     * are inflated once and refilled on each call; the Maps API draws the returned view as an
     * image at that moment, so one view can serve every marker.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mWindow = getLayoutInflater().inflate(R.layout.map_analytics_display_popup, null);
        private final View mContents = getLayoutInflater().inflate(R.layout.map_analytics_display_popup, null);

        /**
         * A non-null view returned here becomes the entire info window, frame included.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        private void render(Marker marker, View view) {
            String title = marker.getTitle();
            // The tag is null for a marker not created by addMarkers, and the field reads below
            // would then throw NullPointerException.
            MapActivity.MapsData data= (MapActivity.MapsData) marker.getTag();

            TextView titleUi = view.findViewById(R.id.map_analytics_title);

            // The title is the marker's Callsign, colored blue over its whole length.
            if (title != null) {
                // Spannable string allows us to edit the formatting of the text.
                SpannableString titleText = new SpannableString(title);
                // To change the font color
                titleText.setSpan(new ForegroundColorSpan(Color.BLUE), 0, titleText.length(), 0);
                titleUi.setText(titleText);
            } else {
                titleUi.setText("");
            }

            TextView freqUi = (TextView) view.findViewById(R.id.map_analytics_frequency);
            TextView messageUi = (TextView) view.findViewById(R.id.map_analytics_message);
            TextView statusUi = (TextView) view.findViewById(R.id.map_analytics_status);
            TextView talkgroupUi = (TextView) view.findViewById(R.id.map_analytics_talkgroup);
            TextView locationUi = (TextView) view.findViewById(R.id.map_analytics_location);
            TextView mrxTextUi =  (TextView) view.findViewById(R.id.MRXText);

            String freqToDisplay;

            // Example: DMRoIP "1" shows "DMRoIP"; otherwise a Freq of "146.52" is parsed and shown
            // as "146.5200", with the default locale's decimal separator.
            if (data.DMRoIP.equals("1")) {
                freqToDisplay = "DMRoIP";
                freqUi.setText(freqToDisplay);
            } else {
                freqUi.setText(String.format("%.4f", Double.parseDouble(data.Freq)));
            }

            // "0" and "1" are codes mapped to fixed labels; any other value is shown as text.
            if (data.MRXText.equals("0")) {
                mrxTextUi.setText("Not Enabled");
            } else if (data.MRXText.equals("1")) {
                mrxTextUi.setText("Not Available");
            } else {
                mrxTextUi.setText(data.MRXText);
            }

            messageUi.setText(data.Message);
            statusUi.setText(data.StatusReport);

            String talkgroupText = "FM";
            // Only an exact "DMR" mode gets the talkgroup, e.g. Talkgroup "91" gives "DMR | TG:
            // 91"; every other mode is labelled "FM".
            if (data.Mode.equals("DMR")) {
                talkgroupText = "DMR | TG: " + data.Talkgroup;
            }
            talkgroupUi.setText(talkgroupText);

            // Parts are joined with ", "; City "Austin", State "TX" and Country "US" give "Austin,
            // TX, US".
            String locationText = "";
            if (!data.City.isEmpty()) {
                locationText += data.City + ", ";
            }
            if (!data.State.isEmpty()) {
                locationText += data.State + ", ";
            }
            if (!data.State.isEmpty()) {
                locationText += data.Country;
            }
            locationUi.setText(locationText);
        }
    }

}
