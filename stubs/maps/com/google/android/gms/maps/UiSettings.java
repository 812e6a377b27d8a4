// Stand-in for the Google Maps Android API: the placeholder map has no rotate gesture to turn off.
package com.google.android.gms.maps;

public final class UiSettings {
	/**
	 * Ignores the flag here; Google Maps turns rotate gestures on or off.
	 */
	public void setRotateGesturesEnabled(boolean enabled) {
	}
}
