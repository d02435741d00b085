/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps, maps.jar), which is not served
 * and no longer runs: only the members the app calls. The activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
