/*
 * Checks Home after a fresh sign-up: both trinket counters read 30, the friend-request badge is
 * hidden because there are no requests, and each of six buttons starts its own screen. Buttons and
 * their expected screens are parallel arrays matched by index, so adding a button means adding its
 * screen at the same position.
 */
package com.eldalia.android.ozshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.eldalia.android.ozshop.activities.AboutActivity;
import com.eldalia.android.ozshop.activities.FriendsActivity;
import com.eldalia.android.ozshop.activities.GoldStore;
import com.eldalia.android.ozshop.activities.HomeActivity;
import com.eldalia.android.ozshop.activities.Nearby;
import com.eldalia.android.ozshop.activities.SettingsActivity;
import com.eldalia.android.ozshop.activities.ValueCloud;

import org.junit.Test;

/** Home shows the trinkets and badges and leads to each main screen. */
public class HomeTest extends OzTestCase {

	@Test
	public void homeShowsTrinketsAndOpensEachScreen() {
		// An empty address book is registered before any screen that may query contacts is opened.
		DeviceContacts.install();
		signUpAndIn("Ann", "Lee", "ann@example.com", "secret12");
		HomeActivity home = launch(HomeActivity.class);
		assertEquals("30", text(home, R.id.token_points));
		assertEquals("30", text(home, R.id.points_count));
		assertEquals(View.GONE, home.findViewById(R.id.friend_requests).getVisibility());

		int[] buttons = {R.id.nearby_image, R.id.value_cloud_btn, R.id.golden_offer_store_btn,
				R.id.friends_button, R.id.settings_button, R.id.about_button};
		Class<?>[] screens = {Nearby.class, ValueCloud.class, GoldStore.class,
				FriendsActivity.class, SettingsActivity.class, AboutActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			tap(home, buttons[i]);
			// next(home) is the screen Home just started, so each tap is checked in turn while
			// Home stays the starting point.
			Activity screen = next(home);
			assertEquals(screens[i], screen.getClass());
			// The opened screen must not close itself straight away.
			assertFalse(screen.isFinishing());
		}
	}
}
