/*
 * Drives MapsActivity under Robolectric against StubServer and the map classes under stubs. At
 * start-up the activity puts one marker at Wellington and shows its name, and on resume it shows a
 * stored name. A tap in portrait zooms in and opens ResultActivity. A tap in landscape reloads the
 * results fragment beside the map. The image cache is cleared on a 30-day rule. Taps reach the map
 * as touch events on its placeholder view, and the map turns them into places with Web Mercator
 * around the camera. Expected coordinates therefore follow from pixel offsets and zoom.
 */
package org.brimevio.worldbirdguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.brimevio.worldbirdguide.data.Global;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest extends AppTestBase {
	/**
	 * The map fragment's placeholder view, whose touches go to the map's tap handling.
	 */
	private static View mapView(MapsActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
	}

	private static GoogleMap map(MapsActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static String title(MapsActivity activity) {
		return activity.getActionBar().getTitle().toString();
	}

	/**
	 * Sends down then up at one point. The map acts only on ACTION_UP, so the pair makes a single
	 * tap.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Enables the GPS provider and gives it a fixed last location, which the activity finds when
	 * it starts.
	 */
	private static void setLastKnownLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@Test
	public void startDrawsMarkerAtWellingtonAndShowsItsName() throws Exception {
		MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();

		// The title changes from the app name only once the place-name answer has arrived, so the
		// marker checks run after start-up is done.
		waitUntil(() -> title(activity).equals("Wellington, New Zealand"));
		assertEquals(1, map(activity).getMarkers().size());
		LatLng marker = map(activity).getMarkers().get(0).getPosition();
		assertEquals(-41.295334, marker.latitude, 1e-5);
		assertEquals(174.78383, marker.longitude, 1e-5);
		assertEquals("Wellington, New Zealand", Global.getLastLocationReceived(activity));
		assertTrue(ImageLoader.getInstance().isInited());
	}

	@Test
	public void resumeShowsTheStoredPlaceName() throws Exception {
		// Points the name lookup elsewhere, so only the stored name can become the title.
		BirdService.locationNameUrl = "http://maps.googleapis.com/none?%s%s";
		Global.setLastLocationReceived(RuntimeEnvironment.getApplication(), "Stored place");

		MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();

		// No wait is needed: the stored name is already the title when setup returns.
		assertEquals("Stored place", title(activity));
	}

	@Test
	public void tapInPortraitZoomsTo50KmAndOpensResultsWithNormalizedLongitude() throws Exception {
		// near the antimeridian, a tap to one side goes past 180 (or -180) degrees
		for (double side : new double[] { 1, -1 }) {
			// The start place is 179.9 degrees east, then 179.9 west, so a 100 px tap crosses the
			// antimeridian on each side.
			setLastKnownLocation(-17.7, 179.9 * side);
			MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
			waitUntil(() -> !title(activity).equals(activity.getString(R.string.app_name)));
			String oldTitle = title(activity);
			View view = mapView(activity);

			// Taps 100 px right of centre, then left, at the centre's height, so the latitude
			// stays the same.
			tap(view, view.getWidth() / 2f + 100 * (float) side, view.getHeight() / 2f);

			LatLng tapped = map(activity).getMarkers().get(0).getPosition();
			assertEquals(-17.7, tapped.latitude, 1e-4);
			// At zoom 2 the world is 256 × 4 = 1024 px wide, so 100 px is 100 / 1024 × 360 =
			// 35.15625 degrees. That gives 179.9 + 35.15625 = 215.05625, which is past 180.
			assertEquals(179.9 * side + 35.15625 * side, tapped.longitude, 1e-4); // 100 px at zoom 2
			float zoom = map(activity).getCameraPosition().zoom;
			// Width of the view in metres: the view's pixels times the equator's 40075016 m,
			// scaled by cos(-17.7°) ≈ 0.953, over the world's 256 × 2^zoom pixels. This must come
			// to about 50 km.
			double metersWide = view.getWidth() * 40075016.0 * Math.cos(Math.toRadians(tapped.latitude)) / (256 * Math.pow(2, zoom));
			assertEquals(50000, metersWide, 500);

			waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(-17.7f, intent.getFloatExtra("latitude", 0), 1e-4);
			// The extra is brought back into range by 360 degrees. For example, 215.05625 - 360 =
			// -144.94375, while the marker keeps the unwrapped value.
			assertEquals(tapped.longitude - 360 * side, intent.getFloatExtra("longitude", 0), 1e-4);
			// The title from before the tap goes along, so ResultActivity can put it back if its
			// search fails.
			assertEquals(oldTitle, intent.getStringExtra("old_title"));
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void tapInLandscapeLoadsBirdsBesideTheMapAndCirclesTheRadius() throws Exception {
		// on resume the grid loads the last place asked for: Brisbane
		Context context = RuntimeEnvironment.getApplication();
		// On resume, the results grid loads the last search stored here: 80 km around Brisbane,
		// which gives six results.
		Global.setLastReceivedRadius(context, 80);
		Global.setLastReceivedLatitude(context, -27.4698f);
		Global.setLastReceivedLongitude(context, 153.0251f);
		MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
		ResultFragment results = (ResultFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentResult);
		View loading = results.getView().findViewById(R.id.loadingMessage);
		waitUntil(() -> results.getResultCount() == 6 && title(activity).equals("Queensland, Australia"));
		View view = mapView(activity);

		// The camera target is at the view's centre, and the marker is at the target. The distance
		// is 0, within the 24 px touch radius, so this is a marker click and not a map click.
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f); // on the marker

		// Straight after the tap, before any answer: the loading message is shown, the old results
		// are gone and no circle is drawn yet.
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(0, results.getResultCount());
		assertTrue(map(activity).getCircles().isEmpty());
		waitUntil(() -> results.getResultCount() > 0);
		assertEquals(View.GONE, loading.getVisibility());
		Circle circle = map(activity).getCircles().get(0);
		assertTrue(circle.isVisible());
		// The new search uses 10 km, drawn as 10000 m, not the 80 stored before. The circle is
		// centred on the tapped marker.
		assertEquals(10000, circle.getRadius(), 0);
		assertEquals(-27.4698, circle.getCenter().latitude, 1e-5);
		assertEquals(153.0251, circle.getCenter().longitude, 1e-5);
	}

	@Test
	public void cacheIsClearedWhenLastClearedOver30DaysAgoOrInTheFuture() {
		Context context = RuntimeEnvironment.getApplication();
		Global.initUIL(context);
		long day = 24 * 60 * 60 * 1000L;
		long now = System.currentTimeMillis();
		// {last cleared, expected to clear}
		long[][] cases = { { now - 29 * day, 0 }, { now - 31 * day, 1 }, { now + day, 1 } };
		for (long[] c : cases) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("cache_last_cleared", c[0]).commit();
			// A bitmap under a known key shows whether the memory cache was emptied.
			ImageLoader.getInstance().getMemoryCache().put("bird", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

			// Only create is run, so the check and the clearing happen during onCreate.
			Robolectric.buildActivity(MapsActivity.class).create();

			long stored = PreferenceManager.getDefaultSharedPreferences(context).getLong("cache_last_cleared", 0);
			assertEquals(c[1] == 1, ImageLoader.getInstance().getMemoryCache().get("bird") == null);
			// A clear also rewrites the timestamp to now or later. A kept cache leaves the old
			// value.
			assertEquals(c[1] == 1, stored >= now);
		}
		// With no timestamp stored at all, creation still writes one.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("cache_last_cleared").commit();
		Robolectric.buildActivity(MapsActivity.class).create();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong("cache_last_cleared", 0) >= now);
	}
}
