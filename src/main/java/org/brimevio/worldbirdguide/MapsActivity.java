/*
 * Shows the map screen where the user picks a place whose birds are listed. onCreate prepares the
 * image loader, clears its caches at most every 30 days and sets up map clicks. onResume restores
 * the last title, then either fills the side result fragment (when layout_mode contains
 * "landscape") or redraws the marker once the map is laid out, and refreshes the place name. A tap
 * goes through mapClicked to BirdService, which writes radius and coordinates into Global and
 * calls drawMarker back to show the searched area.
 */
package org.brimevio.worldbirdguide;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

import org.brimevio.worldbirdguide.data.Global;

public class MapsActivity extends FragmentActivity {

	/**
	 * Null until setUpMapIfNeeded gets it from the map fragment; drawMarker and mapClicked assume
	 * it is set.
	 */
	private GoogleMap mMap;
	private Marker mMarker;
	private Circle mCircle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

		Global.initUIL(getApplicationContext());
		
		clearCacheIfNecessary();
		setUpMapIfNeeded();
	}

	/**
	 * Keeps a timestamp under "cache_last_cleared". A value of 0 means none was stored yet, so
	 * only the timestamp is written. The disc and memory caches are cleared when the stamp is over
	 * 30 days old or later than now, and the stamp is then reset to now.
	 */
	private void clearCacheIfNecessary() {
		final String key = "cache_last_cleared";

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);

		long cacheLastCleared = sharedPref.getLong(key, 0);
		boolean cacheCleared = false;

		long currentTime = new Date().getTime();
		
		if (cacheLastCleared == 0) {
			// this can happen if its the very first run and key doesnt exist,
			// update the key to the currentTime
			cacheCleared = true;
		} else if (cacheLastCleared > currentTime || currentTime - cacheLastCleared > 30 * AlarmManager.INTERVAL_DAY) {
			// cache was last cleared more than 30 days ago (or the clock went back)
			ImageLoader.getInstance().clearDiscCache();
			ImageLoader.getInstance().clearMemoryCache();
			
			cacheCleared = true;
		}
		
		if (cacheCleared) {
			// store the current time
			SharedPreferences.Editor editor = sharedPref.edit();
			
			editor.putLong(key, currentTime);
			editor.commit();
		}
	}

	// retrieve gps coordinates {latitude, longitude}
	// will return {-1, -1} if no providers were able to return location
	private float[] getGPS() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are asked, and only for their cached last location; no new
		// location request is made.
		List<String> providers = lm.getProviders(true);
		Location l = null;

		// try to get latest location starting from the highest priority
		// provider
		// we iterate backwards as network location providers are at the end of
		// the list
		for (int i = providers.size() - 1; i >= 0; i--) {
			l = lm.getLastKnownLocation(providers.get(i));
			if (l != null)
				break;
		}

		// {-1, -1} means no provider had a location; getDefaultPosition tests the latitude for -1.
		float[] gps = new float[] { -1, -1 };
		if (l != null) {
			gps[0] = (float) l.getLatitude();
			gps[1] = (float) l.getLongitude();
		}
		return gps;
	}

	/**
	 * Turns a wanted ground width into a zoom level. At zoom z the world is 256 * 2^z units wide,
	 * and cos(latitude) shortens ground distance away from the equator, so z = log2(equator *
	 * mapWidth * cos(lat) / (meters * 256)). For 50000 m, width 400 and latitude 0 this is
	 * log2(1252.3), about 10.29.
	 */
	public static double getZoomForMetersWide(double desiredMeters,
			double mapWidth, double latitude) {
		final int TILE_SIZE = 256;
		final double EQUATOR_LENGTH = 40075016; // meters around the equator
		double latitudinalAdjustment = Math.cos(Math.PI * latitude / 180.0);
		double arg = EQUATOR_LENGTH * mapWidth * latitudinalAdjustment
				/ (desiredMeters * TILE_SIZE);
		return (Math.log(arg) / Math.log(2));

	}

	public LatLng getDefaultPosition() {
		float[] gps = getGPS();

		float latitude = -41.295334f; // default latitude in case no gps
										// available (Wellington NZ)
		float longitude = 174.783830f;

		// Keeps the fixed coordinates when getGPS found no location.
		if (gps[0] != -1) {
			latitude = gps[0];
			longitude = gps[1];
		}

		return new LatLng(latitude, longitude);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();

		final String layoutMode = this.getResources().getString(
				R.string.layout_mode);

		final LatLng pos = getDefaultPosition();

		if (Global.getLastLocationReceived(this) != null) {
			this.getActionBar().setTitle(Global.getLastLocationReceived(this));
		}

		if (layoutMode.contains("landscape")) {
			// Landscape/HD mode shows results alongside the map
			ResultFragment resultFragment = ((ResultFragment) getFragmentManager()
					.findFragmentById(R.id.fragmentResult));

			// Fetches only when the side list is empty, so returning to the activity keeps the
			// results already shown.
			if (resultFragment.getResultCount() == 0) {
				resultFragment.showLoading();

				// A radius of -1 means no search has succeeded yet, so the device position is
				// used; otherwise the last searched point is loaded again.
				if (Global.getLastReceivedRadius(this) == -1) {
					BirdService.getBirds(this, resultFragment, (float) pos.latitude,
							(float) pos.longitude, getActionBar().getTitle()
									.toString());
				} else {
					BirdService.getBirds(this, resultFragment, Global.getLastReceivedLatitude(this),
							Global.getLastReceivedLongitude(this), getActionBar().getTitle()
							.toString());
				}
			}
		} else {
			final View vMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getView();

			// The marker is drawn after the first layout pass because drawMarker reads the map
			// view's width to pick a zoom; the listener removes itself so it runs only once.
			vMap.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						public void onGlobalLayout() {
							drawMarker();

							vMap.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
		}

		// update location name
		if (Global.getLastReceivedLatitude(this) == -1) {
			// A stored latitude of -1 means no search result yet, so the title is looked up for
			// the device position.
			BirdService.getLocationName(this, this, (float) pos.latitude, (float) pos.longitude);
		} else {
			// update location name to the last lat/lng received. not necessarily
			// the current position.
			BirdService.getLocationName(this, this, Global.getLastReceivedLatitude(this),
					Global.getLastReceivedLongitude(this));
		}
	}

	/**
	 * getMap may return null while the map is unavailable. The null check on mMap also stops
	 * setUpMap from registering its listeners a second time when onResume follows onCreate.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Redraws from the values in Global. It clears all overlays, then either marks the default
	 * position at the current zoom, or draws a red circle of the received radius (kilometres times
	 * 1000) with a centre marker and zooms so the map width spans that radius.
	 */
	public void drawMarker() {
		mMap.clear();

		if (Global.getLastReceivedRadius(this) == -1) {	
			final LatLng position = getDefaultPosition();
			
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(position)
					.zoom(mMap.getCameraPosition().zoom).build();

			MarkerOptions markerOptions = new MarkerOptions().position(position);
			mMarker = mMap.addMarker(markerOptions);
			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		} else {
			final double radiusInMeters = Global.getLastReceivedRadius(this) * 1000.0;
			final int strokeColor = Color.RED;
			final int shadeColor = 0x44ff0000; // translucent red fill
			
			final LatLng position = new LatLng(Global.getLastReceivedLatitude(this), Global.getLastReceivedLongitude(this));
			
			CircleOptions circleOptions = new CircleOptions().center(position)
					.radius(radiusInMeters).fillColor(shadeColor)
					.strokeColor(strokeColor).strokeWidth(4);
			mCircle = mMap.addCircle(circleOptions);
			mCircle.setVisible(true);

			MarkerOptions markerOptions = new MarkerOptions().position(position);
			mMarker = mMap.addMarker(markerOptions);

			// Dividing pixels by scaledDensity gives a density-scaled width, the unit of the
			// 256-wide tiles that the zoom formula assumes.
			double mapWidthInPixels = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getView().getWidth()
					/ getResources().getDisplayMetrics().scaledDensity;

			double zoomLevel = getZoomForMetersWide(radiusInMeters,
					mapWidthInPixels, Global.getLastReceivedLatitude(this));

			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(Global.getLastReceivedLatitude(this), Global.getLastReceivedLongitude(this))).zoom((float) zoomLevel)
					.build();

			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * Wraps a longitude into -180..180 by whole turns: 190 becomes -170 and -200 becomes 160.
	 */
	private float normalizeLongitude(float longitude) {
		while (longitude > 180) {
			longitude -= 360;
		}

		while (longitude < -180) {
			longitude += 360;
		}

		return longitude;
	}

	/**
	 * Marks the tapped point and animates to a view about 50 km wide. In portrait layout the
	 * result screen opens only when the animation finishes, and onCancel does nothing, so an
	 * interrupted animation opens nothing. In other layouts, birds and the place name are fetched
	 * at once into the side fragment.
	 */
	private void mapClicked(final LatLng latLng) {
		final String layoutMode = this.getResources().getString(
				R.string.layout_mode);
		double mapWidthInPixels = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getView().getWidth()
				/ getResources().getDisplayMetrics().scaledDensity;

		double zoomLevel = getZoomForMetersWide(50000, // 50000 = 50km
				mapWidthInPixels, latLng.latitude);

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(latLng).zoom((float) zoomLevel).build();

		GoogleMap.CancelableCallback callback = null;
		mMap.clear();

		MarkerOptions markerOptions = new MarkerOptions().position(latLng);
		mMarker = mMap.addMarker(markerOptions);

		if (layoutMode.equals("portrait")) {
			callback = new GoogleMap.CancelableCallback() {
				public void onFinish() {
					// start result activity with the lat lng selected here
					Intent intent = new Intent(MapsActivity.this,
							ResultActivity.class);

					intent.putExtra("latitude", (float) latLng.latitude);
					intent.putExtra("longitude",
							normalizeLongitude((float) latLng.longitude));

					intent.putExtra("old_title", getActionBar().getTitle()
							.toString());

					startActivity(intent);
				}

				public void onCancel() {
				}
			};
		} else {
			ResultFragment resultFragment = ((ResultFragment) getFragmentManager()
					.findFragmentById(R.id.fragmentResult));
			resultFragment.showLoading();
			// Longitude is normalized before both requests, so both services receive values in
			// -180..180.
			BirdService.getBirds(this,resultFragment, (float) latLng.latitude,
					normalizeLongitude((float) latLng.longitude), getActionBar()
							.getTitle().toString());
			BirdService.getLocationName(this, this, (float) latLng.latitude,
					normalizeLongitude((float) latLng.longitude));
		}

		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
				callback);
	}

	/**
	 * Rotation is turned off, and a marker tap is treated as a map tap at the marker's position;
	 * returning true stops the map's default marker handling.
	 */
	private void setUpMap() {
		mMap.getUiSettings().setRotateGesturesEnabled(false);

		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			public boolean onMarkerClick(Marker marker) {
				mapClicked(marker.getPosition());

				return true;
			}
		});

		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			public void onMapClick(LatLng latLng) {
				mapClicked(latLng);
			}

		});
	}

}
