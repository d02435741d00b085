/*
 * Shows the repeaters in ListResults.listArray as markers on a Google map hosted in a MapView.
 * onCreate inflates the layout, passes any saved map state to the MapView and then waits for
 * onMapReady. Each activity lifecycle call is forwarded to the MapView, and onSaveInstanceState
 * stores the MapView's state in a nested bundle under MAP_VIEW_BUNDLE_KEY. onMapReady turns on the
 * location layer and controls, adds one marker per list entry and, when a location is known,
 * centres on ListResults.currentLocation at zoom 12.
 */
package com.tallara.android.rfinder;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/* This class displays the repeaters listed in the ListView as an overlay on
    Google maps. */

public class RepeaterMap extends AppCompatActivity implements OnMapReadyCallback {


    private GoogleMap gmap;

    /**
     * Key of the nested bundle that keeps the MapView's own state apart from the activity's.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_dialog);

        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            // Null on first launch, in which case the MapView starts with no saved state.
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        //get the map framework initialized
        mapView =  findViewById(R.id.mapview);
        mapView.onCreate(mapViewBundle);

        // onMapReady is called back once the map is ready; gmap stays unset until then.
        mapView.getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses the nested bundle if present, otherwise creates and attaches it before the
        // MapView writes into it.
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
        // In onPause and onDestroy the MapView is notified before the superclass, the reverse of
        // the start-up methods.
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

    public void onMapReady(GoogleMap googleMap) {

        this.gmap = googleMap;
        try {
            // Throws SecurityException when location permission has not been granted.
            googleMap.setMyLocationEnabled(true);
        }

        catch (SecurityException e) {
            // Location permission missing; the map is shown without the location layer

        }

        UiSettings uiSettings = gmap.getUiSettings();

        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setMapToolbarEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(true);

        // Markers reflect the list as it is at this moment; later changes to listArray are not
        // shown.
        for (int count = 0; count < ListResults.listArray.size(); count++) {

            String mTrustee = ListResults.listArray.get(count).TRUSTEE;
            String mRepeaterType = ListResults.listArray.get(count).REPEATERTYPE;
            String mLatitude = Double.toString(ListResults.listArray.get(count).LATITUDE);
            String mLongitude = Double.toString(ListResults.listArray.get(count).LONGITUDE);
            // Example: type "FM", OUTFREQUENCY 146.94, OFFSETSIGN "-" and PL 100 give the snippet
            // "FM 146.9400- PL: 100.0".
            String mOutFreq = String.format("%.4f", ListResults.listArray.get(count).OUTFREQUENCY);
            String mOffset = ListResults.listArray.get(count).OFFSETSIGN;
            String mPL = String.format("%.1f", ListResults.listArray.get(count).PL);

            // The coordinates are turned into strings and parsed back; Double.toString output
            // parses to the same value.
            Double iLatitude = new Double(mLatitude);
            Double iLongitude = new Double(mLongitude);
            String mSnippet = mRepeaterType + " " + mOutFreq + mOffset + " PL: " + mPL;

            MarkerOptions markerOptionsX = new MarkerOptions();
            markerOptionsX.position(new LatLng(iLatitude, iLongitude)).title(mTrustee).
                    snippet(mSnippet).
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.icon)).draggable(false);

            gmap.addMarker(markerOptionsX);

        }

        if (ListResults.currentLocation != null) {

            double myLatitude = ListResults.currentLocation.getLatitude();
            double myLongitude = ListResults.currentLocation.getLongitude();

            LatLng myPosition = new LatLng(myLatitude, myLongitude);

            gmap.moveCamera(CameraUpdateFactory.newLatLng(myPosition));
            // moveCamera centres first, then the zoom to level 12 animates from there. With no
            // location the camera keeps its default position.
            gmap.animateCamera(CameraUpdateFactory.zoomTo(12));
        }

    }

    // Class methods to perform the map overlay

    private class BuildOverlayTask extends AsyncTask<Object, Integer, Long> {

        ProgressDialog progressDialog;
        long RETURN_OK = 1;

        public BuildOverlayTask() {



        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(Object... params) {

            for (int count = 0; count < ListResults.listArray.size(); count++) {

                String mTrustee = ListResults.listArray.get(count).TRUSTEE;
                String mRepeaterType = ListResults.listArray.get(count).REPEATERTYPE;
                String mLatitude = Double.toString(ListResults.listArray.get(count).LATITUDE);
                String mLongitude = Double.toString(ListResults.listArray.get(count).LONGITUDE);
                String mOutFreq = String.format("%.4f", ListResults.listArray.get(count).OUTFREQUENCY);
                String mOffset = ListResults.listArray.get(count).OFFSETSIGN;
                String mPL = String.format("%.1f", ListResults.listArray.get(count).PL);

                Double iLatitude = new Double(mLatitude).doubleValue();
                Double iLongitude = new Double(mLongitude).doubleValue();

                // Puts the type, trustee, frequency with the offset sign in parentheses, and PL on
                // separate lines of the marker title; the icon is rotated by 20 degrees.
                String mSnippet = mRepeaterType + "\n" + mTrustee + "\n" + mOutFreq + "(" + mOffset +
                        ")\n" + "PL: " + mPL;

                MarkerOptions markerOptionsX = new MarkerOptions();
                markerOptionsX.position(new LatLng(iLatitude,iLongitude)).title(mSnippet).
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.icon)).rotation(20f).draggable(false);

                gmap.addMarker(markerOptionsX);
            }

            return RETURN_OK;

        }

        @Override
        protected void onPostExecute(Long result) {

            /* This executes at the end of the task, can free up an
            * progress dialog progress marks that we might have */

        }
    }

}
