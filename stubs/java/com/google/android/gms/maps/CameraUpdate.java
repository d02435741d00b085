/*
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps): a camera move, a new
 * target and/or a new zoom level (null or NaN: unchanged).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
