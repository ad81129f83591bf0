/*
 * Runs the account settings screen: two buttons open the edit-info and change-password screens,
 * and one button links or unlinks Facebook. Connecting clicks the Facebook LoginButton. When
 * FaceBookActions reports a login through updateUI, the user and token are stored in the
 * application and sent to the server by AcctUpdateFBInfoTask, which reports back in
 * acctUpdateFBInfoComplete. Disconnecting asks for confirmation, logs out of Facebook and sends an
 * empty id and token the same way. In test builds a sign-out button runs SignOutTask, and
 * SignOutComplete clears the stored sign-in and returns to IntroActivity; the lifecycle methods
 * forward to FaceBookActions.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.FaceBookActions;
import com.eldalia.android.ozshop.tasks.AcctUpdateFBInfoTask;
import com.eldalia.android.ozshop.tasks.SignOutTask;
import com.testflightapp.lib.TestFlight;

import java.util.List;

public class SettingsActivity  extends Activity 
		implements SignOutTask.SignOutDoer, FaceBookActions.FBActionResponse,
					AcctUpdateFBInfoTask.AcctUpdateFBInfoDoer {
	private Button editAccountInfoButton;
	private Button changePasswordButton;
	private Button connectFacebookButton;
	private Button homeBtn;	
	private Button signOutBtn;
	private ProgressDialog progressDialog;
	private Context context;
	private AlertDialog okSignOutDialog;
	private OzApplication app;
	public FaceBookActions fbActions;
	//The following is the mechanism to deal with FaceBook (tm)
	private LoginButton loginFbButton;
	/**
	 * Set by the connect/disconnect button and cleared on the next successful update, so the
	 * success toast appears only for updates that button started.
	 */
	private  boolean fbButtonPressed = false;
	private AlertDialog okFBDisconnectDialog;
	private GraphUser user = null;
	private String idFB;
	private String authToken;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	app = ((OzApplication)getApplication());
		context = this;
		
		// Created before the buttons are wired because setLoginButton1Action and sessionOpened
		// below both use it; this activity is passed as the FBActionResponse that later receives
		// updateUI.
		fbActions = new FaceBookActions(this, savedInstanceState, this);

		setContentView(R.layout.settings);
		
		// Sign out and home buttons are only set up in test builds
		if (OzApplication.BUILD_TYPE.contentEquals("TEST")) {
			// Created only in this branch, so progressDialog stays null in other builds, which
			// acctUpdateFBInfoComplete checks for.
			progressDialog = new ProgressDialog(this);
			signOutBtn = (Button) findViewById(R.id.sign_out_button);
			signOutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog.setMessage(getString(R.string.please_wait));
					progressDialog.show();
					// context is this activity, cast to the callback interface so SignOutTask
					// reports back through SignOutComplete.
					new SignOutTask((SignOutTask.SignOutDoer)context).execute();
				}
			});
			signOutBtn.setVisibility(View.VISIBLE);
			homeBtn = (Button) findViewById(R.id.home_button);
			homeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			okSignOutDialog = new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int num) {
					dlg.dismiss();
				}
			}).create();
		}
		editAccountInfoButton = (Button) findViewById(R.id.edit_personal_info_button);
		editAccountInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, SettingsAcctInfoEditActivity.class));
			}
		});
		changePasswordButton = (Button) findViewById(R.id.change_password_button);
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, SettingsEditPasswordActivity.class));
			}
		});
		okFBDisconnectDialog = new AlertDialog.Builder(context)
		.setMessage(R.string.fb_disconnect_message)
		.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int num) {
						dlg.dismiss();
					}
				})
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int num) {
						// Confirming clears the Facebook session, then the application's stored
						// Facebook user, then the server copy by sending an empty id and token;
						// the button label is refreshed when that update reports success.
						dlg.dismiss();
						fbActions.logOutFB();
						app.setFBUser(null, "");
						new AcctUpdateFBInfoTask((AcctUpdateFBInfoTask.AcctUpdateFBInfoDoer)context, "", "").execute();
					}
				})
		.create();
		
		// Facebook LoginButton, clicked through by the connect button below
		loginFbButton = (LoginButton) findViewById(R.id.login_fb_btn);
		fbActions.setLoginButton1Action(loginFbButton);

		connectFacebookButton = (Button) findViewById(R.id.connect_facebook_button);
		
		// Sets the label from the current session before any click, so it already reads disconnect
		// when a session is open on entry.
		setConnectFBText();
		
		connectFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fbButtonPressed = true;
				// An open session means the button is offering disconnect, so it asks for
				// confirmation; otherwise the LoginButton's own click starts the Facebook login,
				// whose result arrives in updateUI.
				if (fbActions.sessionOpened()) {
					TestFlight.passCheckpoint("FBDisconnectDialog called");
					okFBDisconnectDialog.show();
				}
				else {
					TestFlight.passCheckpoint("loginFbButton.performClick() called");
					loginFbButton.performClick();
				}
			}
		});
	}
	
	@Override
    public void onResume() {
        super.onResume();
        fbActions.onResume();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		fbActions.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		fbActions.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the login screen's result to FaceBookActions so the Facebook session receives it.
		fbActions.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setConnectFBText() {
		if (fbActions.sessionOpened()) {
			connectFacebookButton.setText(R.string.disconnect_facebook);
		}
		else {
			connectFacebookButton.setText(R.string.connect_facebook);
		}
	}

	/*------------- implementations of interface methods ------------*/

	@Override 
	public void SignOutComplete(String errMsg) {
		progressDialog.dismiss();
		// Messages of three characters or fewer are not shown, and neither is any message while
		// the activity is finishing.
		if (errMsg != null && errMsg.length() > 3 && !isFinishing() ) {
			okSignOutDialog.setMessage(errMsg);
			okSignOutDialog.show();
		}
		// Local sign-out runs whether or not the server reported an error: the Facebook session is
		// closed if open and the stored user is cleared. IntroActivity is started with NEW_TASK
		// and CLEAR_TOP, and finish() closes this screen.
		if (fbActions.sessionOpened()) {
			fbActions.logOutFB();
			app.setFBUser(null, "");
		}
		app.clearAuthorizedUser();
		app.setSignInState(false);
		OzApplication.SIGN_OUT = true;
		Intent intent = new Intent(context, IntroActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void showPublishResult(String alertMessage) {
	}

	@Override
	public void userFriends(List<GraphUser> friends) {
	}

	@Override
	public void updateUI(FaceBookActions.LogInID id) {
		// Called by FaceBookActions after a login. It stores the user and token in the
		// application, then sends the id and token to the server; the result returns in
		// acctUpdateFBInfoComplete.
		user = fbActions.getUser();
		idFB = user.getId();
		authToken = fbActions.getAcessToken();
		app.setFBUser(user, authToken);
    	new AcctUpdateFBInfoTask((AcctUpdateFBInfoTask.AcctUpdateFBInfoDoer)context, idFB, authToken).execute();
	}

	@Override
	public void acctUpdateFBInfoComplete(String errorMsg) {
		// The progress dialog only exists in test builds
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Any non-empty message counts as an error; null or empty means success.
		if (errorMsg != null && errorMsg.length() >= 1) {
			Toast.makeText(SettingsActivity.this, errorMsg, Toast.LENGTH_LONG).show();
		} else {
			// Success is only reported when the Facebook button started the update
			if (fbButtonPressed) {
				fbButtonPressed = false;
				Toast.makeText(this, R.string.successful_acct_update, Toast.LENGTH_LONG).show();
			}
			// Runs after both connect and disconnect updates, reading the session state left by
			// the login or by logOutFB.
			setConnectFBText();
		}
	}
}
