/*
 * Shows one repeater on a Google Maps view centred on the location the caller passed in. onCreate
 * reads the intent extras and closes the screen with a toast when the search location or either
 * repeater coordinate is missing. Otherwise it builds one itemized overlay that holds the repeater
 * marker. When ListResults.tracking is set, the device's live-position overlay is added, and
 * onResume and onPause switch its location and compass updates on and off. Otherwise a fixed
 * marker shows the search point. Callsign, frequency, offset and PL tone are optional and default
 * to empty text in the marker label.
 */
package com.tallara.android.rfinder;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class SingleRepeaterMap extends MapActivity {

	private MapView mapView;
	private MapController mapController;
	private MyLocationOverlay myLocationOverlay;
	/**
	 * Holds the search-location marker; it is created only when ListResults.tracking is false.
	 */
	private MyItemizedOverlay overrideOverlay;
	private MyItemizedOverlay itemizedOverlay;
	private List<Overlay> mapOverlays;
	/**
	 * Used both as the map centre and, when not tracking, as the position of the search marker.
	 */
	private Location currentLocation; 
	/**
	 * Repeater coordinates arrive as decimal-degree strings and are parsed near the end of
	 * onCreate.
	 */
	private String rLatitude;
	private String rLongitude;
	private Drawable drawable;
	private Drawable searchDrawable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String callsign = "";
		String frequency = "";
		String offset = "";
		String ctsstone = "";
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_dialog);
		
		Bundle extras = getIntent().getExtras();
		// Lets make sure onCreate was called correctly and that the extras bundle contains our data
		if(extras.get("Location") != null){
			currentLocation=(Location)extras.get("Location");
			if(extras.get("RLatitude") != null){
				rLatitude = (String)extras.get("RLatitude");
				if(extras.get("RLongitude") != null){
					rLongitude = (String)extras.get("RLongitude");
					if(extras.get("Callsign") != null){
						callsign=(String)extras.get("Callsign");
					}
					if(extras.get("Frequency") != null){
						frequency = (String)extras.get("Frequency");
					}
					if(extras.get("Offset") != null){
						offset = (String)extras.get("Offset");
					}
					if(extras.get("PL") != null){
						ctsstone = (String)extras.get("PL");
					}
				}
				else {
					String errorMessage = getString(R.string.error_no_location);
					Toast.makeText(getApplicationContext(),errorMessage,Toast.LENGTH_LONG).show();
					// finish() does not stop onCreate from running on, so the return is needed to
					// skip the map setup, which would otherwise use the null fields.
					this.finish();
					return;
				}
				
			}
			else {
				String errorMessage = getString(R.string.error_no_location);
				Toast.makeText(getApplicationContext(),errorMessage,Toast.LENGTH_LONG).show();
				this.finish();
				return;
			}
		}
		else {
			String errorMessage = getString(R.string.error_no_location);
			Toast.makeText(getApplicationContext(),errorMessage,Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		mapView = (MapView) this.findViewById(R.id.mapview); 
		mapController = mapView.getController();
		mapOverlays = mapView.getOverlays();
		myLocationOverlay = new MyLocationOverlay(this, mapView); 
		double startLat = currentLocation.getLatitude();
		double startLng = currentLocation.getLongitude();
		// GeoPoint takes integer microdegrees: a latitude of 40.5 becomes 40500000, and the int
		// cast truncates any finer fraction toward zero.
		GeoPoint point = new GeoPoint((int)( startLat *1E6), (int)( startLng *1E6));
		// The view is centred on the passed location, not on the repeater.
		mapController.setCenter(point);
		mapController.setZoom(12);
		mapView.setBuiltInZoomControls(true);
		
		drawable = this.getResources().getDrawable(R.drawable.icon);
		itemizedOverlay = new MyItemizedOverlay(drawable, this.getApplicationContext());
		
		// create geopoints for repeater and search location
		double repeaterlat = Double.valueOf(rLatitude).doubleValue();
	    // Double.valueOf throws NumberFormatException for non-numeric text; the coordinates are
	    // then scaled to microdegrees the same way as the centre point.
	    double repeaterlng = Double.valueOf(rLongitude).doubleValue();
		// With callsign "CALL", frequency "146.940", offset "-0.600" and PL "100.0", the snippet
		// becomes "CALL\n146.940(-0.600)\nPL: 100.0"; empty extras leave gaps in the same layout.
		String lblrepeater = callsign +  "\n" + frequency + "(" + offset + ")\nPL: " + ctsstone;
	    GeoPoint rcoords = new GeoPoint((int)(repeaterlat *1E6), (int)(repeaterlng *1E6));
	    OverlayItem repeater = new OverlayItem(rcoords, callsign, lblrepeater);
	    itemizedOverlay.addOverlay(repeater);
	    mapOverlays.add(itemizedOverlay);
	   	    
	    // The tracking flag is read from ListResults; only one of the live-location overlay and
	    // the search marker is ever added.
	    if(ListResults.tracking){
	    	mapOverlays.add(myLocationOverlay);
	    }
	    else {
	    	searchDrawable = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
	    	overrideOverlay = new MyItemizedOverlay(searchDrawable, this.getApplicationContext());
    	    OverlayItem search = new OverlayItem(point, this.getString(R.string.search), this.getString(R.string.searchlocation));
    	    overrideOverlay.addOverlay(search);
    	    mapOverlays.add(overrideOverlay);  
	    }
	  
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(ListResults.tracking){
			// Updates start only when tracking, because only then is the overlay on the map.
			myLocationOverlay.enableMyLocation();
			myLocationOverlay.enableCompass();
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The null check covers an onCreate that returned early before the overlay was created.
		if (myLocationOverlay != null){
			myLocationOverlay.disableMyLocation();
			myLocationOverlay.disableCompass();
		}
		
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

};
