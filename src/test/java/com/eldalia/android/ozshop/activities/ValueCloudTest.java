/*
 * Drives the Value Cloud screens against the server through the app's own tasks. The tests cover
 * sharing a redeemed offer with a friend and on Facebook, the saved, shared and purchased lists
 * and their empty buttons, and a failed record of Facebook posts. They also cover deleting checked
 * offers and redeeming two offers in a row before sharing them. The helpers at the end sign users
 * in, befriend, save, buy and redeem, and block on the shared done flag, so each step finishes
 * before the next starts. Token totals are read after a fresh sign-in.
 */
package com.eldalia.android.ozshop.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.eldalia.android.ozshop.OzApplication.OzState;
import com.eldalia.android.ozshop.OzTestCase;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.Friend;
import com.eldalia.android.ozshop.other.FriendRequest;
import com.eldalia.android.ozshop.other.HttpRestClient;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.SearchResultsPagedByOffer;
import com.eldalia.android.ozshop.tasks.FriendAcceptTask;
import com.eldalia.android.ozshop.tasks.FriendInviteTask;
import com.eldalia.android.ozshop.tasks.PurchaseOfferTask;
import com.eldalia.android.ozshop.tasks.RecordSocialSharingResultsTask;
import com.eldalia.android.ozshop.tasks.RedeemOfferTask;
import com.eldalia.android.ozshop.tasks.SaveOfferTask;
import com.eldalia.android.ozshop.tasks.ShareOfferTask;
import com.facebook.Session;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Value Cloud: sharing a redeemed offer, the lists, deleting, and redeeming several then sharing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValueCloudTest extends OzTestCase {

	/**
	 * Every account in these tests uses the same password, PW.
	 */
	static final String ANN = "ann@example.com", BOB = "bob@example.com", PW = "secret12";

	/**
	 * Shared by the helpers and callbacks. Each helper sets it to false before starting its task,
	 * since a leftover true would make waitFor return at once.
	 */
	private boolean done;

	@Test
	public void redeemedOfferIsSharedWithFriendsAndPostedOnFacebook() {
		signUpAndIn("Ann", "Lee", ANN, PW);
		befriend(ANN, "Bob", "Stone", BOB);
		Offer offer = offer(102);
		redeem(offer);
		app.setCurrentOffer(offer);
		// the friends arrive after the screen has opened
		ArrayList<Friend> friends = app.getFriends();
		// Cleared before the launch and restored right after, so the screen opens without friends
		// and has to pick them up later.
		app.setFriends(null);
		RedeemedActivity screen = launch(RedeemedActivity.class);
		app.setFriends(friends);
		// Passes only once the share button shows the share-with-all label, which shows that the
		// screen noticed the friends that came late.
		waitFor(() -> app.getString(R.string.share_w_all_friend).equals(text(screen, R.id.share_button)));
		screenshot(screen, "redeemed_screen");
		// The 2 shown here is the redeem reward counted in the tally below.
		assertEquals("2", text(screen, R.id.pip_reward));
		tap(screen, R.id.toggleButton_fb);
		tap(screen, R.id.share_button);
		// Sharing finishes the screen. settle lets its work end before the sign-in reads the
		// account again.
		waitFor(screen::isFinishing);
		settle();
		signIn(ANN, PW);
		// 30 at sign-up, 2 for the redeem, 2 for one friend shared with, 3 for the Facebook post
		assertEquals(37, app.getTokens().getAvailable());
		// Bob's shared list then holds offer 102, and its shared_by equals the friend_id of his
		// only friend, Ann.
		signIn(BOB, PW);
		Offer shared = app.getSearchResultsPagedByOffer(OzState.SHARED).getOffers().get(0);
		assertEquals(102, shared.offer_id);
		assertEquals(app.getFriends().get(0).friend_id, shared.shared_by);
	}

	@Test
	public void valueCloudListsSavedSharedUnderTheSharerAndPurchasedOffers() {
		signUpAndIn("Ann", "Lee", ANN, PW);
		ValueCloud cloud = launch(ValueCloud.class);
		screenshot(cloud, "my_cloud_empty");
		assertEquals(app.getString(R.string.no_shared_offers),
				((TextView) cloud.findViewById(R.id.shared_empty).findViewById(R.id.title_txt)).getText().toString());
		// Each assertStarts finishes the screen it taps, so a fresh ValueCloud is launched for
		// each of the next two empty sections.
		assertStarts(cloud, R.id.saved_empty, Nearby.class);
		assertStarts(launch(ValueCloud.class), R.id.luxe_empty, GoldStore.class);
		Intent intent = assertStarts(launch(ValueCloud.class), R.id.shared_empty, HomeActivity.class);
		// The shared section's empty button opens HomeActivity in the FRIENDS_ADD state.
		assertEquals(OzState.FRIENDS_ADD, intent.getSerializableExtra("com.eldalia.android.ozshop.OzState"));

		befriend(ANN, "Bob", "Stone", BOB);
		Offer offer = offer(101);
		save(offer);
		done = false;
		// Ann shares her saved offer 101 with Bob, her only friend, so it appears in Bob's shared
		// list.
		new ShareOfferTask((msg, ter) -> done = true, app, offer,
				new ArrayList<Integer>(Arrays.asList(app.getFriends().get(0).friend_id))).execute();
		waitFor(() -> done);
		// Bob saves 102 and buys 108. The second sign-in reloads his lists before the cloud opens.
		signIn(BOB, PW);
		save(offer(102));
		buy(offer(108));
		signIn(BOB, PW);
		cloud = launch(ValueCloud.class);
		settle();
		screenshot(cloud, "my_cloud");
		ListView saved = cloud.findViewById(R.id.saved_list), shared = cloud.findViewById(R.id.shared_list),
				luxe = cloud.findViewById(R.id.luxe_list);
		assertEquals(102, ((Offer) saved.getItemAtPosition(0)).offer_id);
		assertEquals(108, ((Offer) luxe.getItemAtPosition(0)).offer_id);
		// One shared offer gives two rows. Row 0 is the sharer's header with Ann's name and opens
		// nothing. Row 1 is offer 101 and opens its detail.
		assertEquals(2, shared.getCount());
		assertEquals("Ann Lee", ((TextView) row(shared, 0).findViewById(R.id.friend_name)).getText().toString());
		tapRow(shared, 0);
		assertNull(shadowOf(cloud).getNextStartedActivity());
		tapRow(shared, 1);
		intent = shadowOf(cloud).getNextStartedActivity();
		assertEquals(DetailStoreRedeemTabs.class.getName(), intent.getComponent().getClassName());
		assertEquals(OzState.VALUE_CLOUD, intent.getSerializableExtra("com.eldalia.android.ozshop.OzState"));
		// Tapping the offer row also makes it the app's current offer.
		assertEquals(101, app.getCurrentOffer().offer_id);

		// Bob redeems his saved offer and saves another: the reload lists the new one only
		Offer bookmark = (Offer) saved.getItemAtPosition(0);
		redeem(bookmark);
		// redeem sets only user_offer_id, so the redeemed flag is set here on the listed object
		// itself.
		bookmark.redeemed = true;
		save(offer(103));
		shadowOf(cloud).clickMenuItem(R.id.reload);
		// dialog() is dereferenced at once, so a dialog must exist by now. Once it stops showing,
		// the reloaded lists are read.
		waitFor(() -> !dialog().isShowing());
		settle();
		// Only 103 is left, because the redeemed 102 is no longer listed as saved.
		assertEquals(1, saved.getCount());
		assertEquals(103, ((Offer) saved.getItemAtPosition(0)).offer_id);
	}

	@Test
	public void aFailedRecordOfFacebookPostsIsShown() {
		signUpAndIn("Ann", "Lee", ANN, PW);
		ValueCloudEdit edit = openEditor();
		// the results of the Facebook posts cannot be recorded once signed out
		HttpRestClient.clearCredentials();
		// The editor is passed as both of the task's first two arguments. With credentials
		// cleared, the failure appears as a dialog with the not-signed-in message.
		new RecordSocialSharingResultsTask(edit, edit, new long[][] {{0, 0}}).execute();
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals(app.getString(R.string.user_not_logged), dialogMessage());
	}

	@Test
	public void checkedOffersAreDeletedButGoldenOnesKept() {
		signUpAndIn("Ann", "Lee", ANN, PW);
		save(offer(101));
		save(offer(102));
		buy(offer(108));
		signIn(ANN, PW);
		ValueCloudEdit edit = openEditor();
		// Checking a saved row toasts that offer's closest store. Row 0 is 101, the offer that is
		// later gone.
		tapRow(edit.findViewById(R.id.saved_list), 0);
		assertEquals("Closest Store: Lincoln Square Books", toast());
		tapRow(edit.findViewById(R.id.luxe_list), 0);
		screenshot(edit, "value_cloud_edit");
		// With a golden offer checked, delete shows the not-deleted notice and then finishes the
		// editor. The saved 101 goes and the purchased 108 stays.
		tap(edit, R.id.delete_selected_btn);
		assertEquals(app.getString(R.string.luxe_offers_not_deleted), dialogMessage());
		waitFor(edit::isFinishing);
		assertEquals(102, app.getSearchResultsPagedByOffer(OzState.SAVED).getOffers().get(0).offer_id);
		assertEquals(1, app.getSearchResultsPagedByOffer(OzState.SAVED).getOffers().size());
		// A fresh sign-in shows that the purchased list still holds 108.
		signIn(ANN, PW);
		assertEquals(108, app.getSearchResultsPagedByOffer(OzState.PURCHASED).getOffers().get(0).offer_id);
	}

	@Test
	public void severalOffersAreRedeemedOneByOneThenShared() throws Exception {
		signUpAndIn("Ann", "Lee", ANN, PW);
		befriend(ANN, "Bob", "Stone", BOB);
		save(offer(101));
		save(offer(102));
		save(offer(103));
		signIn(ANN, PW);
		// Ann has logged in to Facebook earlier, so the posts go out without a login
		Session.open();
		// her friends and purchased offers arrive after the editor has opened
		ArrayList<Friend> friends = app.getFriends();
		SearchResultsPagedByOffer purchased = app.getSearchResultsPagedByOffer(OzState.PURCHASED);
		app.setFriends(null);
		// The cast picks which setSearchResults overload receives the null.
		app.setSearchResults(OzState.PURCHASED, (SearchResultsPagedByOffer) null);
		ValueCloudEdit edit = openEditor();
		app.setFriends(friends);
		app.setSearchResults(OzState.PURCHASED, purchased);
		// Waits for the editor's dialog to close, after the friends and purchased results have
		// been put back.
		waitFor(() -> !dialog().isShowing());
		ListView saved = edit.findViewById(R.id.saved_list);
		// 101 is at Lincoln Square Books, 103 at Prairie Bean Coffee
		tapRow(saved, 0);
		tapRow(saved, 2);
		tap(edit, R.id.redeem_selected_btn);
		assertEquals(app.getString(R.string.offer_store_not_same), dialogMessage());
		// Offers at different stores are refused together. Tapping row 2 again unchecks 103, and
		// row 1 checks 102, which is at the same store as 101.
		tapRow(saved, 2);
		tapRow(saved, 1);
		tap(edit, R.id.redeem_selected_btn);
		View redeem = dialog().findViewById(R.id.accept_button).getRootView();
		// 7 is the reward for redeeming 101 and 102 together, the 7 in the tally below.
		assertEquals("7", ((TextView) redeem.findViewById(R.id.pip_rewards)).getText().toString());
		redeem.findViewById(R.id.accept_button).performClick();
		Offer first = (Offer) ((Gallery) edit.findViewById(R.id.redeem_gallery)).getItemAtPosition(0);
		// Idles the main looper past the countdown. Only then can the first offer turn redeemed.
		stay();
		waitFor(() -> first.redeemed);
		screenshot(edit, "multi_redeem");
		// back from another screen in the middle of the gallery
		new Instrumentation().callActivityOnPause(edit);
		new Instrumentation().callActivityOnResume(edit);
		// next_btn moves to the second offer in the redeem gallery. After that offer is redeemed,
		// the same button reads done and opens the share dialog.
		tap(edit, R.id.next_btn);
		Offer second = (Offer) ((Gallery) edit.findViewById(R.id.redeem_gallery)).getItemAtPosition(1);
		stay();
		waitFor(() -> second.redeemed);
		assertEquals(app.getString(R.string.done), text(edit, R.id.next_btn));
		tap(edit, R.id.next_btn);
		View shareDialog = dialog().findViewById(R.id.share_button).getRootView();
		assertEquals(app.getString(R.string.Offers_Redeemed),
				((TextView) shareDialog.findViewById(R.id.offer_redeemed_text)).getText().toString());
		shareDialog.findViewById(R.id.toggleButton_fb).performClick();
		shareDialog.findViewById(R.id.share_button).performClick();
		waitFor(edit::isFinishing);
		settle();
		signIn(ANN, PW);
		// 30 + 7 for the redeems + 2 check-ins of 5 + 2 for each share + 3 for each Facebook post
		assertEquals(57, app.getTokens().getAvailable());
		// The two redeemed offers leave 103 as the first saved offer.
		assertEquals(103, app.getSearchResultsPagedByOffer(OzState.SAVED).getOffers().get(0).offer_id);
		signIn(BOB, PW);
		// Both redeemed offers reached Bob as shared offers.
		assertEquals(2, app.getSearchResultsPagedByOffer(OzState.SHARED).getOffers().size());
	}

	// ---- helpers: the server's state changes only through the app's own tasks

	private ValueCloudEdit openEditor() {
		// The manage button starts the editor, and next returns the screen that tap started.
		ValueCloud cloud = launch(ValueCloud.class);
		tap(cloud, R.id.manage_button);
		return (ValueCloudEdit) next(cloud);
	}

	/** Taps an empty list's button and checks the screen it opens. */
	private static Intent assertStarts(Activity cloud, int empty, Class<?> screen) {
		View section = cloud.findViewById(empty);
		assertEquals(View.VISIBLE, section.getVisibility());
		section.findViewById(R.id.empty_list_btn).performClick();
		Intent intent = shadowOf(cloud).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Each empty button also finishes the cloud, which is why callers launch a new ValueCloud
		// for every check.
		assertTrue(cloud.isFinishing());
		return intent;
	}

	/** Stays on the shown offer for longer than the redeem countdown. */
	private static void stay() {
		// 600 ms must be longer than the redeem countdown. If the countdown grows, this value must
		// grow with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * Saves the offer for the signed-in user and blocks until the task's callback has run.
	 */
	private void save(Offer o) {
		done = false;
		new SaveOfferTask((msg, id) -> done = true, o).execute();
		waitFor(() -> done);
	}

	/**
	 * Follows the same pattern as save, using PurchaseOfferTask for the signed-in user.
	 */
	private void buy(Offer o) {
		done = false;
		new PurchaseOfferTask((msg, ter) -> done = true, app, o).execute();
		waitFor(() -> done);
	}

	/** A new user who becomes the signed-in user's friend (invited, then accepting); the first user is signed in again. */
	private void befriend(String me, String first, String last, String email) {
		signUp(first, last, email, PW, "", "");
		// The new user signs in and invites me. Then me signs in and accepts a pending request.
		signIn(email, PW);
		done = false;
		new FriendInviteTask(msg -> done = true, new ArrayList<String>(Arrays.asList(me))).execute();
		waitFor(() -> done);
		signIn(me, PW);
		// get(0) takes the first pending request, so me must have no older request waiting.
		FriendRequest req = app.getFriendRequests().get(0);
		done = false;
		new FriendAcceptTask(msg -> done = true, new ArrayList<Integer>(Arrays.asList(req.friend_request_id))).execute();
		waitFor(() -> done);
		// The last sign-in reloads me's data, so getFriends includes the new friend.
		signIn(me, PW);
	}

	/**
	 * Looks the offer up among the signed-in user's NEARBY results and fails the test if it is
	 * absent.
	 */
	private Offer offer(int id) {
		for (Offer o : app.getSearchResults(OzState.NEARBY).getOffers())
			if (o.offer_id == id)
				return o;
		throw new AssertionError("no offer " + id);
	}

	private void redeem(Offer o) {
		done = false;
		// The callback asserts a null message, so a failed redeem fails the test. It stores
		// ter.extra as the offer's user_offer_id.
		new RedeemOfferTask((id, msg, ter) -> {
			assertNull(msg);
			o.user_offer_id = ter.extra;
			done = true;
		}, app, o).execute();
		waitFor(() -> done);
	}
}
