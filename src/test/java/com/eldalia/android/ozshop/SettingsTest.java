/*
 * Drives the Settings screen and the screens it opens the way a user would, with the app signed in
 * as a newly made account on the local server that OzTestCase starts and resets before each test.
 * Most tests begin with openSettings, which stores the Settings activity in a field that open then
 * uses to start a child screen from one of its buttons. Results are read from labels, dialog
 * messages, toasts and the app's shared preferences. Two helpers sign in through the sign-in
 * screen or a Facebook sign-in task, to show what the server accepts after a change.
 */
package com.eldalia.android.ozshop;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.eldalia.android.ozshop.activities.HomeActivity;
import com.eldalia.android.ozshop.activities.IntroActivity;
import com.eldalia.android.ozshop.activities.SigninActivity;
import com.eldalia.android.ozshop.tasks.LogInFBTask;

import org.junit.After;
import org.junit.Test;

/** Settings: account info, password, Facebook connection and sign-out. */
public class SettingsTest extends OzTestCase {

	/**
	 * Credentials of the account openSettings makes; later sign-ins reuse them to check whether
	 * the server still accepts the old password.
	 */
	private static final String ANN = "ann@example.com", PW = "secret12";

	/**
	 * Set by openSettings, so that must run before open or any test that taps a Settings button.
	 */
	private Activity settings;

	/**
	 * BUILD_TYPE is static, so the TEST value set by the sign-out test would otherwise carry over
	 * into the tests that run after it.
	 */
	@After
	public void prodBuild() {
		OzApplication.BUILD_TYPE = "PROD";
	}

	/** Signs Ann up and in and opens Settings from Home. */
	private void openSettings() {
		signUpAndIn("Ann", "Lee", ANN, PW);
		Activity home = launch(HomeActivity.class);
		tap(home, R.id.settings_button);
		settings = next(home);
	}

	/**
	 * Fails inside next if the tap started no screen.
	 */
	private Activity open(int button) {
		tap(settings, button);
		return next(settings);
	}

	/** Taps Save and returns the message of the dialog it shows. */
	private String saveFails(Activity screen, int save) {
		// dialogMessage reads the latest dialog even after it has been closed, so a save that
		// shows no new dialog returns the earlier message rather than an empty one.
		tap(screen, save);
		return dialogMessage();
	}

	/** Signs in on the sign-in screen; true when it closes signed in, false on its error dialog. */
	private boolean signIn(Activity signin, String email, String password) {
		// Keeps the dialog shown before the tap, so the wait below can tell a new answer from an
		// old error.
		AlertDialog before = dialog();
		type(signin, R.id.email_entry, email);
		type(signin, R.id.pswd_entry, password);
		tap(signin, R.id.signin_btn);
		// The progress dialog shown while the request runs is itself the latest dialog for a
		// while, so only a newer, non-progress dialog counts as the answer.
		waitFor(() -> signin.isFinishing() || dialog() != before && !(dialog() instanceof ProgressDialog));
		return signin.isFinishing();
	}

