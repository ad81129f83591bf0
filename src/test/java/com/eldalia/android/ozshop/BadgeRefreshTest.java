package com.eldalia.android.ozshop;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.eldalia.android.ozshop.activities.HomeActivity;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.tasks.FriendAcceptTask;
import com.eldalia.android.ozshop.tasks.FriendInviteTask;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;
import com.eldalia.android.ozshop.tasks.OfferStoreSearchTask;
import com.eldalia.android.ozshop.tasks.SaveOfferTask;
import com.eldalia.android.ozshop.tasks.ShareOfferTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A friend request or a shared offer that another user makes shows in the additional_data of
 * the next reply; the app raises the badges and fetches the new items.
 */
public class BadgeRefreshTest extends OzTestCase {

	/**
	 * Both users share one password.
	 */
	private static final String ANN = "ann@example.com", BOB = "bob@example.com", PW = "secret12";

	private String answer;
	private boolean done;
	private long userOfferId;

	private void answered(String msg) {
		answer = msg;
		done = true;
	}

	/** Waits for the task started last and checks that it succeeded. */
	private void ok() {
		// done is reset so that the next ok waits for the next task.
		waitFor(() -> done);
		done = false;
		// A null or empty message means success; any other message is shown as the reason for the
		// failure.
		assertTrue(answer, answer == null || answer.isEmpty());
	}

	/** A nearby search with the user's credentials, as the app makes on that user's phone. */
	private void searchAs(String email) {
		// The credentials are passed in, so the search runs as that user whoever signed in last.
		// The tasks that follow, which take no credentials, act for that user.
		new OfferStoreSearchTask(this::answered, app, OfferStoreSearchTask.SearchType.NEARBY, email, PW)
				.execute();
		ok();
		settle();
	}

	private static String badge(Activity home, int id) {
		View badge = home.findViewById(id);
		return badge.getVisibility() == View.VISIBLE ? text(home, id) : "";
	}

	@Test
	public void friendRequestAndSharedOfferRaiseTheBadges() {
		signUpAndIn("Bob", "Stone", BOB, PW);
		signUpAndIn("Ann", "Lee", ANN, PW);
		Activity home = launch(HomeActivity.class);
		assertEquals("", badge(home, R.id.friend_requests));

		// Bob invites Ann; Ann's next search brings the request
		searchAs(BOB);
		new FriendInviteTask(this::answered, new ArrayList<String>(List.of(ANN))).execute();
		ok();
		// Ann's search brings the request in its additional_data, which raises the count.
		searchAs(ANN);
		assertEquals(1, app.getFriendRequestBadgeCount());
		assertEquals("Bob Stone", app.getFriendRequests().get(0).name);
		// Launched again so the badges read the new counts.
		home = launch(HomeActivity.class);
		assertEquals("1", badge(home, R.id.friend_requests));

		// Ann accepts; Bob shares an offer he saved with her
		new FriendAcceptTask(this::answered,
				new ArrayList<Integer>(List.of(app.getFriendRequests().get(0).friend_request_id))).execute();
		ok();
		// Running as Bob again; the account info below is his, so his only friend is Ann.
		searchAs(BOB);
		new GetAccountInfoTask(this::answered, app).execute();
		ok();
		int ann = app.getFriends().get(0).friend_id;
		// The offer comes from Bob's nearby search.
		Offer offer = app.getSearchResults(OzApplication.OzState.NEARBY).getOffers().get(0);
		new SaveOfferTask((msg, id) -> {
			userOfferId = id;
			answered(msg);
		}, offer).execute();
		ok();
		// The share needs the user_offer_id that the save returned.
		offer.user_offer_id = userOfferId;
		new ShareOfferTask((msg, tokens) -> answered(msg), app, offer,
				new ArrayList<Integer>(List.of(ann))).execute();
		ok();

		searchAs(ANN);
		assertEquals(1, app.getSharedOfferBadgeCount());
		// The shared offer arrives in the SHARED results, paged by offer.
		assertEquals(offer.offer_id, app.getSearchResultsPagedByOffer(OzApplication.OzState.SHARED)
				.getOffers().get(0).offer_id);
		home = launch(HomeActivity.class);
		assertEquals("1", badge(home, R.id.new_shared_offers));
	}
}
