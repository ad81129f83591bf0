/*
 * Exercises an offer's screen reached from the Nearby offers tab. open() taps the offer's row by
 * id and returns the screen it started. Tabs are switched by index: 0 for details, 1 for stores
 * and 2 for redeem. trinketsOnServer() reloads the account so that balances are checked as the
 * server holds them, starting from a new user's 30 trinkets. Saved and purchased offers land in
 * the app's lists keyed by OzState, which tests poll until they are filled.
 */
package com.eldalia.android.ozshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldalia.android.ozshop.OzApplication.OzState;
import com.eldalia.android.ozshop.activities.DetailStoreRedeemTabs;
import com.eldalia.android.ozshop.activities.Nearby;
import com.eldalia.android.ozshop.activities.RedeemedActivity;
import com.eldalia.android.ozshop.activities.StoresDetail;
import com.eldalia.android.ozshop.activities.ViewBarCodeActivity;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;
import com.eldalia.android.ozshop.tasks.PurchaseOfferTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** An offer's screen from the Nearby offers list: its tabs, save, purchase and redeem. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfferTest extends OzTestCase {

	/**
	 * The Nearby screen each test starts from, left on its offers tab.
	 */
	private Activity nearby;

	@Before
	public void signIn() {
		signUpAndIn("Ann", "Lee", "ann@example.com", "secret12");
		nearby = launch(Nearby.class);
		settle();
		tapTab(nearby, 1);
	}

	// Taps the offer in the Nearby offers list and brings up its screen
	private Activity open(int offerId) {
		ListView offers = (ListView) nearby.findViewById(R.id.offers_list);
		// The instanceof check skips rows that are not offers, such as load-more.
		for (int i = 0; i < offers.getCount(); i++)
			if (offers.getItemAtPosition(i) instanceof Offer
					&& ((Offer) offers.getItemAtPosition(i)).offer_id == offerId)
				tapRow(offers, i);
		return next(nearby);
	}

	private int trinketsOnServer() {
		// A one-element array lets the lambda set the flag, because captured locals must be
		// effectively final.
		final boolean[] done = {false};
		new GetAccountInfoTask(msg -> done[0] = true, app).execute();
		waitFor(() -> done[0]);
		return app.getTokens().getAvailable();
	}

	@Test
	public void offerShowsDetailsStoresAndRedeemTabs() {
		Activity offer = open(101);
		assertEquals("20% off any paperback", text(offer, R.id.offer_descr));
		assertEquals("5", text(offer, R.id.tokens_text));
		// The expiration text begins with a space.
		assertEquals(" June 30, 2027", text(offer, R.id.offer_expiration));
		assertEquals("Take 20% off one paperback of your choice. One per visit.", text(offer, R.id.offer_details));
		assertEquals(nearby.getString(R.string.nearby), text(offer, R.id.back_btn));
		screenshot(offer, "offer_details");

		tapTab(offer, 1);
		ListView stores = (ListView) offer.findViewById(android.R.id.list);
		assertEquals(View.VISIBLE, stores.getVisibility());
		assertEquals(1, stores.getCount());
		screenshot(offer, "offer_stores");
		tapTab(offer, 2);
		assertEquals(View.VISIBLE, offer.findViewById(R.id.redeem_button).getVisibility());
		screenshot(offer, "offer_redeem");

		tapTab(offer, 1);
		tapRow(stores, 0);
		Activity store = next(offer);
		assertTrue(store instanceof StoresDetail);
		assertEquals("Lincoln Square Books", text(store, R.id.store_title));

		// brought back after the process was restarted, with no current offer
		app.setCurrentOffer(null);
		// Without a current offer, the screen finishes during create.
		assertTrue(Robolectric.buildActivity(DetailStoreRedeemTabs.class, offer.getIntent()).create().get().isFinishing());
	}

	@Test
	public void savedOfferIsInTheSavedListAndCannotBeSavedAgain() {
		Activity offer = open(102);
		tap(offer, R.id.save_offer_btn);
		waitFor(() -> offer.getString(R.string.offer_saved).equals(toast()));
		// The saved offer appears as the only entry of the SAVED list.
		waitFor(() -> app.getSearchResultsPagedByOffer(OzState.SAVED).getOffers().size() == 1);
		assertEquals(102, app.getSearchResultsPagedByOffer(OzState.SAVED).getOffers().get(0).offer_id);
		assertFalse(offer.findViewById(R.id.save_offer_btn).isEnabled());

		offer.finish();
		// Reopening the offer keeps its save button disabled.
		assertFalse(open(102).findViewById(R.id.save_offer_btn).isEnabled());
	}

	@Test
	public void buyingAGoldOfferSpendsItsPrice() {
		Activity offer = open(108);
		tapTab(offer, 2);
		assertEquals("25", text(offer, R.id.token_cost));
		assertEquals(offer.getString(R.string.purchase), text(offer, R.id.redeem_button));
		tap(offer, R.id.redeem_button);
		dialog().findViewById(R.id.accept_button).performClick();
		waitFor(() -> dialog().findViewById(R.id.redeem_warning) != null && dialog().isShowing());
		assertEquals(offer.getString(R.string.gold_purchased),
				((TextView) dialog().findViewById(R.id.redeem_warning)).getText().toString());
		// 30 trinkets minus the price of 25 leaves 5 on the server.
		assertEquals(5, trinketsOnServer());
		waitFor(() -> app.isLoaded(OzState.PURCHASED)
				&& app.getSearchResultsPagedByOffer(OzState.PURCHASED).getOffers().size() == 1);
		assertEquals(108, app.getSearchResultsPagedByOffer(OzState.PURCHASED).getOffers().get(0).offer_id);

		// Accepting the result dialog closes the offer screen.
		dialog().findViewById(R.id.accept_button).performClick();
		assertTrue(offer.isFinishing());
	}

	@Test
	public void buyAndRedeemWaitsForThePurchaseAndShowsItsFailure() {
		Activity offer = open(108);
		tapTab(offer, 2);
		tap(offer, R.id.redeem_button);
		// the trinkets are spent meanwhile (on the same offer, from the Gold store)
		final boolean[] done = {false};
		// Buying the same offer from the Gold store list first spends 25 of the 30 trinkets, so
		// buy-and-redeem then fails for lack of trinkets.
		for (Offer o : app.getSearchResultsPagedByOffer(OzState.GOLD_STORE).getOffers())
			if (o.offer_id == 108)
				new PurchaseOfferTask((msg, ter) -> done[0] = true, app, o).execute();
		waitFor(() -> done[0]);
		dialog().findViewById(R.id.buy_redeem_button).performClick();
		waitFor(() -> dialogMessage().contains("enough trinkets"));
		// The failure starts no screen.
		assertNull(shadowOf(offer).getNextStartedActivity());
	}

	@Test
	public void tooFewTrinketsForAGoldOffer() {
		Activity offer = open(106);
		tapTab(offer, 2);
		// The new user's 30 trinkets fall short of the offer's price of 40, so the redeem button
		// is hidden.
		assertEquals("You have 30 trinkets; this offer costs 40.", text(offer, R.id.top_explanation));
		assertEquals(View.GONE, offer.findViewById(R.id.redeem_button).getVisibility());
		screenshot(offer, "offer_not_enough");
	}

	// Redeems the offer from its redeem tab and brings up the barcode screen once it is redeemed
	private Activity redeem(int offerId) {
		Activity offer = open(offerId);
		tapTab(offer, 2);
		tap(offer, R.id.redeem_button);
		dialog().findViewById(R.id.accept_button).performClick();
		Activity barcode = next(offer);
		// Keeping the object lets the wait poll the offer that was redeemed, even if the current
		// offer changes.
		Offer redeemed = app.getCurrentOffer();
		waitFor(() -> redeemed.redeemed);
		return barcode;
	}

	@Test
	public void redeemShowsTheBarcodeOrDetailsThenLeadsToRedeemed() {
		Activity barcode = redeem(103);
		// The barcode page is loaded from the local server and named by offer id.
		assertEquals("http://127.0.0.1:8321/barcodes/offer_103.html",
				shadowOf((WebView) barcode.findViewById(R.id.webview_barcode)).getLastLoadedUrl());
		screenshot(barcode, "redeem_barcode");
		// checked in (5) and redeemed (4)
		assertEquals(39, trinketsOnServer());

		tap(barcode, R.id.done_button);
		assertEquals(RedeemedActivity.class.getName(),
				shadowOf(barcode).getNextStartedActivity().getComponent().getClassName());

		Activity details = redeem(104);
		// A text barcode is shown as its lines, with the web view hidden.
		assertEquals("PROMOTRACK\n4471\n2104", text(details, R.id.barcode_text));
		assertEquals(View.GONE, details.findViewById(R.id.webview_url).getVisibility());

		// a QR code comes as a number, shown as text
		app.getCurrentOffer().barcode_type = 3;
		app.getCurrentOffer().barcode_text = "44712104";
		Activity qr = launch(ViewBarCodeActivity.class);
		assertEquals("44712104", text(qr, R.id.barcode_text));
		tap(qr, R.id.done_button);
		assertEquals(RedeemedActivity.class.getName(),
				shadowOf(qr).getNextStartedActivity().getComponent().getClassName());
	}
}
