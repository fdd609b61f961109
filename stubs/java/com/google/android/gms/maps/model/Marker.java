package com.google.android.gms.maps.model;

import android.graphics.Color;

/**
 * Stand-in for Google Maps (not served): a marker on the map. Showing its info window goes to the
 * map, which asks the map's InfoWindowAdapter for the view.
 */
public final class Marker {

	/** Shows and hides a marker's info window; the map that holds the marker. */
	public interface InfoWindowHost {
		void showInfoWindow(Marker marker);

		void hideInfoWindow();
	}

	private final InfoWindowHost host;
	private final LatLng position;
	private String title;
	private String snippet;
	public final int color;

	public Marker(InfoWindowHost host, MarkerOptions options) {
		this.host = host;
		position = options.position;
		title = options.title;
		// A null icon throws here; Google Maps shows its default marker instead.
		color = Color.HSVToColor(new float[] {options.icon.hue, 1, 1});
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		host.hideInfoWindow();
	}
}
