package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Stand-in for Google Maps' SupportMapFragment (not served): its view is a plain list of what its
 * GoogleMap holds, on a map-green background.
 */
public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(inflater.getContext());
		scroll.setBackgroundColor(0xffdcedc8);
		LinearLayout rows = new LinearLayout(inflater.getContext());
		rows.setOrientation(LinearLayout.VERTICAL);
		// Rows start below the overlaid action bar.
		rows.setPadding(0, (int) (56 * inflater.getContext().getResources().getDisplayMetrics().density), 0, 0);
		scroll.addView(rows);
		map.attach(rows);
		return scroll;
	}

	public GoogleMap getMap() {
		return map;
	}
}
