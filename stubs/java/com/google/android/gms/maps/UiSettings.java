/*
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the map's control
 * settings, kept as they are given.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButton = true;
    private boolean mapToolbar = true;
    private boolean compass = true;
    private boolean zoomControls;

    UiSettings() {
    }

    /**
     * These settings are only stored. The stub's MapView draws no buttons or compass, unlike the
     * real map, which shows or hides them.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbar;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }
}
