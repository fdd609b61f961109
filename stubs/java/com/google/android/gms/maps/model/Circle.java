package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps (not served): a circle on the map.
 */
public final class Circle {

	public final CircleOptions options;

	public Circle(CircleOptions options) {
		this.options = options;
	}

	public LatLng getCenter() {
		return options.center;
	}

	public double getRadius() {
		return options.radius;
	}
}
