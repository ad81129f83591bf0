package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the TestFlight SDK, whose service can't be had here: it only logs what the app
 * reports.
 */
public class TestFlight {

	private static final String TAG = "TestFlight";

	/**
	 * Token ignored here, unlike the real SDK, which starts its session with it.
	 */
	public static void takeOff(Application app, String token) {
		Log.i(TAG, "takeOff " + app.getPackageName());
	}

	public static void passCheckpoint(String checkpoint) {
		Log.i(TAG, "checkpoint: " + checkpoint);
	}
}
