/*
 * Takes a new user from the launch screens through sign-up and sign-in, by e-mail and by Facebook,
 * and also covers password reset and the terms and privacy screens. Each test taps a button,
 * builds the screen that the tap started with next, and hands back the result of any screen
 * started for a result with returnResult before it reads the screen that follows. Outcomes are
 * read from dialog messages, view text and visibility, and from the account the server last sent,
 * which accountName parses from shared preferences. signUp only makes the account on the server,
 * so tests that need a signed-in app also set the user or sign in.
 */
package com.eldalia.android.ozshop;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.eldalia.android.ozshop.OzApplication.OzState;
import com.eldalia.android.ozshop.activities.HomeActivity;
import com.eldalia.android.ozshop.activities.IntroActivity;
import com.eldalia.android.ozshop.activities.PrivacyDocActivity;
import com.eldalia.android.ozshop.activities.SigninActivity;
import com.eldalia.android.ozshop.activities.SignupActivity;
import com.eldalia.android.ozshop.activities.SignupOrSignIn;
import com.eldalia.android.ozshop.activities.TermsDocActivity;
import com.eldalia.android.ozshop.tasks.LogInFBTask;
import com.facebook.Session;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** Launch, sign up, sign in, password reset, terms and privacy. */
public class SignupSigninTest extends OzTestCase {

	/**
	 * Fills every sign-up field with valid values apart from the given e-mail, zip and year
	 * position; the month is fixed at position 4. Callers then overwrite single fields to trip one
	 * check at a time.
	 */
	private static void fillSignup(Activity signup, String email, String zip, int year) {
		type(signup, R.id.first_name_entry, "Ann");
		type(signup, R.id.last_name_entry, "Lee");
		type(signup, R.id.email_entry, email);
		type(signup, R.id.pswd_entry, "secret12");
		type(signup, R.id.confirm_pswd_entry, "secret12");
		type(signup, R.id.zip_entry, zip);
		choose(signup, R.id.month_spinner, 4);
		choose(signup, R.id.year_spinner, year);
	}

	/** Taps OK on the sign-up dialog and hands the result back to the chooser. */
	private Activity finishSignup(SignupOrSignIn chooser, Activity signup, String email) {
		// The expected text is the success string with EMAIL replaced by the address, so the wait
		// also confirms which address was used.
		waitFor(() -> dialogMessage().equals(
				app.getString(R.string.successful_signed_up).replace("EMAIL", email)));
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(signup.isFinishing());
		// The sign-up screen is finishing only after OK is tapped; its result goes back to the
		// chooser, and the screen the chooser starts next is returned.
		returnResult(chooser, signup);
		return next(chooser);
	}

	@Test
	public void launchLeadsToSignUpOrSignInAndASavedSignInResumes() {
		IntroActivity intro = launch(IntroActivity.class);
		tap(intro, R.id.continue_button);
		assertTrue(next(intro) instanceof SignupOrSignIn);

		// setAuthorizedUser stores the credentials the way a past sign-in would, and calling
		// onCreate again acts as the next launch, which loads data with them.
		signUp("Ann", "Lee", "ann@example.com", "secret12", "", "");
		app.setAuthorizedUser("ann@example.com", "secret12", "", "");
		app.onCreate(); // the next launch
		// The account and the nearby results load in the background; Continue is tapped only after
		// both have arrived.
		waitFor(() -> app.isLoaded(OzState.NEARBY) && accountName() != null);
		assertEquals("Ann Lee", accountName());
		intro = launch(IntroActivity.class);
		tap(intro, R.id.continue_button);
		assertTrue(next(intro) instanceof HomeActivity);
	}

	@Test
	public void signUpWithEmailEndsOnHome() {
		SignupOrSignIn chooser = launch(SignupOrSignIn.class);
		tap(chooser, R.id.signup_oz_btn);
		Activity signup = next(chooser);
		fillSignup(signup, "ann@example.com", "62701", 30);
		choose(signup, R.id.gender_spinner, 2);
		tap(signup, R.id.signup_btn);
		assertTrue(finishSignup(chooser, signup, "ann@example.com") instanceof HomeActivity);
		waitFor(() -> accountName() != null && app.isLoaded(OzState.NEARBY));
		assertTrue(app.isSignedIn());
		// After sign-up, the server's count of available tokens for the new user must be 30.
		assertEquals("30", "" + app.getTokens().getAvailable());
	}

