/*
 * Places the marker squares and the info window in onLayout, and paints the circles and lines in
 * onDraw, all through x() and y().
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Stand-in for Google Maps (not served): the map's view. A flat map, light for the street view
 * and dark green for the satellite one, around the camera's target; circles and lines drawn where
 * they lie; each marker a small square in its colour that can be tapped; the info window above
 * its marker.
 */
class MapCanvas extends FrameLayout implements Marker.InfoWindowHost {

	private static final int MARKER_SIZE = 24;
	private static final double METERS_PER_DEGREE = 111320;

	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private View infoWindow;
	private Marker infoMarker;

	MapCanvas(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		setWillNotDraw(false);
	}

	/** Pixels per degree: the world is 256 pixels wide at zoom 0. */
	private double scale() {
		return 256 * Math.pow(2, map.zoom) / 360;
	}

	private int x(LatLng point) {
		return (int) (getWidth() / 2 + (point.longitude - map.target.longitude) * scale());
	}

	/**
	 * Latitude maps linearly here, unlike Google Maps' Mercator projection, so points far from the
	 * equator sit off their real places.
	 */
	private int y(LatLng point) {
		return (int) (getHeight() / 2 - (point.latitude - map.target.latitude) * scale());
	}

	void addMarker(final Marker marker) {
		View square = new View(getContext());
		square.setBackgroundColor(marker.color);
		square.setContentDescription("marker");
		square.setTag(marker);
		square.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The listener's result is ignored; in Google Maps, false also shows the info
				// window and centres the camera.
				if (map.onMarkerClickListener != null)
					map.onMarkerClickListener.onMarkerClick(marker);
			}
		});
		addView(square, new LayoutParams(MARKER_SIZE, MARKER_SIZE));
	}

	public void showInfoWindow(Marker marker) {
		hideInfoWindow();
		// Only getInfoWindow is asked; Google Maps would fall back to getInfoContents and then to
		// a default window.
		View window = map.infoWindowAdapter == null ? null : map.infoWindowAdapter.getInfoWindow(marker);
		if (window == null)
			return;
		if (window.getParent() != null)
			((ViewGroup) window.getParent()).removeView(window);
		infoWindow = window;
		infoMarker = marker;
		addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void hideInfoWindow() {
		if (infoWindow != null)
			removeView(infoWindow);
		infoWindow = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getTag() instanceof Marker) {
				LatLng position = ((Marker) child.getTag()).getPosition();
				child.layout(x(position) - MARKER_SIZE / 2, y(position) - MARKER_SIZE / 2,
						x(position) + MARKER_SIZE / 2, y(position) + MARKER_SIZE / 2);
			}
		}
		if (infoWindow != null) {
			int width = infoWindow.getMeasuredWidth();
			int height = infoWindow.getMeasuredHeight();
			int windowLeft = Math.max(0, Math.min(x(infoMarker.getPosition()) - width / 2, getWidth() - width));
			int windowTop = Math.max(0, y(infoMarker.getPosition()) - MARKER_SIZE - height);
			infoWindow.layout(windowLeft, windowTop, windowLeft + width, windowTop + height);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_HYBRID ? 0xFF2E4D32 : 0xFFEDEAE2);
		for (Circle circle : map.circles) {
			float radius = (float) (circle.getRadius() / METERS_PER_DEGREE * scale());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(circle.options.fillColor);
			canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), radius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(circle.options.strokeWidth);
			paint.setColor(circle.options.strokeColor);
			canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), radius, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		for (PolylineOptions line : map.polylines) {
			paint.setColor(line.color);
			paint.setStrokeWidth(line.width);
			for (int i = 1; i < line.points.size(); i++) {
				LatLng from = line.points.get(i - 1);
				LatLng to = line.points.get(i);
				canvas.drawLine(x(from), y(from), x(to), y(to), paint);
			}
		}
	}
}
