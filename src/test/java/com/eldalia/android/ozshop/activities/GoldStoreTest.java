/*
 * Signs up, opens the Gold store and checks the trinket counts and the three golden offers in its
 * gallery. It then presses the hidden load-more button and waits for its progress view to go away.
 * It buys offer 108 through PurchaseOfferTask and reloads from the menu until the gallery holds
 * two offers. Finally it taps the first offer and checks the detail intent and the app's current
 * offer.
 */
package com.eldalia.android.ozshop.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;

import com.eldalia.android.ozshop.OzApplication.OzState;
import com.eldalia.android.ozshop.OzTestCase;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.tasks.PurchaseOfferTask;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The Gold store: trinkets, the gallery of golden offers, load more, reload and opening an offer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoldStoreTest extends OzTestCase {

	/**
	 * Set by the purchase callback and polled by waitFor. It is a field because a lambda cannot
	 * assign a local variable.
	 */
	private boolean done;

	@Test
	public void goldStoreShowsTrinketsAndGoldenOffersAndOpensOne() {
		signUpAndIn("Ann", "Lee", "ann@example.com", "secret12");
		GoldStore store = launch(GoldStore.class);
		assertEquals("30", text(store, R.id.available_token_count));
		assertEquals("30", text(store, R.id.total_token_count));
		Gallery gallery = store.findViewById(R.id.gallery);
		assertEquals(3, gallery.getCount());
		// The three golden offers fit in one page, so the button is hidden; pressed all the same,
		// it asks for the next page, which adds nothing.
		View loadMore = store.findViewById(R.id.load_more_btn);
		assertEquals(View.GONE, loadMore.getVisibility());
		loadMore.performClick();
		assertEquals(View.VISIBLE, store.findViewById(R.id.load_more_progress).getVisibility());
		waitFor(() -> store.findViewById(R.id.load_more_progress).getVisibility() == View.GONE);
		assertEquals(3, ((Gallery) store.findViewById(R.id.gallery)).getCount());

		Offer pass = null;
		// Offer 108 is taken from the Gold store's paged results that the launch loaded.
		for (Offer o : app.getSearchResultsPagedByOffer(OzState.GOLD_STORE).getOffers())
			if (o.offer_id == 108)
				pass = o;
		new PurchaseOfferTask((msg, ter) -> done = true, app, pass).execute();
		waitFor(() -> done);
		shadowOf(store).clickMenuItem(R.id.reload);
		// After the purchase, the reload lists one offer fewer, 3 down to 2, so the bought offer
		// leaves the gallery.
		waitFor(() -> gallery.getCount() == 2);
		settle();
		screenshot(store, "gold_store");

		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		Intent intent = shadowOf(store).getNextStartedActivity();
		assertEquals(DetailStoreRedeemTabs.class.getName(), intent.getComponent().getClassName());
		assertEquals(OzState.GOLD_STORE, intent.getSerializableExtra("com.eldalia.android.ozshop.OzState"));
		// The tap both starts the detail screen with GOLD_STORE as its state extra and makes the
		// tapped offer the app's current one.
		assertSame(gallery.getItemAtPosition(0), app.getCurrentOffer());
	}
}
