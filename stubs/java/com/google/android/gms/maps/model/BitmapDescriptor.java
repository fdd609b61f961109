package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps (not served): a marker's look, here only its colour's hue.
 */
public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
