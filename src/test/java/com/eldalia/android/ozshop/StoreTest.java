/*
 * Opens the first store row of the Nearby list as a signed-in user, which gives each test the
 * store screen. The tests then check that screen's address and offers, and the maps intent built
 * once the directions dialog is accepted. They also check that putOffer swaps an updated offer
 * into its store, and that check-in shows the new trinket total and saves it on the account.
 */
package com.eldalia.android.ozshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.eldalia.android.ozshop.activities.Nearby;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.OfferSearchResults;
import com.eldalia.android.ozshop.other.Store;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** A store's screen from the Nearby list: its details and offers, directions, check-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest extends OzTestCase {

	/**
	 * Set by openStore from the Nearby row tap; every test reads from this screen or taps on it.
	 */
	private Activity store;

	@Before
	public void openStore() {
		// Nearby and check-in both need a signed-in account, so the sign-up comes before the
		// launch.
		signUpAndIn("Ann", "Lee", "ann@example.com", "secret12");
		Activity nearby = launch(Nearby.class);
		settle();
		tapRow((ListView) nearby.findViewById(android.R.id.list), 0);
		store = next(nearby);
	}

	@Test
	public void storeShowsItsAddressAndOffersAndGivesDirections() {
		assertEquals("Lincoln Square Books", text(store, R.id.store_title));
		assertEquals("512 E Adams St", text(store, R.id.address1));
		assertEquals("Springfield, IL 62701", text(store, R.id.city_state_zip));
		ListView offers = (ListView) store.findViewById(android.R.id.list);
		assertEquals(4, offers.getCount());
		assertEquals("20% off any paperback", ((Offer) offers.getItemAtPosition(0)).name);
		screenshot(store, "store_detail");

		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a comma for the decimal point
		tap(store, R.id.store_map_btn);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The locale is put back only after the click and settle, so the geo URI is built while
		// the German locale is in force. The dotted six-decimal coordinates asserted below show
		// that it is not formatted with the default locale.
		Locale.setDefault(locale);
		Intent maps = shadowOf(store).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		assertEquals("geo:39.783600,-89.647800?q=39.783600,-89.647800(Lincoln Square Books)",
				maps.getData().toString());
	}

	@Test
	public void anUpdatedOfferReplacesTheOneInItsStore() {
		OfferSearchResults results = app.getSearchResults(OzApplication.OzState.NEARBY);
		Store second = results.getStores().get(1);
		Offer old = second.offerObjs.get(0);
		// A new object with the old offer_id and a null third argument. assertSame then shows that
		// putOffer stored this very instance at index 0 of the second store's offers.
		Offer updated = new Offer(old.offer_id, old.name, null, old.expires, old.details, old.price);
		results.putOffer(updated);
		assertSame(updated, second.offerObjs.get(0));
	}

	@Test
	public void checkInAwardsTrinkets() {
		// the map dialog, opened and closed with back twice first, leaves the check-in's own
		tap(store, R.id.store_map_btn);
		dialog().cancel();
		tap(store, R.id.store_map_btn);
		dialog().cancel();
		// The two cancelled map dialogs must leave the button still labelled as check-in.
		assertEquals(store.getString(R.string.check_in), text(store, R.id.nearby_button));
		tap(store, R.id.nearby_button);
		waitFor(() -> dialog() != null && dialog().isShowing());
		// 35 is the 30 trinkets an account has after sign-up, as GoldStoreTest shows, plus 5 for
		// this check-in.
		assertEquals("You have 35 trinkets.", dialogMessage());
		assertEquals(store.getString(android.R.string.ok), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// A one-element array lets the lambda set the flag that waitFor polls. The account fetch
		// confirms that the app's tokens, and not only the dialog, hold 35.
		final boolean[] done = {false};
		new GetAccountInfoTask(msg -> done[0] = true, app).execute();
		waitFor(() -> done[0]);
		assertEquals(35, app.getTokens().getAvailable());
	}
}
