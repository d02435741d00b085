/*
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps, play-services-maps), which
 * can't be had here: only the members the app calls. Callback of MapView.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
