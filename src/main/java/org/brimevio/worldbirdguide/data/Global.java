/*
 * Stores the last searched place's name, radius, latitude and longitude in the app's default
 * shared preferences, and sets up the image loader. Every method is static and uses its Context
 * only to reach those preferences. Screens share these values through the preference keys and
 * nothing else. Each setter commits before returning, so a getter called later from any screen
 * sees the value. Each getter has a default for a key that was never written.
 */
package org.brimevio.worldbirdguide.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * What one screen stores for the next: the last place name, and the radius, latitude and
 * longitude of the last birds received. Kept in the app's shared preferences.
 */
public class Global {
	/**
	 * Keys for the values in the default preferences. Renaming one leaves values saved under the
	 * old key unreadable.
	 */
	private static final String LAST_LOCATION_RECEIVED = "last_location_received";
	private static final String LAST_RECEIVED_RADIUS = "last_received_radius";
	private static final String LAST_RECEIVED_LATITUDE = "last_received_latitude";
	private static final String LAST_RECEIVED_LONGITUDE = "last_received_longitude";

	// Sets up the image loader's singleton; the loader ignores a second call.
	public static void initUIL(Context context) {
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setLastLocationReceived(Context context, String location) {
		// commit writes synchronously, so a read straight after, even from another activity, gets
		// the new name. Its boolean result is ignored.
		prefs(context).edit().putString(LAST_LOCATION_RECEIVED, location).commit();
	}

	public static String getLastLocationReceived(Context context) {
		// Gives null until a name has been saved.
		return prefs(context).getString(LAST_LOCATION_RECEIVED, null);
	}

	public static void setLastReceivedRadius(Context context, int radius) {
		prefs(context).edit().putInt(LAST_RECEIVED_RADIUS, radius).commit();
	}

	public static int getLastReceivedRadius(Context context) {
		// Gives -1 until a radius has been saved. ResultActivityTest waits for it to leave -1 as
		// the sign that a search has finished.
		return prefs(context).getInt(LAST_RECEIVED_RADIUS, -1);
	}

	public static void setLastReceivedLatitude(Context context, float latitude) {
		prefs(context).edit().putFloat(LAST_RECEIVED_LATITUDE, latitude).commit();
	}

	public static float getLastReceivedLatitude(Context context) {
		// Gives -1 until a latitude has been saved. Values pass through float, so a double such as
		// -41.295334 comes back as its nearest float; the tests compare it with the same float
		// literal.
		return prefs(context).getFloat(LAST_RECEIVED_LATITUDE, -1);
	}

	public static void setLastReceivedLongitude(Context context, float longitude) {
		prefs(context).edit().putFloat(LAST_RECEIVED_LONGITUDE, longitude).commit();
	}

	public static float getLastReceivedLongitude(Context context) {
		return prefs(context).getFloat(LAST_RECEIVED_LONGITUDE, -1);
	}
}
