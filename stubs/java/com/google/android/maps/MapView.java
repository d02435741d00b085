/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps, maps.jar), which is not served
 * and no longer runs: only the members the app calls. The v1 map view. It extends the v2
 * stand-in's MapView (com.google.android.gms.maps.MapView), so one layout serves both; its camera
 * is that map's camera, and it draws its overlays over it and hands them taps, top one first; a
 * tap that no overlay takes goes on to that map (its markers, as on a real map).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.List;

public class MapView extends com.google.android.gms.maps.MapView {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private boolean builtInZoomControls;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setBuiltInZoomControls(boolean on) {
        // Only stored; the real MapView then shows zoom buttons.
        builtInZoomControls = on;
    }

    public boolean isBuiltInZoomControls() {
        return builtInZoomControls;
    }

    public Projection getProjection() {
        final com.google.android.gms.maps.Projection projection = getMap().getProjection();
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point p = projection.toScreenLocation(new LatLng(in.getLatitudeE6() / 1E6, in.getLongitudeE6() / 1E6));
                if (out == null) {
                    return p;
                }
                out.set(p.x, p.y);
                return out;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                LatLng latLng = projection.fromScreenLocation(new Point(x, y));
                return new GeoPoint((int) Math.round(latLng.latitude * 1E6), (int) Math.round(latLng.longitude * 1E6));
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : overlays) {
            // One pass with shadow false; the real MapView first makes a shadow pass.
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any lift counts as a tap, even after a drag, unlike the real MapView.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(p, this)) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
