/*
 * Tests the Nearby screen after signing up and opening it from Home, with a Geocoder shadow that
 * knows a single place. Lists are read through their adapters. The map and the place search start
 * SEARCH loads, which tests wait on together with the progress dialog closing. After each move,
 * the header naming where results are centred is checked.
 */
package com.eldalia.android.ozshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eldalia.android.ozshop.activities.HomeActivity;
import com.eldalia.android.ozshop.activities.StoresDetail;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The Nearby screen: stores and offers lists with load-more, the map, and the place search. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NearbyTest.Places.class)
public class NearbyTest extends OzTestCase {

	/**
	 * The device's geocoder, which knows one place, the Old State Capitol: by a name it starts
	 * with, and for any point. (Robolectric's own ShadowGeocoder keeps results per Geocoder, and the
	 * app makes a new one for each lookup.)
	 */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Matches any prefix of the place's two address lines joined by two spaces, so "Old St"
		 * finds it and "Atlantis" finds nothing. The max argument is ignored.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<Address>();
			if ("Old State Capitol  Springfield, IL 62701".startsWith(name))
				found.add(capitol());
			return found;
		}

		/**
		 * Ignores the point and always answers the same place, so any map centre is named after
		 * it.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			List<Address> found = new ArrayList<Address>();
			found.add(capitol());
			return found;
		}

		private static Address capitol() {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "Old State Capitol");
			// The header later shows these two lines joined by a comma.
			a.setAddressLine(1, "Springfield, IL 62701");
			a.setLatitude(39.8017);
			a.setLongitude(-89.6493);
			return a;
		}
	}

	/**
	 * The Nearby screen, opened fresh for each test by openNearby.
	 */
	private Activity nearby;

	@Before
	public void openNearby() {
		signUpAndIn("Ann", "Lee", "ann@example.com", "secret12");
		Activity home = launch(HomeActivity.class);
		tap(home, R.id.nearby_image);
		nearby = next(home);
		settle();
	}

	private ListView list(int id) {
		return (ListView) nearby.findViewById(id);
	}

	private String storeName(int position) {
		// Positions past the loaded stores hold the load-more row, which is not a Store and would
		// fail this cast.
		return ((Store) list(android.R.id.list).getItemAtPosition(position)).name;
	}

	@Test
	public void storesAndOffersNearestFirstWithLoadMore() {
		ListView stores = list(android.R.id.list);
		// a page of 10 stores, nearest first, then the "load more" row
		assertEquals(11, stores.getCount());
		assertEquals("Lincoln Square Books", storeName(0));
		assertEquals("Prairie Bean Coffee", storeName(1));
		assertEquals("Stores near your current location", text(nearby, R.id.offers_stores_near_where));
		screenshot(nearby, "nearby_stores");

		// Tapping the load-more row fetches the next page.
		tapRow(stores, 10);
		// The load is done once position 10 holds a Store rather than the load-more row, with 11
		// rows counted.
		waitFor(() -> stores.getCount() == 11 && stores.getItemAtPosition(10) instanceof Store);
		assertEquals("Sangamon Outfitters Lincoln", storeName(10));

		tapTab(nearby, 1);
		ListView offers = list(R.id.offers_list);
		assertEquals(View.VISIBLE, offers.getVisibility());
		assertEquals("20% off any paperback", ((Offer) offers.getItemAtPosition(0)).name);
		// The offers tab lists eight offers for the same location.
		assertEquals(8, offers.getCount());
		screenshot(nearby, "nearby_offers");
	}

	@Test
	public void mapPinsOpenStoresAndFindOffersAroundTheMapCentre() {
		tap(nearby, R.id.map_button);
		assertEquals(View.GONE, nearby.findViewById(R.id.list_and_buttons).getVisibility());
		ViewGroup map = (ViewGroup) nearby.findViewById(R.id.map_and_buttons);
		ArrayList<View> pins = new ArrayList<View>();
		// Map pins are found by their content description, which is the store's name.
		map.findViewsWithText(pins, "Prairie Bean Coffee", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		screenshot(nearby, "nearby_map");

		pins.get(0).performClick();
		assertEquals("Prairie Bean Coffee", ((TextView) dialog().findViewById(R.id.title_text)).getText().toString());
		// The pin's dialog shows the store name and its offer count.
		assertEquals("3 offers", ((TextView) dialog().findViewById(R.id.offer_message_text)).getText().toString());
		dialog().findViewById(R.id.store_details_button).performClick();
		Activity store = next(nearby);
		assertTrue(store instanceof StoresDetail);
		assertEquals("Prairie Bean Coffee", text(store, R.id.store_title));
		// Dismissed so that later dialog() calls see the dialogs that follow.
		dialog().dismiss();

		// panning the map brings up "find offers here"
		nearby.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		nearby.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 300, 0));
		tap(nearby, R.id.find_offers_button);
		// The search is done once SEARCH is loaded and the progress dialog has closed.
		waitFor(() -> app.isLoaded(OzApplication.OzState.SEARCH) && !dialog().isShowing());
		assertEquals("Stores near Old State Capitol, Springfield, IL 62701",
				text(nearby, R.id.offers_stores_near_where));
		// While results are centred on the map, the button reads start-over.
		assertEquals(nearby.getString(R.string.start_over), text(nearby, R.id.map_loc_to_nearby_button));

		tap(nearby, R.id.list_button);
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.list_and_buttons).getVisibility());
		// the nearest store to the Capitol comes first now
		assertEquals("Sangamon Outfitters", storeName(0));
	}

	@Test
	public void searchAKeywordNearASuggestedPlaceThenStartOver() {
		type(nearby, R.id.search_edit_txt, "latte");
		tap(nearby, R.id.location_edit_txt);
		// Typing into the location field after focusing it brings up the geocoder's suggestions.
		type(nearby, R.id.location_edit_txt, "Old St");
		ListView suggestions = list(R.id.geocoded_addrs);
		waitFor(() -> suggestions.getVisibility() == View.VISIBLE);
		screenshot(nearby, "nearby_suggestions");
		tapRow(suggestions, 0);
		// Picking a suggestion fills the field with the place's lines, joined as the geocoder
		// matched them.
		assertEquals("Old State Capitol  Springfield, IL 62701", text(nearby, R.id.location_edit_txt));

		tap(nearby, R.id.done_button);
		waitFor(() -> app.isLoaded(OzApplication.OzState.SEARCH) && !dialog().isShowing());
		assertEquals("Stores near Old State Capitol, Springfield, IL 62701",
				text(nearby, R.id.offers_stores_near_where));
		// The keyword search near the place lists a single store.
		assertEquals(1, list(android.R.id.list).getCount());
		assertEquals("Prairie Bean Coffee", storeName(0));
		screenshot(nearby, "nearby_search");

		// Start over clears the keyword and returns to results around the device.
		tap(nearby, R.id.loc_to_nearby_button);
		waitFor(() -> !dialog().isShowing());
		assertEquals("", text(nearby, R.id.search_edit_txt));
		assertEquals("Stores near your current location", text(nearby, R.id.offers_stores_near_where));
		assertEquals("Lincoln Square Books", storeName(0));
	}

	@Test
	public void anUnknownPlaceIsNotFound() {
		tap(nearby, R.id.location_edit_txt);
		type(nearby, R.id.location_edit_txt, "Atlantis");
		tap(nearby, R.id.done_button);
		// the geocoder finds nothing: the message, and back to the nearby results
		waitFor(() -> ShadowDialog.getShownDialogs().size() > 2 && !dialog().isShowing());
		AlertDialog error = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
		assertTrue(error.isShowing());
		// The message joins the loc_error text, the no_addr_found text, the typed place and the
		// try_search_again text, with no separators.
		assertEquals(nearby.getString(R.string.loc_error) + nearby.getString(R.string.no_addr_found)
				+ "Atlantis" + nearby.getString(R.string.try_search_again), shadowOf(error).getMessage());
		assertEquals("Stores near your current location", text(nearby, R.id.offers_stores_near_where));
	}
}
