/*
 * Drives the About screen from a signed-in home screen. It checks the shown account and version,
 * opens the terms and privacy screens, follows the help and web links, and leaves through the home
 * button.
 */
package com.eldalia.android.ozshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.eldalia.android.ozshop.activities.AboutActivity;
import com.eldalia.android.ozshop.activities.HomeActivity;
import com.eldalia.android.ozshop.activities.PrivacyDocActivity;
import com.eldalia.android.ozshop.activities.TermsDocActivity;

import org.junit.Test;

/** About: who is signed in, the version, terms, privacy and the web links. */
public class AboutTest extends OzTestCase {

	@Test
	public void aboutShowsUserVersionAndDocuments() {
		signUpAndIn("Ann", "Lee", "ann@example.com", "secret12");
		Activity home = launch(HomeActivity.class);
		tap(home, R.id.about_button);
		Activity about = next(home);
		assertTrue(about instanceof AboutActivity);
		assertEquals("ann@example.com", text(about, R.id.signed_in_as));
		assertEquals("Version 1.0", text(about, R.id.version_number));

		tap(about, R.id.terms_button);
		Activity terms = next(about);
		assertEquals(TermsDocActivity.class, terms.getClass());
		// The terms screen's back button is labelled with the about_eldalia string, checked
		// against the app's resources rather than a literal.
		assertEquals(app.getString(R.string.about_eldalia), text(terms, R.id.back_button));
		tap(about, R.id.privacy_button);
		Activity privacy = next(about);
		assertTrue(privacy instanceof PrivacyDocActivity);
		tap(privacy, R.id.back_button);
		assertTrue(privacy.isFinishing());

		tap(about, R.id.help_btn);
		// Help and the web link go out as ACTION_VIEW intents with the link strings as data.
		// getNextStartedActivity returns the started intents in order, one per call.
		Intent help = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(app.getString(R.string.help_link), help.getDataString());
		tap(about, R.id.eldalia_com_button);
		assertEquals(app.getString(R.string.eldalia_link),
				shadowOf(about).getNextStartedActivity().getDataString());
		tap(about, R.id.home_button);
		assertTrue(about.isFinishing());
	}
}
