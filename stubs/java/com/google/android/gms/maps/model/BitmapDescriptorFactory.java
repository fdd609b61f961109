package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps (not served): plain marker looks.
 */
public final class BitmapDescriptorFactory {

	public static final float HUE_AZURE = 210.0f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
