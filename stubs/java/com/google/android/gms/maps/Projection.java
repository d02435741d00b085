/*
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps): converts between a
 * position and the pixel it takes on the map view (Web Mercator, 256 px tiles scaled by density,
 * the camera target at the view's centre).
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = 256 * density * Math.pow(2, camera.zoom);
    }

    /**
     * Only target and zoom enter the formula. The real projection also accounts for the camera's
     * bearing and tilt.
     */
    public Point toScreenLocation(LatLng location) {
        double x = width / 2.0 + (location.longitude - camera.target.longitude) / 360 * worldSize;
        double y = height / 2.0 - (mercator(location.latitude) - mercator(camera.target.latitude)) / (2 * Math.PI) * worldSize;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double longitude = camera.target.longitude + (point.x - width / 2.0) / worldSize * 360;
        double m = mercator(camera.target.latitude) - (point.y - height / 2.0) / worldSize * 2 * Math.PI;
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(m)) - Math.PI / 2), longitude);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
