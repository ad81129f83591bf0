package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;

/**
 * The hub after sign-in: leads to Nearby, the Value Cloud, the golden offer store, friends,
 * settings and about, and shows the user's trinkets and the new friend requests and shared offers.
 */
public class HomeActivity extends Activity {

	private OzApplication app;
	private TextView availableTokens;
	private TextView lifetimeTokens;
	private TextView friendRequestsBadge;
	private TextView sharedOffersBadge;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OzApplication) getApplication();
		// Only a sign-in leads here, so the screens that close themselves after a sign-out may
		// stay open again.
		OzApplication.SIGN_OUT = false;

		setContentView(R.layout.home_screen);
		availableTokens = (TextView) findViewById(R.id.token_points);
		lifetimeTokens = (TextView) findViewById(R.id.points_count);
		friendRequestsBadge = (TextView) findViewById(R.id.friend_requests);
		sharedOffersBadge = (TextView) findViewById(R.id.new_shared_offers);

		findViewById(R.id.nearby_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.setNearbyTabSelection(OfferStoreTabsActivity.TAB1_STORES_INDEX);
				startActivity(new Intent(HomeActivity.this, Nearby.class));
			}
		});
		setOpens(R.id.value_cloud_btn, ValueCloud.class);
		setOpens(R.id.cloud_image, ValueCloud.class);
		setOpens(R.id.golden_offer_store_btn, GoldStore.class);
		setOpens(R.id.friends_button, FriendsActivity.class);
		setOpens(R.id.settings_button, SettingsActivity.class);
		setOpens(R.id.about_button, AboutActivity.class);

		// A re-created screen has handled its request already
		if (savedInstanceState == null) {
			handleState(getIntent());
		}
	}

	// Home is singleTop, so a request sent while it is open comes here
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleState(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a sign-out this screen only closes, as ValueCloud and GoldStore do.
		if (OzApplication.SIGN_OUT) {
			finish();
		}
		availableTokens.setText("" + app.getTokens().getAvailable());
		lifetimeTokens.setText("" + app.getTokens().getLifetimeTotal());
		setBadge(friendRequestsBadge, app.getFriendRequestBadgeCount());
		setBadge(sharedOffersBadge, app.getSharedOfferBadgeCount());

		// An error left by the screen that sent the user here
		if (app.getErrorString() != null) {
			new AlertDialog.Builder(this).setMessage(app.getErrorString())
					.setPositiveButton(android.R.string.ok, null).show();
			app.setErrorString(null);
		}
	}

	// The screen asked for in the OzState extra; only FRIENDS_ADD opens one
	private void handleState(Intent intent) {
		if (OzApplication.OzState.FRIENDS_ADD == intent.getSerializableExtra("com.eldalia.android.ozshop.OzState")) {
			startActivity(new Intent(this, FriendsAddActivity.class));
		}
	}

	private void setOpens(int viewId, final Class<?> screen) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, screen));
			}
		});
	}

	// A badge shows only while its count is above 0
	private void setBadge(TextView badge, int count) {
		badge.setText("" + count);
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
