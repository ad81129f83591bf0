/*
 * Keeps the available and lifetime token counts in the app's private shared preferences under the
 * keys "available" and "lifetime". The constructor loads both, with 0 when a key is absent, and
 * put writes new values to the fields and to storage together.
 */
package com.eldalia.android.ozshop.other;

import android.content.Context;
import android.content.SharedPreferences;

public class Tokens {
	
	private Context context;
	private static final String LIFETIME = "lifetime";
	private static final String AVAILABLE = "available";
	private int available;
	private int lifetimeTotal;
	
	/**
	 * Private, so an instance can only be made with a Context for reading preferences.
	 */
	@SuppressWarnings("unused")
	private Tokens() {
		
	}
	
	public Tokens(Context cntx) {
		context = cntx;
		SharedPreferences prefs = context.getSharedPreferences("com.eldalia.android.ozshop", Context.MODE_PRIVATE);
		lifetimeTotal = prefs.getInt(LIFETIME, 0);
		available = prefs.getInt(AVAILABLE, 0);
	}
	
	public void put(int avail, int lifetime) {
		available = avail;
		lifetimeTotal = lifetime;
		SharedPreferences prefs = context.getSharedPreferences("com.eldalia.android.ozshop", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AVAILABLE, avail);
		editor.putInt(LIFETIME, lifetime);
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		editor.commit();
	}//put
	
	public int getLifetimeTotal() {
		return lifetimeTotal;
	}
	
	public int getAvailable() {
		return available;
	}

}
