/*
 * Checks that a shared offer link resolves only to BrowseActivity, and that BrowseActivity
 * finishes after starting either the offer's detail tabs or Home, tagged with the HOME state. Each
 * test signs a user up and in first. follow() then builds BrowseActivity with the link, waits
 * until it finishes and returns the intent it started. The tests inspect that intent's target
 * class and the offer the app made current.
 */
package com.eldalia.android.ozshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.eldalia.android.ozshop.activities.BrowseActivity;
import com.eldalia.android.ozshop.activities.DetailStoreRedeemTabs;
import com.eldalia.android.ozshop.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A link to an offer opens it through BrowseActivity. */
public class DeepLinkTest extends OzTestCase {

	/** Opens the link as the system does and returns the screen BrowseActivity hands over to. */
	private Intent follow(Intent link) {
		// setup() runs create, start and resume, so BrowseActivity has handled the intent before
		// the wait begins.
		Activity browse = Robolectric.buildActivity(BrowseActivity.class, link).setup().get();
		// The next started intent is read only after BrowseActivity is finishing; read before
		// that, it could be missing.
		waitFor(browse::isFinishing);
		Intent started = shadowOf(browse).getNextStartedActivity();
		// Every handover, whether to an offer or to Home, must carry the HOME state under this
		// extra key.
		assertEquals(OzApplication.OzState.HOME,
				started.getSerializableExtra("com.eldalia.android.ozshop.OzState"));
		return started;
	}

	private static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	@Test
	public void linkOpensTheOffer() {
		signUpAndIn("Ann", "Lee", "ann@example.com", "secret12");
		// the link of an offer posted to Facebook (fb_post_offer_url)
		Intent link = view("http://api.shop.example/share/0/offer.108");
		// resolveActivity matches the link against the manifest's intent filters.
		ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
		assertEquals(BrowseActivity.class.getName(), handler.activityInfo.name);
		// A link on another host resolves to nothing, so only the share host opens the app.
		assertNull(app.getPackageManager().resolveActivity(view("https://example.com/offer.108"), 0));

		Intent started = follow(link);
		assertEquals(DetailStoreRedeemTabs.class.getName(), started.getComponent().getClassName());
		// The link's last segment, offer.108, names offer 108, which BrowseActivity has made the
		// app's current offer.
		assertEquals(108, app.getCurrentOffer().offer_id);
		// offer 108 is listed by Lincoln Square Books and Prairie Bean Coffee
		assertEquals(2, app.getCurrentOffer().localStoreObjs.size());
	}

	@Test
	public void unknownOfferOrNoLinkEndsOnHome() {
		signUpAndIn("Ann", "Lee", "ann@example.com", "secret12");
		// An id the server does not know still ends on Home.
		Intent started = follow(view("http://api.shop.example/share/0/offer.999"));
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
		// Home is built from the handed-over intent so that the dialog it shows can be checked.
		Robolectric.buildActivity(HomeActivity.class, started).setup();
		assertEquals("This offer does not exist", dialogMessage());
		assertTrue(dialog().isShowing());
		// The error is shown as a dialog and is not left behind as the app's error string.
		assertNull(app.getErrorString());

		// An intent with no data, as when the app is opened without a link, also ends on Home.
		started = follow(new Intent(app, BrowseActivity.class));
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
	}
}
