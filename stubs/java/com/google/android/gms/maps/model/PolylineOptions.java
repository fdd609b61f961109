package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps (not served): a line through points.
 */
public final class PolylineOptions {

	/**
	 * A public list here; the library's class offers getPoints() instead.
	 */
	public final List<LatLng> points = new ArrayList<LatLng>();
	public float width = 10;
	public int color = 0xFF000000;

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}
}
