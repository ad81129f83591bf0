package com.eldalia.android.ozshop.other;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.eldalia.android.ozshop.OzApplication;

/**
 * The device's last known location. Never returns null: without any fix it answers the last
 * location it gave, or a default location, and tells the application that the default is in use.
 */
public class LocHelper {

	/**
	 * On equal fix times the earlier provider in this list wins, since only a strictly newer fix
	 * replaces the best.
	 */
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

	private static Location lastLocation;

	public static Location getLastKnownLocation(Context context) {
		Location best = null;
		LocationManager manager = context == null ? null
				: (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
			for (String provider : PROVIDERS) {
				Location loc = null;
				// A provider the app has no permission for, or that does not exist, is skipped.
				try {
					loc = manager.getLastKnownLocation(provider);
				} catch (SecurityException e) {
				} catch (IllegalArgumentException e) {
				}
				// Only the fix time counts, not accuracy.
				if (loc != null && (best == null || loc.getTime() > best.getTime()))
					best = loc;
			}
		}
		if (best != null) {
			lastLocation = best;
			// context is not null here: a fix can only come from a manager, and there is a manager
			// only with a context.
			if (context.getApplicationContext() instanceof OzApplication)
				((OzApplication) context.getApplicationContext()).setDefaultLocationSet(false);
			return best;
		}
		// The cached location is returned without touching the default flag.
		if (lastLocation != null)
			return lastLocation;
		if (context != null && context.getApplicationContext() instanceof OzApplication)
			((OzApplication) context.getApplicationContext()).setDefaultLocationSet(true);
		// A new location at latitude 0, longitude 0 each time; it is not cached in lastLocation.
		return new Location("default");
	}
}
