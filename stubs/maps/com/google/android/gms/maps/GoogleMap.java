// Stand-in for the Google Maps Android API: keeps the map's markers, circles and camera, and turns
// a tap into a place with Web Mercator around the camera target (256 px tiles).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private static final int TILE_SIZE = 256;
	private static final int MARKER_TOUCH_RADIUS = 24;
	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapClickListener onMapClickListener;

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public void clear() {
		markers.clear();
		circles.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition());
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options.getCenter(), options.getRadius());
		circles.add(circle);
		return circle;
	}

	/** What is on the map now; the real map draws these instead. */
	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Circle> getCircles() {
		return circles;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	// The camera is at the new position at once, its zoom kept within the map's levels; the
	// callback hears of it on the main thread.
	public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.cameraPosition.zoom));
		cameraPosition = new CameraPosition(update.cameraPosition.target, zoom);
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// onCancel is never called here. The real map calls it when another camera
					// move interrupts the animation.
					callback.onFinish();
				}
			});
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	void tap(float x, float y, int width, int height) {
		double worldSize = TILE_SIZE * Math.pow(2, cameraPosition.zoom);
		double[] center = toWorld(cameraPosition.target, worldSize);
		for (Marker marker : markers) {
			double[] p = toWorld(marker.getPosition(), worldSize);
			// With no marker listener set, a tap on a marker falls through to the map click
			// listener, and the marker listener's result is ignored. The real map handles a marker
			// tap itself, and when the listener returns false it centres on the marker and opens
			// its info window.
			if (onMarkerClickListener != null
					&& Math.hypot(p[0] - center[0] - (x - width / 2.0), p[1] - center[1] - (y - height / 2.0)) <= MARKER_TOUCH_RADIUS) {
				onMarkerClickListener.onMarkerClick(marker);
				return;
			}
		}
		if (onMapClickListener != null) {
			double wx = center[0] + x - width / 2.0;
			double wy = center[1] + y - height / 2.0;
			double longitude = wx / worldSize * 360 - 180;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
			onMapClickListener.onMapClick(new LatLng(latitude, longitude));
		}
	}

	private static double[] toWorld(LatLng latLng, double worldSize) {
		double sin = Math.sin(Math.toRadians(latLng.latitude));
		double x = (latLng.longitude + 180) / 360 * worldSize;
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
		return new double[] { x, y };
	}
}
