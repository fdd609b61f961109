package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps (not served; no map tiles): keeps the markers, circles, lines, map
 * type and camera that the app sets, and draws them plainly in its fragment's view (MapCanvas).
 * A tap on a marker goes to the marker click listener.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	final MapCanvas view;
	final List<Circle> circles = new ArrayList<Circle>();
	final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	int mapType = MAP_TYPE_NORMAL;
	LatLng target = new LatLng(0, 0);
	float zoom = 2;
	OnMarkerClickListener onMarkerClickListener;
	InfoWindowAdapter infoWindowAdapter;

	GoogleMap(Context context) {
		view = new MapCanvas(context, this);
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		view.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(view, options);
		view.addMarker(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		view.invalidate();
		return circle;
	}

	/**
	 * Returns nothing here, where Google Maps returns the new Polyline.
	 */
	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
		view.invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		update.apply(this);
		view.requestLayout();
		view.invalidate();
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps at once with no animation, unlike Google Maps.
		moveCamera(update);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** The callback runs once the map's view is laid out. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		view.post(new Runnable() {
			public void run() {
				callback.onMapLoaded();
			}
		});
	}
}
