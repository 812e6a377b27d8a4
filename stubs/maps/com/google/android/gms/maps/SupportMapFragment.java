// Stand-in for the Google Maps Android API (Google Play services), which these machines lack.
// Its view is a plain placeholder of one colour; a tap on it picks the place under the finger.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(0xffa8d5e5);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					map.tap(event.getX(), event.getY(), v.getWidth(), v.getHeight());
				}
				return true;
			}
		});
		return view;
	}

	/**
	 * Always ready here, before the view exists. The real getMap could return null until Google
	 * Play services had the map ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
