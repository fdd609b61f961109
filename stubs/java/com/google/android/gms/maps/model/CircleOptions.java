package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps (not served): what a new circle is made of.
 */
public final class CircleOptions {

	public LatLng center;
	public double radius;
	public float strokeWidth = 10;
	public int strokeColor = 0xFF000000;
	public int fillColor = 0;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	/** In meters. */
	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}

	public CircleOptions strokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		return this;
	}

	public CircleOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}
}
