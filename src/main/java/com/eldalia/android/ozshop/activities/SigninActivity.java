/*
 * Runs the sign-in screen. It checks the email and password, then signs in by running an
 * OfferStoreSearchTask with those credentials. On success it starts several follow-up tasks, and
 * each one reports back through a callback. The shared counter tasksToComplete collects those
 * callbacks; when it runs out, the credentials and stored Facebook values are saved as the
 * authorized user in the application and the activity finishes. A callback carrying an error
 * message shows it and clears the authorized user instead. The screen also offers a password reset
 * and a switch to the sign-up screen.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.SigninHelper;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;
import com.eldalia.android.ozshop.tasks.GoldSearchTask;
import com.eldalia.android.ozshop.tasks.OfferStoreSearchTask;
import com.eldalia.android.ozshop.tasks.PswdResetTask;
import com.eldalia.android.ozshop.tasks.PurchasedSearchTask;
import com.eldalia.android.ozshop.tasks.SavedSearchTask;
import com.eldalia.android.ozshop.tasks.SharedSearchTask;

/**
 * Implementing these callbacks lets each task report back here with an error string, where null or
 * a short string means success.
 */
public class SigninActivity extends Activity implements PswdResetTask.PswdResetter,
	OfferStoreSearchTask.OfferStoreSearcher, GetAccountInfoTask.AcctInfoGetter, GoldSearchTask.GoldSearcher, SavedSearchTask.SavedSearcher,
	SharedSearchTask.SharedSearcher, PurchasedSearchTask.PurchasedSearcher{
	private InputMethodManager imm;
	private TextView forgotPswdClickableText;
	private Button signinButton, notMemeberButton;
	private EditText emailEntry, pswdEntry;
	private AlertDialog tryAgainDialog, okReturnDialog;
	private OzApplication app;
	private Context context;
	private ProgressDialog progressDialog;
	private OfferStoreSearchTask signinRequest;
	/**
	 * uname and pword are captured when sign-in is clicked and kept until checkComplete passes
	 * them to setAuthorizedUser; fb_id and fb_token are only filled there, from preferences.
	 */
	private String uname, pword, fb_id, fb_token;
	/**
	 * Number of success callbacks still owed before sign-in counts as complete; set to 4 in
	 * offerStoreSearchTaskComplete and decremented only by checkComplete.
	 */
	private int tasksToComplete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		app = (OzApplication)getApplication();
		setContentView(R.layout.signin_screen);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		emailEntry = (EditText)findViewById(R.id.email_entry);
		pswdEntry = (EditText)findViewById(R.id.pswd_entry);
		progressDialog = new ProgressDialog(this);
		// Both dialogs are built once and reused, so the caller must set the message before each
		// show().
		tryAgainDialog = new AlertDialog.Builder(context)
			.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int num) {
				dlg.dismiss();
			}
		})
		.create();
		okReturnDialog = new AlertDialog.Builder(context)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int num) {
				dlg.dismiss();
			}
		})
		.create();
		forgotPswdClickableText = (TextView)findViewById(R.id.forgot_pswd);
		forgotPswdClickableText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String emailAddr = emailEntry.getText().toString();
				// A reset request needs a valid email; if it is invalid, only the prompt dialog
				// appears and no task starts.
				SigninHelper helper = new SigninHelper(emailAddr, SigninHelper.ParamType.EMAIL);
				if (helper.getError()) {
					tryAgainDialog.setMessage(getString(R.string.enter_email));
					tryAgainDialog.show();
				} else {
					progressDialog.setMessage(getString(R.string.please_wait));
					progressDialog.show();
					// The cast works because this activity implements PswdResetter;
					// pswdResetComplete dismisses the progress dialog shown above.
					new PswdResetTask((PswdResetTask.PswdResetter)context, emailAddr).execute();
				}
			}
		});
		signinButton = (Button)findViewById(R.id.signin_btn);
		signinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uname = emailEntry.getText().toString();
				// The email is validated before the password, so at most one prompt appears, with
				// focus and the soft keyboard moved to the first bad field.
				SigninHelper helper = new SigninHelper(uname, SigninHelper.ParamType.EMAIL);
				if (helper.getError()) {
					emailEntry.requestFocus();
					imm.showSoftInput(emailEntry, InputMethodManager.SHOW_IMPLICIT);
					tryAgainDialog.setMessage(getString(R.string.enter_email));
					tryAgainDialog.show();
				} else {
					pword = pswdEntry.getText().toString();
					helper = new SigninHelper(pword, SigninHelper.ParamType.PSWD);
					if (helper.getError()) {
						pswdEntry.requestFocus();
						imm.showSoftInput(pswdEntry, InputMethodManager.SHOW_IMPLICIT);
						tryAgainDialog.setMessage(getString(R.string.enter_pswd));
						tryAgainDialog.show();
					} else {
						progressDialog.setMessage(getString(R.string.please_wait));
						progressDialog.show();
						// The sign-in itself is a NEARBY offer/store search carrying the
						// credentials; its outcome arrives in offerStoreSearchTaskComplete.
						signinRequest = new OfferStoreSearchTask((OfferStoreSearchTask.OfferStoreSearcher)context, context, OfferStoreSearchTask.SearchType.NEARBY, uname, pword);
						signinRequest.execute();
					}
				}
			}
		});
		notMemeberButton = (Button)findViewById(R.id.not_member_btn);
		notMemeberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, SignupActivity.class));
				// Finishing removes the sign-in screen from the back stack, so leaving sign-up
				// does not come back here.
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The email field gets focus and the soft keyboard only when no hardware keyboard is
		// exposed; the show request runs 500 ms after the focus request.
		if (getResources().getConfiguration().hardKeyboardHidden
				== Configuration.HARDKEYBOARDHIDDEN_YES) {
			emailEntry.requestFocus();
			emailEntry.postDelayed(new Runnable() {
				public void run() {
					imm.showSoftInput(emailEntry, 0);
				}
			}, 500);
		}
	}
	
	// called by the system when a hardware property changes, eg. keyboard
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// toggleSoftInput flips the current soft keyboard state, so the same call hides it in one
		// branch and shows it in the other.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		    // user has opened the keyboard; hide the soft keyboard
			imm.toggleSoftInput(0, 0);
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		    // user has closed the keyboard; open the soft keyboard
			imm.toggleSoftInput(0, 0);
		}
	}

	@Override
	public void pswdResetComplete(String errorStr) {
		progressDialog.dismiss();
		// Any non-empty string here counts as an error and is shown as is, unlike the sign-in
		// callbacks, which need more than three characters.
		if ((errorStr != null) && (errorStr.length() >= 1)) {
			okReturnDialog.setMessage(errorStr);
		} else {
			okReturnDialog.setMessage(getString(R.string.your_pswd_is_reset));
		}
		okReturnDialog.show();
	}

	@Override
	public void offerStoreSearchTaskComplete(String errMsg) {
		// Only messages longer than three characters count as errors; null, "" or "ERR" are
		// treated as success.
		if ((errMsg != null) && (errMsg.length() > 3)) {
			// The dialog is skipped while the activity is finishing, but the authorized user is
			// cleared either way.
			if (!this.isFinishing()) {
				progressDialog.dismiss();
				okReturnDialog.setMessage(errMsg);
				okReturnDialog.show();
			}
			app.clearAuthorizedUser();
		} else {
			// The counter is set before any task starts. It is decremented by the gold, saved,
			// purchased and shared callbacks; shared is chained from account info, whose own
			// callback does not count.
			tasksToComplete = 4;
			new GetAccountInfoTask(this, context).execute();
			new SavedSearchTask(this, context).execute();
			new PurchasedSearchTask(this, context).execute();
			new GoldSearchTask(this, context).execute();
			// Result code 2 is what the caller receives once the activity finishes.
			setResult(2);
		}
	}
	
	/**
	 * if all tasks are complete then log in user finish activity
	 */
	private void checkComplete() {
		// Pre-decrement: from 4 the successful callbacks leave 3, 2, 1, then 0, and the fourth one
		// signs in and finishes. A callback with an error never reaches here, so the count does
		// not drop for it.
		if (--tasksToComplete < 1) {
			progressDialog.dismiss();
			SharedPreferences prefs = getSharedPreferences(OzApplication.APPLICATION_PREFS, MODE_PRIVATE);
			fb_id = prefs.getString(OzApplication.FBID, "");
			// Missing Facebook values default to "", so setAuthorizedUser always receives non-null
			// strings.
			fb_token = prefs.getString("fb_token", "");
			app.setAuthorizedUser(uname, pword, fb_id, fb_token);
			finish();
		}
	}
	
	/**
	 * check for an error message, if there was one log out the user, display message and return true
	 * @param errMsg error message from a task, may be null
	 * @return true if there was an error
	 */
	private boolean handleSignInError(String errMsg) {
		boolean error = false;
		if ((errMsg != null) && (errMsg.length() > 3)) {
			if (!this.isFinishing()) {
				progressDialog.dismiss();
				okReturnDialog.setMessage(errMsg);
				okReturnDialog.show();
			}
			app.clearAuthorizedUser();
			error = true;
		}
		return error;
	}
	
	/**
	 * check for error message first, if not go ahead and complete task
	 * @param errMsg error message from a task, may be null
	 */
	private void checkErrorAndComplete(String errMsg) {
		if (!handleSignInError(errMsg)) {
			checkComplete();
		}
	}

	@Override
	public void getAcctInfoComplete(String errMsg) {
		// The shared search starts only after account info succeeds; sharedSearchComplete then
		// supplies one of the four decrements.
		if (!handleSignInError(errMsg)) {
			new SharedSearchTask(this, context).execute();
		}
	}

	@Override
	public void goldSearchComplete(String errMsg) {
		checkErrorAndComplete(errMsg);
	}

	@Override
	public void savedSearchComplete(String errMsg) {
		checkErrorAndComplete(errMsg);
	}

	@Override
	public void sharedSearchComplete(String errMsg) {
		checkErrorAndComplete(errMsg);
	}

	@Override
	public void purchasedSearchComplete(String errMsg) {
		checkErrorAndComplete(errMsg);
	}
}
