/*
 * Static holder of one Volley request queue. init must run before getRequestQueue returns anything
 * but null, and calling init again replaces the queue.
 */
package com.eldalia.android.ozshop.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's Volley request queue.
 */
public class RequestManager {

	private static RequestQueue requestQueue;

	public static void init(Context context) {
		requestQueue = Volley.newRequestQueue(context);
	}

	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}
}
