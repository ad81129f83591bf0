/*
 * Runs the screen shown after an offer is redeemed, where the user can share it with their in-app
 * friends, post it to their Facebook wall, or both. onCreate reads the current offer and builds
 * the views. It then either applies the friends state at once or starts a timer that polls isReady
 * until friends are loaded. The share button starts ShareOfferTask and/or the Facebook
 * login-and-post path. A Facebook publish result is sent to RecordSocialSharingResultsTask, whose
 * callback finishes the screen or moves to adding friends. The flags goToAddFriendsActivity and
 * firstTimeLoggedIntoFB carry intent across these asynchronous callbacks.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.FaceBookActions;
import com.eldalia.android.ozshop.other.Friend;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.TokensEtcResult;
import com.eldalia.android.ozshop.tasks.RecordSocialSharingResultsTask;
import com.eldalia.android.ozshop.tasks.ShareOfferTask;
import com.eldalia.android.ozshop.tasks.TimerCheckReadyTask;

import java.util.ArrayList;
import java.util.List;

public class RedeemedActivity extends Activity implements ShareOfferTask.SharingOffer, TimerCheckReadyTask.TimerReadyChecker, FaceBookActions.FBActionResponse, RecordSocialSharingResultsTask.RecordSocialSharingResultsDoer {
	private boolean goToAddFriendsActivity = false;
	private boolean hasFriends;
	private OzApplication app;
	private Context context;
	private Offer offer;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	public FaceBookActions fbActions;
	private boolean firstTimeLoggedIntoFB = false;

	private ToggleButton shareOzButton, shareFbButton;
	private Button shareButton, cancelButton;
	private TextView shareOzText;
	private LoginButton loginFbButton;
	/**
	 * Holds one row: index 0 is the user_offer_id and index 1 is 0 for a successful Facebook post
	 * or 1 for a failed one. offerCnt is never changed here, so only row 0 is ever written and
	 * sent.
	 */
	long[][] offersIDAndResult;
	int offerCnt = 0;

	public RedeemedActivity() {
		offersIDAndResult = new long[1][2];
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		app = (OzApplication) this.getApplication();
		offer = app.getCurrentOffer();

		// fbActions must exist before setupViews, which hands it the login button.
		fbActions = new FaceBookActions(this, savedInstanceState, this);
		setupViews();

		if(app.isLoaded(OzApplication.OzState.FRIENDS)) {
			setSharing();
		} else {
			// setupViews has already created progressDialog, so the timer receives a real dialog
			// rather than null.
			new TimerCheckReadyTask(this, progressDialog).start();
		}

		// This runs before the friends state is known, so the label may show "manage friends"
		// until setSharing runs. setSharing itself does not refresh the button, so the timer's
		// completion refreshes it too.
		setButtonState();
	}

	public void onResume() {
		super.onResume();
		fbActions.onResume();
	}

	public void onPause() {
		super.onPause();
		fbActions.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		fbActions.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards login results to the Facebook session; super is not called.
		fbActions.onActivityResult(requestCode, resultCode, data);
	}

	public void setupViews() {
		setContentView(R.layout.redeemed_screen);

		/* pip value */
		TextView pipRewards = (TextView) findViewById(R.id.pip_reward);
		pipRewards.setText(Integer.toString(offer.trinkets));

		/* ozmots */
		shareOzButton = (ToggleButton) findViewById(R.id.toggleButton_oz);
		shareOzButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setButtonState();
			}
		});
		shareOzText = (TextView) findViewById(R.id.oz_shared_text);

		/* fb */
		shareFbButton = (ToggleButton) findViewById(R.id.toggleButton_fb);
		shareFbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setButtonState();
			}	
		});
		loginFbButton = (LoginButton) findViewById(R.id.redeemed_login_fb_btn);
		fbActions.setLoginButton1Action(loginFbButton);

		/* buttons */
		shareButton = (Button) findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(shareOzButton.isChecked()) {
					if(hasFriends) {
						progressDialog.show();

						// preparing the list of all friend id for sharing the offer
						ArrayList<Integer> friendIDs = new ArrayList<Integer>(); 
						for(Friend friend: app.getFriends()) {
							// Leaves out the friend who shared this offer with the user.
							if(offer.shared_by != friend.friend_id) friendIDs.add(Integer.valueOf(friend.friend_id));
						}
						// The activity itself is passed as the callback that receives
						// shareComplete.
						new ShareOfferTask((RedeemedActivity)context, context, offer, friendIDs).execute();
					} else goToAddFriendsActivity = true;
				}

				// If the session is closed, the post is deferred: the flag makes updateUI post
				// once the login finishes. Without Facebook, a user with no friends goes straight
				// to adding friends. With Facebook checked, that move waits for
				// RecordSocialSharingResultsComplete.
				if(shareFbButton.isChecked()) {
					if (!fbActions.sessionOpened()) {
						firstTimeLoggedIntoFB = true;
						loginFbButton.performClick();
					} else postOfferRedeemToUsersFbWall();
				} else if(goToAddFriendsActivity) goAddFriendsActivity();
			}
		});

		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();				
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.please_wait));

		// The OK button also finishes the activity, so every error shown through this dialog ends
		// the screen.
		alertDialog = new AlertDialog.Builder(context )
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int num) {
					dlg.dismiss();
					finish();
			}
		}).create();
	} 

	/**
	 * Reads app.getFriends(), so it is only called once the friends state is loaded.
	 */
	private void setSharing() {
		if(app.getFriends().size() > 0) {
			hasFriends = true;
			shareOzText.setText(R.string.earn_shared_offer);
		} else {
			hasFriends = false;
			shareOzText.setText(R.string.no_friends_invite);
		}		
	}

	/**
	 * Examples: with Facebook unchecked and Oz unchecked, the button is disabled. With Facebook
	 * unchecked, Oz checked and no friends, it reads "manage friends" in blue. With Facebook
	 * checked, it is always green and enabled.
	 */
	private void setButtonState() {
		if(!shareFbButton.isChecked()) {
			if(!hasFriends) {
				shareButton.setText(R.string.manage_friends);
				shareButton.setBackgroundResource(R.drawable.btn_blue_background);
			}
			else {
				shareButton.setText(R.string.share_w_all_friend);
				shareButton.setBackgroundResource(R.drawable.btn_green_background);
			}
			if (!shareOzButton.isChecked()) shareButton.setEnabled(false);
			else shareButton.setEnabled(true);
		}
		else {
			shareButton.setText(R.string.share_w_all_friend);
			shareButton.setBackgroundResource(R.drawable.btn_green_background);
			shareButton.setEnabled(true);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the screen closes only through cancel, completion or the error
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) return true;
		return false;
	}	

	@Override
	public boolean isReady() {
		return app.isLoaded(OzApplication.OzState.FRIENDS);
	}

	@Override
	public void timerCheckReadyComplete() {		
		setSharing();
		setButtonState();
	}

	@Override
	public void shareComplete(String errMsg, TokensEtcResult tokensEtcResult) {
		progressDialog.dismiss();
		// A null message or one of three characters or fewer counts as success. When Facebook is
		// also checked, the Facebook record callback finishes the screen instead.
		if(errMsg == null || errMsg.length() <= 3) {
			if(!shareFbButton.isChecked()) finish();
		} else {
			if(!isFinishing()) {
				alertDialog.setMessage(errMsg);
				alertDialog.show();
			}
		}
	}

	private void goAddFriendsActivity() {
		goToAddFriendsActivity = false;
		Intent intent = new Intent(context, HomeActivity.class);
		// Clearing the top returns to an existing HomeActivity, and the extra tells it to open the
		// add-friends state.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.eldalia.android.ozshop.OzState", OzApplication.OzState.FRIENDS_ADD);
		startActivity(intent);
		finish();
	}

	@Override
	public void updateUI(FaceBookActions.LogInID id) {
		// Posts only when the login was started by the share button, not by the user pressing the
		// login button directly.
		if(firstTimeLoggedIntoFB) {
			firstTimeLoggedIntoFB = false;
			postOfferRedeemToUsersFbWall();
		}		
	}

	// The purpose of this function is to post a story to a fb user's wall. 
	private void postOfferRedeemToUsersFbWall() {

		// Construct URL info
		String offerURL = getString(R.string.fb_post_offer_url);
		// Fills the placeholders in the URL template. The staging host is chosen when SERVER_TYPE
		// is "TEST".
		offerURL = offerURL.replace("SERVER_NAME", OzApplication.SERVER_TYPE.matches("TEST") ? "staging.shop.example" : "api.shop.example");
		offerURL = offerURL.replace("[user_offer_id]", Long.toString(offer.user_offer_id));
		offerURL = offerURL.replace("[offer_id]", Integer.toString(offer.offer_id));

		fbActions.onClickPostStory("offer", offerURL, "eldalia_app:redeem");
	}

	@Override
	public void showPublishResult(String alertMessage) {
		int resultValue = 0;

		// The result is recorded whether or not the post succeeded. Any message without "Success"
		// is also shown as a toast and stored as 1.
		offersIDAndResult[offerCnt][0] = offer.user_offer_id;
		if(!alertMessage.contains("Success")) {
			Toast toast = Toast.makeText(context, alertMessage, Toast.LENGTH_LONG);
			toast.show();
			resultValue = 1;
		}
		offersIDAndResult[offerCnt][1] = resultValue;
		RecordSocialSharingResultsTask socialDoer = new RecordSocialSharingResultsTask(this, context, offersIDAndResult);
		socialDoer.execute();
	}

	@Override
	public void userFriends(List<GraphUser> users) {
	}

	@Override
	public void RecordSocialSharingResultsComplete(String errMsg) {
		// The first else belongs to the inner if, so on success the screen moves to adding friends
		// if that was requested, and otherwise finishes. The last else handles the error case.
		if(errMsg == null || errMsg.length() <= 3) if(goToAddFriendsActivity) goAddFriendsActivity();	
			else finish();
		else {
			if(!isFinishing()) {
				progressDialog.hide();
				alertDialog.setMessage(errMsg);
				alertDialog.show();
			}
		}
	}
}
