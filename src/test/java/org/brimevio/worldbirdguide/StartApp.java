/*
 * Runs the launcher screen against StubServer and waits until the title is no longer the app name.
 * It then prints the title and each marker's position, so start-up can be checked from the
 * console. Beyond the wait, it asserts nothing.
 */
package org.brimevio.worldbirdguide;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: MapsActivity, the launcher, with the stand-in services running. */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
		// The title leaves the app name only when the place-name answer has arrived.
		waitUntil(() -> !activity.getString(R.string.app_name).equals(activity.getActionBar().getTitle()));
		System.out.println("Title: " + activity.getActionBar().getTitle());
		for (Marker marker : ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers()) {
			// Printed rather than asserted, so the run shows where the start-up marker landed.
			System.out.println("Marker: " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
		}
	}
}
