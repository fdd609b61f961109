package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps (not served): a camera move, to a point and zoom or around a box.
 */
public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	void apply(GoogleMap map) {
		if (bounds == null) {
			map.target = target;
			map.zoom = zoom;
			return;
		}
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		map.target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
		// the largest zoom at which the box fits the view, 256 pixels being 360 degrees at zoom 0
		double width = Math.max(map.view.getWidth() - 2 * padding, 64);
		double height = Math.max(map.view.getHeight() - 2 * padding, 64);
		double pixelsPerDegree = Math.min(width / Math.max(ne.longitude - sw.longitude, 1e-4),
				height / Math.max(ne.latitude - sw.latitude, 1e-4));
		map.zoom = (float) Math.min(19, Math.log(pixelsPerDegree * 360 / 256) / Math.log(2));
	}
}
