package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for Google Maps' map fragment (not served): an androidx Fragment whose view is the map.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	/** The map, or null while the fragment is not attached. */
	public GoogleMap getMap() {
		if (map == null && getContext() != null)
			map = new GoogleMap(getContext());
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getMap().view;
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		return view;
	}
}