	@Test
	public void editedAccountInfoIsSavedAndShown() {
		openSettings();
		Activity info = open(R.id.edit_personal_info_button);
		assertEquals("Ann", text(info, R.id.first_name_entry));
		// Fields start read-only; the first tap turns the button into Save, and the fields are
		// typed into only after that.
		assertFalse(info.findViewById(R.id.first_name_entry).isEnabled());
		tap(info, R.id.edit_save_button);
		assertEquals("Save", text(info, R.id.edit_save_button));
		type(info, R.id.first_name_entry, "Anna");
		type(info, R.id.email_entry, "anna@example.com");
		type(info, R.id.zip_entry, "62702");
		// Spinners are set and later read back by position, not by value: month 6 and gender 1.
		choose(info, R.id.month_spinner, 6);
		choose(info, R.id.gender_spinner, 1);
		tap(info, R.id.edit_save_button);
		// The toast is the only sign that the update request has finished; waitFor keeps the
		// looper running until it appears.
		waitFor(() -> app.getString(R.string.successful_acct_update).equals(toast()));
		assertEquals("Edit", text(info, R.id.edit_save_button));
		// Gives any requests started by the save time to be answered before the screen is opened
		// again.
		settle();

		// Opened again, the screen shows what the server now holds for the new e-mail address.
		Activity again = open(R.id.edit_personal_info_button);
		assertEquals("Anna", text(again, R.id.first_name_entry));
		assertEquals("anna@example.com", text(again, R.id.email_entry));
		assertEquals("62702", text(again, R.id.zip_entry));
		assertEquals(6, ((Spinner) again.findViewById(R.id.month_spinner)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) again.findViewById(R.id.gender_spinner)).getSelectedItemPosition());
	}

	@Test
	public void accountInfoChecksShowTheirMessages() {
		openSettings();
		Activity info = open(R.id.edit_personal_info_button);
		tap(info, R.id.edit_save_button);
		// Each check is reached in turn: one field is made invalid, Save must show that field's
		// message, and the field is then put right so the next check can be reached. A single
		// space counts as an empty first name.
		type(info, R.id.first_name_entry, " ");
		assertEquals(app.getString(R.string.first_name_error), saveFails(info, R.id.edit_save_button));
		type(info, R.id.first_name_entry, "Ann");
		type(info, R.id.last_name_entry, "");
		assertEquals(app.getString(R.string.last_name_error), saveFails(info, R.id.edit_save_button));
		type(info, R.id.last_name_entry, "Lee");
		type(info, R.id.email_entry, "ann.example.com");
		assertEquals(app.getString(R.string.enter_email), saveFails(info, R.id.edit_save_button));
		type(info, R.id.email_entry, ANN);
		type(info, R.id.zip_entry, "627");
		assertEquals(app.getString(R.string.zip_error), saveFails(info, R.id.edit_save_button));
		type(info, R.id.zip_entry, "62701");
		// Month position 0 is refused as a birthday; with month 4, year position 1 is refused with
		// the less_than_5 message.
		choose(info, R.id.month_spinner, 0);
		assertEquals(app.getString(R.string.bday_error), saveFails(info, R.id.edit_save_button));
		choose(info, R.id.month_spinner, 4);
		choose(info, R.id.year_spinner, 1);
		assertEquals(app.getString(R.string.less_than_5), saveFails(info, R.id.edit_save_button));
		assertEquals("Save", text(info, R.id.edit_save_button));
	}

	@Test
	public void accountScreensOpenBeforeTheAccountHasLoaded() {
		openSettings();
		// With no stored account, the info screen must open with empty fields and gender at
		// position 0, and the password screen must not close at once.
		app.getSharedPreferences(OzApplication.APPLICATION_PREFS, 0).edit()
				.remove(OzApplication.ACCT_INFO).commit();
		Activity info = open(R.id.edit_personal_info_button);
		assertEquals("", text(info, R.id.first_name_entry));
		assertEquals(0, ((Spinner) info.findViewById(R.id.gender_spinner)).getSelectedItemPosition());
		assertFalse(open(R.id.change_password_button).isFinishing());
	}

	@Test
	public void changedPasswordSignsIn() {
		openSettings();
		Activity pswd = open(R.id.change_password_button);
		// Save starts disabled; the password field is tapped first, as a user would, before the
		// checks below.
		assertFalse(pswd.findViewById(R.id.save_button).isEnabled());
		tap(pswd, R.id.pswd_entry);
		// A short password shows enter_pswd before the passwords are compared; a valid one with a
		// different confirmation then shows pswds_no_match.
		type(pswd, R.id.pswd_entry, "short");
		type(pswd, R.id.confirm_pswd_entry, "short");
		assertEquals(app.getString(R.string.enter_pswd), saveFails(pswd, R.id.save_button));
		type(pswd, R.id.pswd_entry, "newpass12");
		assertEquals(app.getString(R.string.pswds_no_match), saveFails(pswd, R.id.save_button));
		type(pswd, R.id.confirm_pswd_entry, "newpass12");
		tap(pswd, R.id.save_button);
		waitFor(() -> app.getString(R.string.successful_acct_update).equals(toast()));
		settle();
		// The last name is stored as it came, with no space added in front.
		assertEquals("Ann Lee", app.getSharedPreferences(OzApplication.APPLICATION_PREFS, 0)
				.getString(OzApplication.NAME, ""));
		// Each sign-in uses a new sign-in screen; the old password must now fail and the new one
		// succeed, showing that the server took the change.
		assertFalse(signIn(launch(SigninActivity.class), ANN, PW));
		assertTrue(signIn(launch(SigninActivity.class), ANN, "newpass12"));
	}

	/**
	 * Null while the Facebook sign-in runs, empty on success, otherwise the task's message.
	 */
	private String fbSignIn;

	private boolean facebookSignsIn() {
		fbSignIn = null;
		// A null message from the task is turned into an empty string, so that null can still mean
		// "running" to the wait below.
		new LogInFBTask(msg -> fbSignIn = msg == null ? "" : msg, app, "100001", "fb-token-100001")
				.execute();
		waitFor(() -> fbSignIn != null);
		return fbSignIn.isEmpty();
	}

	@Test
	public void facebookConnectsAndDisconnects() {
		openSettings();
		assertEquals(app.getString(R.string.connect_facebook), text(settings, R.id.connect_facebook_button));
		tap(settings, R.id.connect_facebook_button);
		waitFor(() -> app.getString(R.string.successful_acct_update).equals(toast()));
		assertEquals(app.getString(R.string.disconnect_facebook), text(settings, R.id.connect_facebook_button));
		// While the account is connected, a Facebook sign-in with the same id succeeds; once it is
		// disconnected, the same sign-in must fail.
		assertTrue(facebookSignsIn());

		tap(settings, R.id.connect_facebook_button);
		assertEquals(app.getString(R.string.fb_disconnect_message), dialogMessage());
		// Clicked directly rather than through tapDialog, so the looper is not idled here; the
		// waitFor below runs it.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.connect_facebook).equals(text(settings, R.id.connect_facebook_button)));
		assertFalse(facebookSignsIn());
	}

	@Test
	public void signOutReturnsToIntroAndSignInWorksAgain() {
		OzApplication.BUILD_TYPE = "TEST";
		openSettings();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.sign_out_button).getVisibility());
		tap(settings, R.id.sign_out_button);
		waitFor(settings::isFinishing);
		assertFalse(app.isSignedIn());
		// Sign-out must also clear the stored user name, which is read here with an empty default.
		assertEquals("", app.getSharedPreferences(OzApplication.APPLICATION_PREFS, 0)
				.getString(OzApplication.UNAME, ""));
		Activity intro = next(settings);
		assertTrue(intro instanceof IntroActivity);

		tap(intro, R.id.continue_button);
		Activity choice = next(intro);
		tap(choice, R.id.signin_oz_btn);
		Activity signin = next(choice);
		// The sign-in screen was started for a result, so its result is handed back to the
		// chooser, which then starts Home.
		assertTrue(signIn(signin, ANN, PW));
		returnResult(choice, signin);
		Activity home = next(choice);
		assertTrue(home instanceof HomeActivity);
		assertFalse(home.isFinishing());
		assertTrue(app.isSignedIn());
	}
}
