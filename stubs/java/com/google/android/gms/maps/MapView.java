/*
 * Stand-in for Google Maps Android API v2's MapView (com.google.android.gms.maps), which can't be
 * had here: a plain View holding one GoogleMap. It hands the map to getMapAsync on the main
 * thread, keeps the camera across onSaveInstanceState/onCreate, and draws the map plainly: a
 * background, each marker's image at its position (bottom centre) with its title below, and the
 * open info window. A tap on a marker goes to the map (GoogleMap.tap).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View infoWindow;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        map = new GoogleMap(this);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    /** The map at once (older Maps API; the app's v2 screens use getMapAsync). */
    public final GoogleMap getMap() {
        return map;
    }

    /**
     * The stub posts to the main looper from any calling thread. The real getMapAsync must itself
     * be called on the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("camera_zoom")) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedInstanceState.getDouble("camera_lat"),
                    savedInstanceState.getDouble("camera_lng")), savedInstanceState.getFloat("camera_zoom")));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("camera_lat", map.getCameraPosition().target.latitude);
        outState.putDouble("camera_lng", map.getCameraPosition().target.longitude);
        outState.putFloat("camera_zoom", map.getCameraPosition().zoom);
    }

    // Nothing to start or free: the map is drawn from what it holds.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    void showInfoWindow(View window) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = window;
        if (window != null) {
            if (window.getParent() != null) {
                ((FrameLayout) window.getParent()).removeView(window);
            }
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
    }

    /** Where a marker's image lies when its position is at p. */
    Rect markerBounds(Marker marker, Point p) {
        Bitmap image = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources());
        int w = image != null ? image.getWidth() : (int) (16 * getResources().getDisplayMetrics().density);
        int h = image != null ? image.getHeight() : w;
        return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xD8));
        Projection projection = map.getProjection();
        for (Marker marker : map.getMarkers()) {
            Point p = projection.toScreenLocation(marker.getPosition());
            Rect bounds = markerBounds(marker, p);
            Bitmap image = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources());
            if (image != null) {
                canvas.drawBitmap(image, null, bounds, null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, paint);
            }
            if (marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(marker.getTitle(), p.x, p.y + paint.getTextSize(), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifted finger counts, and always as a tap. Unlike the real map there is no
        // panning, pinch or double-tap zoom, so the camera moves only by code or by marker taps.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