	@Test
	public void signUpChecksEachField() {
		Activity signup = launch(SignupActivity.class);
		// Each case breaks one field: first name, e-mail or zip. The last column is the name of
		// the expected message's string resource, which is looked up by name when the test runs.
		String[][] cases = {{"", "ann@example.com", "62701", "first_name_error"},
				{"Ann", "ann.example.com", "62701", "enter_email"},
				{"Ann", "ann@example.com", "6270", "zip_error"}};
		for (String[] c : cases) {
			// The form is refilled before each case, so only the broken field differs from a valid
			// form.
			fillSignup(signup, c[1], c[2], 30);
			type(signup, R.id.first_name_entry, c[0]);
			tap(signup, R.id.signup_btn);
			assertEquals(app.getString(app.getResources().getIdentifier(c[3], "string",
					app.getPackageName())), dialogMessage());
		}
		fillSignup(signup, "ann@example.com", "62701", 30);
		type(signup, R.id.confirm_pswd_entry, "secret13");
		tap(signup, R.id.signup_btn);
		assertEquals(app.getString(R.string.pswds_no_match), dialogMessage());
		// Year position 2 is rejected with the less_than_5 message.
		fillSignup(signup, "ann@example.com", "62701", 2);
		tap(signup, R.id.signup_btn);
		assertEquals(app.getString(R.string.less_than_5), dialogMessage());
	}

	@Test
	public void signUpWithFacebookFillsTheFormFromFacebookAgainAfterBack() {
		IntroActivity intro = launch(IntroActivity.class);
		tap(intro, R.id.continue_button);
		SignupOrSignIn chooser = (SignupOrSignIn) next(intro);
		tap(chooser, R.id.signup_fb_btn);
		// The first Facebook sign-up screen is left with Back; tapping again must fill the form
		// from Facebook a second time.
		next(chooser).onBackPressed();
		tap(chooser, R.id.signup_fb_btn);
		Activity signup = next(chooser);
		// Name and birthday come from Facebook, so those fields are hidden and only the e-mail is
		// shown filled in.
		assertEquals("ann.lee@example.com", text(signup, R.id.email_entry));
		assertEquals(View.GONE, signup.findViewById(R.id.first_name_entry).getVisibility());
		assertEquals(View.GONE, signup.findViewById(R.id.month_spinner).getVisibility());
		type(signup, R.id.pswd_entry, "secret12");
		type(signup, R.id.confirm_pswd_entry, "secret13");
		type(signup, R.id.zip_entry, "62701");
		tap(signup, R.id.signup_btn);
		assertEquals(app.getString(R.string.pswds_no_match), dialogMessage());
		type(signup, R.id.confirm_pswd_entry, "secret12");
		tap(signup, R.id.signup_btn);
		assertTrue(finishSignup(chooser, signup, "ann.lee@example.com") instanceof HomeActivity);
		waitFor(() -> accountName() != null);
		assertEquals("Ann Lee", accountName());
		// The account carries the Facebook id: a Facebook sign-in with it succeeds.
		final String[] answer = {null, null};
		new LogInFBTask(msg -> {
			answer[0] = msg;
			answer[1] = "done";
		}, app, "100001", "fb-token-100001").execute();
		waitFor(() -> answer[1] != null);
		assertTrue(answer[0], answer[0] == null || answer[0].length() <= 3);
	}

