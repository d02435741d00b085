/*
 * Tapped markers report their snippet text in a long toast, and the tap is reported as handled.
 * Items live in a list that the base class reads back through size and createItem. Each addition
 * calls populate, so the base class rebuilds its item set from that list.
 */
package com.tallara.android.rfinder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

// Markers on the single repeater map: the repeater, or the search location. A tap on one shows its label.

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;

	public MyItemizedOverlay(Drawable defaultMarker, Context context) {
		// boundCenterBottom sets the marker's bounds so that the bottom centre of the image sits
		// on each item's point.
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// Without populate after each add, the base class would not see the new item.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		Toast.makeText(mContext, mOverlays.get(index).getSnippet(), Toast.LENGTH_LONG).show();
		return true;
	}
}
