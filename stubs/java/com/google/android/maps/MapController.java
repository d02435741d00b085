/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps, maps.jar), which is not served
 * and no longer runs: only the members the app calls. Moves a MapView's camera.
 */
package com.google.android.maps;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLng(
                new LatLng(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6)));
    }

    /** Zoom levels 1 to 21, as the v2 map's. */
    public int setZoom(int zoomLevel) {
        int zoom = Math.max(1, Math.min(21, zoomLevel));
        mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(zoom));
        return zoom;
    }
}