	@Test
	public void aFacebookBirthdayWithoutItsYearIsAskedFor() throws Exception {
		// Copies the Facebook data file with the year removed from the birthday and points the
		// facebook.data property at the copy, so the session opened below is built from the
		// changed data.
		Path data = Files.createTempFile("facebook", ".json");
		Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/facebook.json")), "UTF-8")
				.replace("04/15/1990", "04/15").getBytes("UTF-8"));
		System.setProperty("facebook.data", data.toString());
		try {
			Session session = Session.open();
			app.setFBUser(session.getUser(), session.getAccessToken());
			Activity signup = launch(SignupActivity.class);
			// Without a year, the birthday is incomplete, so the month spinner stays visible for
			// the user to fill in.
			assertEquals(View.VISIBLE, signup.findViewById(R.id.month_spinner).getVisibility());
		} finally {
			// Cleared in finally, so later tests get the unchanged data even if an assertion
			// fails.
			System.clearProperty("facebook.data");
		}
	}

	@Test
	public void signInWithEmailEndsOnHome() {
		signUp("Ann", "Lee", "ann@example.com", "secret12", "", "");
		SignupOrSignIn chooser = launch(SignupOrSignIn.class);
		tap(chooser, R.id.signin_oz_btn);
		SigninActivity signin = (SigninActivity) next(chooser);
		// An e-mail without an at sign is refused before any request, so its message is checked at
		// once; a wrong password needs the server's answer and is waited for.
		type(signin, R.id.email_entry, "ann.example.com");
		tap(signin, R.id.signin_btn);
		assertEquals(app.getString(R.string.enter_email), dialogMessage());
		type(signin, R.id.email_entry, "ann@example.com");
		type(signin, R.id.pswd_entry, "wrong123");
		tap(signin, R.id.signin_btn);
		waitFor(() -> app.getString(R.string.login_incorrect).equals(dialogMessage()));
		type(signin, R.id.pswd_entry, "secret12");
		tap(signin, R.id.signin_btn);
		waitFor(signin::isFinishing);
		returnResult(chooser, signin);
		assertTrue(next(chooser) instanceof HomeActivity);
		assertTrue(app.isSignedIn());
		// By the time Home is built, signing in has also loaded the value-cloud and gold-store
		// lists.
		assertTrue(app.isLoaded(OzState.VALUE_CLOUD) && app.isLoaded(OzState.GOLD_STORE));
		assertEquals("Ann Lee", accountName());
	}

	@Test
	public void signInWithFacebookEndsOnHome() {
		// The account is made with the same Facebook id and token that the Facebook sign-ins in
		// these tests use, so the tap signs in directly and the chooser finishes without opening a
		// sign-in screen.
		signUp("Ann", "Lee", "ann.lee@example.com", "secret12", "100001", "fb-token-100001");
		SignupOrSignIn chooser = launch(SignupOrSignIn.class);
		tap(chooser, R.id.signin_fb_btn);
		waitFor(chooser::isFinishing);
		assertTrue(next(chooser) instanceof HomeActivity);
		assertTrue(app.isSignedIn());
		assertEquals("Ann Lee", accountName());
	}

	@Test
	public void forgotPasswordResetsAKnownAddressOnly() {
		signUp("Ann", "Lee", "ann@example.com", "secret12", "", "");
		Activity signin = launch(SigninActivity.class);
		type(signin, R.id.email_entry, "ann@example.com");
		tap(signin, R.id.forgot_pswd);
		// A reset succeeds for the address that signed up; for an unknown address, the wait ends
		// on any message other than the reset one.
		waitFor(() -> app.getString(R.string.your_pswd_is_reset).equals(dialogMessage()));
		type(signin, R.id.email_entry, "bob@example.com");
		tap(signin, R.id.forgot_pswd);
		waitFor(() -> !app.getString(R.string.your_pswd_is_reset).equals(dialogMessage()));
		assertTrue(dialogMessage().length() > 3);
	}

	@Test
	public void termsAndPrivacyOpenFromSignUp() {
		Activity signup = launch(SignupActivity.class);
		tap(signup, R.id.terms_conditions);
		Activity terms = next(signup);
		assertTrue(terms instanceof TermsDocActivity);
		// When opened from sign-up, the terms screen's back button carries the sign-up label.
		assertEquals(app.getString(R.string.sign_up), text(terms, R.id.back_button));
		// Tapped on the sign-up screen while terms is still open; next reads the screen that
		// sign-up started last, so it returns the privacy screen.
		tap(signup, R.id.privacy_policy);
		Activity privacy = next(signup);
		assertTrue(privacy instanceof PrivacyDocActivity);
		assertNotNull(privacy.findViewById(R.id.webview_privacy));
		tap(privacy, R.id.back_button);
		assertTrue(privacy.isFinishing());
	}
}
