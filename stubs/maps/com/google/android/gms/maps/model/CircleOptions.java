// Stand-in for the Google Maps Android API: the placeholder map keeps the colours and width unused.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	private LatLng center;
	private double radius;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	/**
	 * Google Maps keeps it for getFillColor; no such getter here.
	 */
	public CircleOptions fillColor(int color) {
		return this;
	}

	public CircleOptions strokeColor(int color) {
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
