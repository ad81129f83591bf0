package com.eldalia.android.ozshop.other;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.eldalia.android.ozshop.activities.OfferStoreTabsActivity;
import com.google.android.gms.maps.model.LatLng;

/**
 * The device's location updates for the stores tab screen. It tells the activity when it is
 * connected, which is once the activity has started, and on each new fix.
 */
public class LocationUpdates implements LocationListener {
	private static final long UPDATE_INTERVAL = 10000;	// milliseconds between fixes
	private static final float UPDATE_DISTANCE = 10;	// metres moved between fixes

	private Context context;
	private OfferStoreTabsActivity activity;
	private LocationManager locationManager;
	private Location location;	// the last fix, null until one arrives

	// Runs during the activity's construction, so it only keeps the references
	public LocationUpdates(Context context, OfferStoreTabsActivity activity) {
		this.context = context;
		this.activity = activity;
	}

	/**
	 * Must run before the location updates start or stop, which use locationManager.
	 */
	public void init() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Connects once the activity has started. Posted, so the map fragment's transaction has run
	 * and its view has a parent for connectedAction to take it from.
	 */
	public void onActivityStart() {
		OfferStoreTabsActivity.UIHandler.post(new Runnable() {
			@Override
			public void run() {
				activity.connectedAction();
			}
		});
	}

	public void onActivityResume() {
		startLocUpdates();
	}

	public void onActivityPause() {
		stopLocUpdates();
	}

	public void onActivityStop() {
		activity.disconnectedAction();
	}

	public void startLocUpdates() {
		// Only the providers enabled at that moment are asked. One enabled later is not asked
		// until the next resume, since onProviderEnabled does nothing.
		for (String provider : locationManager.getProviders(true)) {
			// The same listener is registered with every provider, so one removeUpdates stops them
			// all.
			locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this);
		}
	}

	public void stopLocUpdates() {
		locationManager.removeUpdates(this);
	}

	// The last fix, or the last known location before any fix arrives
	public LatLng getLocation() {
		// Before the first fix this falls back to LocHelper, which never returns null.
		Location loc = location != null ? location : LocHelper.getLastKnownLocation(context);
		return new LatLng(loc.getLatitude(), loc.getLongitude());
	}

	// In metres from the current location
	public float getDistance(LatLng latLng) {
		LatLng here = getLocation();
		float[] results = new float[1];
		Location.distanceBetween(here.latitude, here.longitude, latLng.latitude, latLng.longitude, results);
		// distanceBetween puts the distance in metres into results[0].
		return results[0];
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		// A fix from any provider replaces the last one, whatever its accuracy.
		location = newLocation;
		activity.locChangeAction();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
