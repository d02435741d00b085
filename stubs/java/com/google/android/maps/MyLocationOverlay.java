/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps, maps.jar), which is not served
 * and no longer runs: only the members the app calls. Shows the device's position (its last
 * known fix, as a blue dot) and a compass mark while enabled.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
    private final Context context;
    private boolean myLocationEnabled;
    private boolean compassEnabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
    }

    public boolean enableMyLocation() {
        // Registers for no updates and always answers true; the real overlay listens to the
        // providers and answers false when none is enabled.
        myLocationEnabled = true;
        return true;
    }

    public void disableMyLocation() {
        myLocationEnabled = false;
    }

    public boolean enableCompass() {
        // Always true here, even with no compass sensor, where the real overlay gives false.
        compassEnabled = true;
        return true;
    }

    public void disableCompass() {
        compassEnabled = false;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    /** The newest last known fix of the enabled providers, or null (none, or no permission). */
    public GeoPoint getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best == null ? null : new GeoPoint((int) Math.round(best.getLatitude() * 1E6), (int) Math.round(best.getLongitude() * 1E6));
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = mapView.getResources().getDisplayMetrics().density;
        GeoPoint me = getMyLocation();
        if (me != null) {
            Point p = mapView.getProjection().toPixels(me, null);
            paint.setColor(Color.BLUE);
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }
        if (compassEnabled) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(16 * density);
            canvas.drawText("N", 8 * density, 20 * density, paint);
        }
    }
}
