/*
 * Drives the friends screens end to end against the app's server. Users are created with
 * signUpAndIn, and invites, accepts and account reloads run the app's own tasks, then wait on a
 * shared done flag. Screens are reached by tapping from Home. Helpers measure and lay out the
 * window so that list rows exist before their text or image pixels are read. A photo is compared
 * by one pixel against the colour given to DeviceContacts or against the placeholder drawable. The
 * address book is emptied before every test, and several tests finish by signing in as another
 * user to check the server side.
 */
package com.eldalia.android.ozshop;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldalia.android.ozshop.activities.FriendsActivity;
import com.eldalia.android.ozshop.activities.FriendsAddActivity;
import com.eldalia.android.ozshop.activities.FriendsEditActivity;
import com.eldalia.android.ozshop.activities.HomeActivity;
import com.eldalia.android.ozshop.other.Friend;
import com.eldalia.android.ozshop.other.FriendInvite;
import com.eldalia.android.ozshop.other.FriendRequest;
import com.eldalia.android.ozshop.tasks.FriendAcceptTask;
import com.eldalia.android.ozshop.tasks.FriendInviteTask;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

/** The friends screens: the list, adding and inviting friends, requests and editing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsTest extends OzTestCase {

	/**
	 * The email and password of the user most tests end up signed in as.
	 */
	private static final String ANN = "ann@example.com", PW = "secret12";
	/**
	 * Task callbacks set this flag and waitFor polls it. Each helper resets it before starting its
	 * task, so one flag serves tasks that run one after another.
	 */
	private boolean done;

	@Before
	public void emptyAddressBook() {
		DeviceContacts.install();
	}

	private static String email(String name) {
		return name.substring(0, name.indexOf(' ')).toLowerCase() + "@example.com";
	}

	/** Each named user signs up and invites Ann, then Ann signs up and has their requests. */
	private void annInvitedBy(String... names) {
		// Each inviter is signed in while sending, so the invite goes out in their name. The main
		// user signs up last and stays signed in.
		for (String name : names) {
			String[] n = name.split(" ");
			signUpAndIn(n[0], n[1], email(name), PW);
			invite(ANN);
		}
		signUpAndIn("Ann", "Lee", ANN, PW);
	}

	private void invite(String... emails) {
		done = false;
		// The varargs are copied into an ArrayList because the task takes one.
		new FriendInviteTask(m -> done = true, new ArrayList<String>(Arrays.asList(emails))).execute();
		waitFor(() -> done);
	}

	/** Accepts the user's first n friend requests, then reloads the account. */
	private void accept(int n) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// subList throws if n exceeds the number of pending requests, so n must not be larger than
		// that.
		for (FriendRequest r : app.getFriendRequests().subList(0, n))
			ids.add(r.friend_request_id);
		done = false;
		new FriendAcceptTask(m -> done = true, ids).execute();
		waitFor(() -> done);
		// Reloads so that the app's friends and requests lists reflect the accept.
		reload();
	}

	/** The user's account as the server holds it, loaded the way the app loads it. */
	private void reload() {
		done = false;
		new GetAccountInfoTask(m -> done = true, app).execute();
		waitFor(() -> done);
	}

	/** Home, then Friends, once the list is shown. */
	private FriendsActivity friendsScreen() {
		Activity home = launch(HomeActivity.class);
		tap(home, R.id.friends_button);
		FriendsActivity friends = (FriendsActivity) next(home);
		// The screen is ready once it has an adapter, or once it shows its empty view when there
		// is nothing to list.
		waitFor(() -> friends.getListAdapter() != null
				|| friends.getListView().getEmptyView().getVisibility() == View.VISIBLE);
		return friends;
	}

	/** Friends, then Add friends. */
	private Activity addScreen() {
		FriendsActivity friends = friendsScreen();
		tap(friends, R.id.add_friends_button);
		return next(friends);
	}

	private ArrayList<String> invitesSent() {
		// Reloads first, because the sent invites are read from the account data.
		reload();
		ArrayList<String> emails = new ArrayList<String>();
		for (FriendInvite i : app.getFriendInvites())
			emails.add(i.email_address);
		return emails;
	}

	/** Row i of a list, as laid out on the screen. */
	private static View row(Activity screen, ListView list, int i) {
		View root = screen.getWindow().getDecorView();
		// Measures and lays out the window at its current size so the ListView creates its child
		// rows; without this, getChildAt would return null.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		return list.getChildAt(i);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int pixel(View row, int id) {
		// Samples the pixel at 5,5 of the image's bitmap, so the view must hold a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap().getPixel(5, 5);
	}

	private int placeholder() {
		// The same pixel of the placeholder shown for a friend with no photo.
		return BitmapFactory.decodeResource(app.getResources(), R.drawable.friend_no_pic50x50).getPixel(5, 5);
	}

	@Test
	public void friendsListShowsContactPicturesAndTheRequestBadge() {
		DeviceContacts.add("Bob Stone", "bob@example.com", "Springfield", "IL", 0xFFCC3333);
		annInvitedBy("Cora Mills", "Bob Stone", "Dan Reed");
		// Three users invite and two are accepted, which leaves one pending request (the badge
		// reads 1) and two friends in the list.
		accept(2);
		FriendsActivity friends = friendsScreen();
		screenshot(friends, "friends_list");
		assertEquals("1", text(friends, R.id.friend_requests));
		assertEquals(View.VISIBLE, friends.findViewById(R.id.friend_requests).getVisibility());
		ListView list = friends.getListView();
		assertEquals(2, list.getCount());
		assertEquals("Bob Stone", text(row(friends, list, 0), R.id.friend_name));
		// The first row's email matches an address-book contact, so it shows that contact's
		// colour; the second row has no contact and shows the placeholder.
		assertEquals(0xFFCC3333, pixel(row(friends, list, 0), R.id.friend_pic));
		assertEquals(placeholder(), pixel(row(friends, list, 1), R.id.friend_pic));
		tap(friends, R.id.home_button);
		assertTrue(friends.isFinishing());
	}

	@Test
	public void inviteByEmailChecksTheAddressThenInvites() {
		signUpAndIn("Cora", "Mills", "cora@example.com", PW);
		annInvitedBy("Bob Stone");
		Activity add = addScreen();
		type(add, R.id.email_entry, "bob.example.com");
		tap(add, R.id.invite_button);
		// An address without @ is rejected, quoted at the start of the invalid-email message.
		assertEquals("\"bob.example.com" + app.getString(R.string.invalid_email), dialogMessage());
		type(add, R.id.email_entry, ANN);
		tap(add, R.id.invite_button);
		// Entering the user's own address gets the cannot-friend-self message.
		assertEquals(app.getString(R.string.cant_friend_self), dialogMessage());
		type(add, R.id.email_entry, "cora@example.com");
		tap(add, R.id.invite_button);
		screenshot(add, "invite_confirm");
		// A valid new address is confirmed in a dialog before it is invited.
		assertTrue(dialogMessage().startsWith("Inviting 1 friend to OzShop"));
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("cora@example.com"), invitesSent());
		// Accepting the pending request makes that inviter a friend, so inviting them again gives
		// the already-friend message.
		accept(1);
		add = addScreen();
		type(add, R.id.email_entry, "bob@example.com");
		tap(add, R.id.invite_button);
		assertEquals(app.getString(R.string.already_friend), dialogMessage());
		// The invited user sees the invite as a request from the inviter.
		signIn("cora@example.com", PW);
		assertEquals("Ann Lee", app.getFriendRequests().get(0).name);
	}

	@Test
	public void addressBookContactsAreMatchedAndInvited() {
		// Four contacts: one who is a member but not a friend, one who becomes a friend, and two
		// non-members, one with a photo and one with no city or state.
		DeviceContacts.add("Bob Stone", "bob@example.com", "Springfield", "IL", 0);
		DeviceContacts.add("Cora Mills", "cora@example.com", "Chatham", "IL", 0);
		DeviceContacts.add("Eve Park", "eve@example.org", "Peoria", "IL", 0xFF3366CC);
		DeviceContacts.add("Fay Dunn", "fay@example.org", null, null, 0);
		signUpAndIn("Bob", "Stone", "bob@example.com", PW);
		annInvitedBy("Cora Mills");
		accept(1);
		Activity add = addScreen();
		tap(add, R.id.add_addressbook_friends_button);
		// Confirms the dialog asking whether to use the address book.
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		ListView using = add.findViewById(R.id.list_using_eldalia);
		ListView notUsing = add.findViewById(R.id.list_not_using_eldalia);
		waitFor(() -> using.getVisibility() == View.VISIBLE);
		screenshot(add, "address_book_matched");
		// Cora, a friend already, is left out
		assertEquals(1, using.getCount());
		View bob = row(add, using, 0);
		assertEquals("Bob Stone", text(bob, R.id.friend_name));
		assertEquals("Springfield, IL", text(bob, R.id.friend_location));
		assertEquals(placeholder(), pixel(bob, R.id.friend_pic)); // no photo
		assertEquals(2, notUsing.getCount());
		View eve = row(add, notUsing, 0), fay = row(add, notUsing, 1);
		assertEquals("eve@example.org", text(eve, R.id.contact_friend_email));
		assertEquals(0xFF3366CC, pixel(eve, R.id.contact_friend_pic));
		// Eve's row, reused for Fay, who has no city or state, shows no place
		View reused = notUsing.getAdapter().getView(0, null, notUsing);
		// Rebinds a row built for position 0 to position 1. The location must be cleared, not left
		// showing the earlier contact's place.
		assertEquals("", text(notUsing.getAdapter().getView(1, reused, notUsing), R.id.contact_friend_location));
		eve.findViewById(R.id.contacts_friend_select_button).performClick();
		eve.findViewById(R.id.contacts_friend_select_button).performClick();
		// Two clicks on the select button bring up a confirmation; declining it leaves this
		// contact out of the invites, as the final list shows.
		tapDialog(DialogInterface.BUTTON_NEGATIVE);
		bob.findViewById(R.id.friend_select_button).performClick();
		bob.findViewById(R.id.friend_select_button).performClick();
		assertTrue(dialogMessage().contains("Bob Stone"));
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		fay.findViewById(R.id.contacts_friend_select_button).performClick();
		fay.findViewById(R.id.contacts_friend_select_button).performClick();
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		screenshot(add, "address_book_invited");
		// Eve's invite was cancelled, and each invite is sent once
		assertEquals(Arrays.asList("bob@example.com", "fay@example.org"), invitesSent());
	}

	@Test
	public void facebookFriendsWhoAreMembersCanBeAdded() {
		// This user also signs up with a Facebook id and token, and is matched through them below.
		signUp("Bob", "Stone", "bob@example.com", PW, "100002", "fb-token-100002");
		signUpAndIn("Ann", "Lee", ANN, PW);
		Activity add = addScreen();
		tap(add, R.id.add_facebook_friends_button);
		ListView using = add.findViewById(R.id.list_using_eldalia);
		waitFor(() -> using.getVisibility() == View.VISIBLE);
		screenshot(add, "facebook_matched");
		// Cora Mills, the other Facebook friend, has no account
		assertEquals(1, using.getCount());
		View bob = row(add, using, 0);
		assertEquals("Bob Stone", text(bob, R.id.friend_name));
		assertEquals("Springfield, IL", text(bob, R.id.friend_location));
		assertNotEquals(placeholder(), pixel(bob, R.id.friend_pic)); // the Facebook picture
		bob.findViewById(R.id.friend_select_button).performClick();
		bob.findViewById(R.id.friend_select_button).performClick();
		// The Facebook match is invited through the same confirmation flow as address-book
		// contacts.
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		// then a typed address is invited, not Bob again
		type(add, R.id.email_entry, "zed@example.org");
		tap(add, R.id.invite_button);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		// Only the matched member and the typed address are invited.
		assertEquals(Arrays.asList("bob@example.com", "zed@example.org"), invitesSent());
	}

	@Test
	public void screensOpenedBeforeTheFriendsLoadWaitForThem() {
		// No one is signed in, so the friends are not loaded
		FriendsActivity friends = launch(FriendsActivity.class);
		// Called directly to end the ready wait as a timeout would.
		friends.timerCheckReadyComplete(); // the wait times out
		waitFor(() -> friends.getListView().getEmptyView().getVisibility() == View.VISIBLE);
		// should Add friends wait for them in a loop, starting a timer each pass, they are given an
		// empty list once fifty timers run
		Thread loaded = new Thread(() -> {
			try {
				while (Thread.getAllStackTraces().keySet().stream()
						.filter(t -> t.getName().startsWith("Timer-")).count() < 50)
					Thread.sleep(10);
				app.setFriends(new ArrayList<Friend>());
			} catch (InterruptedException e) {
			}
		});
		loaded.start();
		Activity add = launch(FriendsAddActivity.class);
		loaded.interrupt();
		// A null list means the screen opened without starting fifty timers.
		assertNull("the screen waited for the friends", app.getFriends());
		// Signing in afterwards loads the friends into the already open screen, which then shows
		// its empty message.
		signUpAndIn("Ann", "Lee", ANN, PW);
		TextView using = add.findViewById(R.id.list_using_eldalia_empty);
		waitFor(() -> using.getText().toString().equals(app.getString(R.string.facebook_friends_none_and_contacts_not_sent)));
		type(add, R.id.email_entry, "zed@example.org");
		tap(add, R.id.invite_button);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("zed@example.org"), invitesSent());
	}

	@Test
	public void requestsAreAcceptedOrDeclinedAndInvitesSentListed() {
		annInvitedBy("Bob Stone", "Cora Mills", "Dan Reed");
		// An invite to someone without an account shows up under the sent invites.
		invite("zed@example.org");
		FriendsActivity friends = friendsScreen();
		tap(friends, R.id.view_requests_button);
		ListActivity requests = (ListActivity) next(friends);
		ListView list = requests.getListView();
		assertEquals(3, list.getCount());
		tap(requests, R.id.accept_button);
		// Accepting with nothing checked shows only a toast.
		assertEquals(app.getString(R.string.select_request), toast());
		row(requests, list, 0).findViewById(R.id.request_checkbox).performClick();
		tap(requests, R.id.accept_button);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		// Accepting the checked first request drops the list from three to two.
		waitFor(() -> list.getCount() == 2);
		row(requests, list, 0).findViewById(R.id.request_checkbox).performClick();
		tap(requests, R.id.decline_button);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> list.getCount() == 1);
		screenshot(requests, "friend_requests");
		assertEquals("Dan Reed", text(row(requests, list, 0), R.id.friend_name));
		ListView sent = requests.findViewById(R.id.request_invites_list_sent);
		assertEquals(1, sent.getCount());
		assertEquals("zed@example.org", text(row(requests, sent, 0), R.id.email));
		// The accepted request becomes the only friend, on both users' accounts.
		assertEquals("Bob Stone", app.getFriends().get(0).name);
		assertEquals(1, app.getFriends().size());
		signIn("bob@example.com", PW);
		assertEquals("Ann Lee", app.getFriends().get(0).name);
	}

	@Test
	public void editDeletesTheCheckedFriends() {
		annInvitedBy("Bob Stone", "Cora Mills");
		accept(2);
		FriendsActivity friends = friendsScreen();
		tap(friends, R.id.edit_button);
		ListActivity edit = (ListActivity) next(friends);
		ListView list = edit.getListView();
		// Clicking a row checks it; Done then deletes the checked friends.
		list.performItemClick(row(edit, list, 0), 0, 0);
		screenshot(edit, "friends_edit");
		tap(edit, R.id.done_button);
		waitFor(() -> list.getCount() == 1);
		assertEquals("Cora Mills", text(row(edit, list, 0), R.id.checked_txt));
		// a screen closed while deleting takes its progress dialog with it
		ActivityController<FriendsEditActivity> again = Robolectric.buildActivity(FriendsEditActivity.class).setup();
		again.get().getListView().performItemClick(row(again.get(), again.get().getListView(), 0), 0, 0);
		tap(again.get(), R.id.done_button);
		again.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		signIn("bob@example.com", PW);
		// After both deletes, this user has no friends left on the server.
		assertTrue(app.getFriends().isEmpty());
	}
}
