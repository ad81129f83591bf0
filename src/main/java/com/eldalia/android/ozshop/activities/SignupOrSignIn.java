/*
 * Offers four ways in: Facebook sign-up or sign-in, and OZ account sign-up or sign-in. The OZ
 * paths and Facebook sign-up are handed to SignupActivity or SigninActivity. For Facebook sign-in,
 * the tapped button is recorded, the Facebook login runs if no session is open, and updateUI
 * starts LogInFBTask. Its success starts a nearby offer store search, whose success starts the
 * account info, saved, purchased and gold tasks; account info success then starts the shared
 * search. The gold, saved, purchased and shared callbacks count down tasksToComplete, and reaching
 * zero stores the authorized user and opens HomeActivity.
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

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.FaceBookActions;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;
import com.eldalia.android.ozshop.tasks.GoldSearchTask;
import com.eldalia.android.ozshop.tasks.LogInFBTask;
import com.eldalia.android.ozshop.tasks.OfferStoreSearchTask;
import com.eldalia.android.ozshop.tasks.PurchasedSearchTask;
import com.eldalia.android.ozshop.tasks.SavedSearchTask;
import com.eldalia.android.ozshop.tasks.SharedSearchTask;
import com.testflightapp.lib.TestFlight;

import java.util.List;

/**
 * Login screen of the OZShop Android application.
 */
public class SignupOrSignIn extends Activity implements
FaceBookActions.FBActionResponse, LogInFBTask.LoggerInFB, OfferStoreSearchTask.OfferStoreSearcher,
GetAccountInfoTask.AcctInfoGetter, GoldSearchTask.GoldSearcher, SavedSearchTask.SavedSearcher,
SharedSearchTask.SharedSearcher, PurchasedSearchTask.PurchasedSearcher{

	private OzApplication app;
	private Context   context;
	/**
	 * Records which Facebook button began the login, so updateUI knows whether to open the sign-up
	 * screen or run LogInFBTask; it stays NO_BUTTON_TAPPED until one is tapped and is not reset
	 * afterwards.
	 */
	private LogInButtonID logInButtonTapped = LogInButtonID.NO_BUTTON_TAPPED;
	private Button 	  signUpFbButton;
	private Button 	  signUpOzButton;
	private Button    signInFbButton;
	private Button    signInOzButton;  
	private GraphUser user = null;
	/**
	 * Filled by updateUI from the Facebook helper; logInFBComplete then reuses them as uname and
	 * pword.
	 */
	private String 	  idFB = "", authToken = "";
	private LoginButton loginFbButton;
	protected AlertDialog loadingErrDialog;
	private ProgressDialog progressDialog;
	private String uname, pword;
	/**
	 * Counts the gold, saved, purchased and shared callbacks still due; it is set to 4 in
	 * offerStoreSearchTaskComplete and decremented only by successful ones in checkComplete.
	 */
	private int tasksToComplete;

	/**
	 * FaceBook Actions Helper
	 */
	public FaceBookActions fbActions;

	/**
	 * Standard Activity method - called when activity is created
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		app = (OzApplication) getApplication();
		fbActions = new FaceBookActions(this, savedInstanceState, this);

		setContentView(R.layout.signup_wfb_signin_wfb);

		loginFbButton = (LoginButton) findViewById(R.id.login_fb_btn);
		// The Facebook LoginButton is wired to the helper here; both Facebook buttons below
		// trigger it with performClick when no session is open.
		fbActions.setLoginButton1Action(loginFbButton);

		signUpFbButton = (Button) findViewById(R.id.signup_fb_btn);
		signUpFbButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TestFlight.passCheckpoint("signUpFbButton tapped");
				logInButtonTapped = LogInButtonID.SIGN_UP_FB_BUTTON;
				// With a session already open, the Facebook login is skipped and updateUI runs at
				// once with the current user and token.
				if(!fbActions.sessionOpened()){
					loginFbButton.performClick();
				}else
					updateUI(FaceBookActions.LogInID.LOGIN_BUTTON_1);
			}
		});

		signUpOzButton = (Button) findViewById(R.id.signup_oz_btn);
		signUpOzButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TestFlight.passCheckpoint("signUpOzButton tapped");
				// Request code 1 is not checked in onActivityResult; only a result code of 2
				// matters there.
				startActivityForResult(new Intent(context, SignupActivity.class), 1);
			}
		});

		signInFbButton = (Button) findViewById(R.id.signin_fb_btn);
		signInFbButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TestFlight.passCheckpoint("signInFbButton tapped");
				logInButtonTapped = LogInButtonID.SIGN_IN_FB_BUTTON;
				if(!fbActions.sessionOpened()){
					loginFbButton.performClick();
				}else
					updateUI(FaceBookActions.LogInID.LOGIN_BUTTON_1);
			}
		});

		signInOzButton = (Button) findViewById(R.id.signin_oz_btn);
		signInOzButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TestFlight.passCheckpoint("signInOzButton tapped");
				startActivityForResult(new Intent(context, SigninActivity.class), 1);
			}
		});	

		// One dialog serves every error; each error path sets its message before showing it.
		loadingErrDialog = new AlertDialog.Builder(context)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dlg, int num) {
				dlg.dismiss();
			}
		}).create();

		progressDialog = new ProgressDialog(context);
	}

	/**
	 * Standard Activity method - called when activity is resumed
	 */
	public void onResume() {
		super.onResume();
		fbActions.onResume();
	}

	/**
	 * Standard Activity method - called when activity is paused
	 */
	public void onPause() {
		super.onPause();
		fbActions.onPause();
	}     

	/**
	 * Standard Activity method - called when activity is destroyed
	 */
	public void onDestroy() {
		super.onDestroy();
		fbActions.onDestroy();
	}

	/**
	 * Standard Activity method - called when a started activity returns a result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 

		// The Facebook helper sees every result first so its login flow can finish, whatever
		// screen produced the result.
		fbActions.onActivityResult(requestCode, resultCode, data);

		// Result code 2 opens HomeActivity and closes this screen, whatever the request code.
		if(resultCode == 2){
			startActivity(new Intent(context, HomeActivity.class));
			finish();
		}
	}

	/**
	 * FaceBook Actions Helper callback
	 */
	public void updateUI(FaceBookActions.LogInID id) {

		user = fbActions.getUser();
		authToken = fbActions.getAcessToken();
		// The Facebook user and token reach the application in every case, even when no Facebook
		// button was recorded.
		app.setFBUser(user, authToken);
		switch(logInButtonTapped){

		case SIGN_UP_FB_BUTTON:
			startActivityForResult(new Intent(context, SignupActivity.class), 1);
			break;

		case SIGN_IN_FB_BUTTON:
			idFB = user.getId();
			new LogInFBTask(this, context, idFB, authToken).execute();
			break;

		default:
			break;
		}
	}

	/**
	 * FaceBook Actions Helper callback
	 */
	public void showPublishResult(String alertMessage) {
	}

	/**
	 * FaceBook Actions Helper callback
	 */
	public void userFriends(List<GraphUser> friends) {
	}

	/**
	 * LoggerInFB callback
	 */
	public void logInFBComplete(String errMsg) {
		
		// Null, empty or up to three characters means success; a longer message is the error text
		// to show.
		if(errMsg != null && errMsg.length() > 3){
			if(errMsg.contains("Invalid")){
				errMsg = errMsg + getString(R.string.try_signin_eldalia);
			}
			loadingErrDialog.setMessage(errMsg);
			loadingErrDialog.show();
			// The Facebook session and the stored Facebook user are cleared, so the next Facebook
			// tap starts a new login.
			fbActions.logOutFB();
			app.setFBUser(null,"");
		}else{
		    TestFlight.passCheckpoint("logInFBComplete");
            // The Facebook id and token serve as the credentials for the search tasks and for
            // setAuthorizedUser in checkComplete.
            uname = idFB;
            pword = authToken;
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            new OfferStoreSearchTask(this, context, OfferStoreSearchTask.SearchType.NEARBY, uname, pword).execute();
		}
	}

    public void offerStoreSearchTaskComplete(String errMsg) {
        
        if(errMsg != null && errMsg.length() > 3){
            // No dialog is shown once the activity is finishing, yet the authorized user is
            // cleared either way.
            if(!isFinishing()){
                progressDialog.dismiss();
                loadingErrDialog.setMessage(errMsg);
                loadingErrDialog.show();
            }
            app.clearAuthorizedUser();
        }else{
            // Gold, saved, purchased and shared (started after account info) each count down once
            tasksToComplete = 4;
            new GetAccountInfoTask(this, context).execute();
            new SavedSearchTask(this, context).execute();
            new PurchasedSearchTask(this, context).execute();
            new GoldSearchTask(this, context).execute();
            // Result 2 is set for the caller as soon as the tasks start, before any of them
            // completes.
            setResult(2);
        }
    }
    
    @Override
    public void getAcctInfoComplete(String errMsg) {
        
        // An account info error stops here, so the shared search never starts and its countdown
        // step never comes.
        if(!handleSignInError(errMsg)){
            TestFlight.passCheckpoint("getAcctInfoComplete");
            new SharedSearchTask(this, context).execute();
        }
    }
    
    /**
     * Shows the error and clears the authorized user when errMsg is longer than three characters,
     * returning true; otherwise it returns false and does nothing.
     */
    private boolean handleSignInError(String errMsg){
        boolean error = false;
        
        if(errMsg != null && errMsg.length() > 3){
            if(!isFinishing()){
                progressDialog.dismiss();
                loadingErrDialog.setMessage(errMsg);
                loadingErrDialog.show();
            }
            app.clearAuthorizedUser();
            error = true;
        }
        
        return error;
    }
    
    private void checkComplete(){
        
        // Pre-decrement from 4: the first three successes leave 3, 2 and 1, and the fourth gives
        // 0, which stores the user and opens the home screen.
        if(--tasksToComplete < 1){
            progressDialog.dismiss();
            app.setAuthorizedUser(uname, pword, idFB, authToken);
            startActivity(new Intent(context, HomeActivity.class));
            finish();
        }
    }
    
    private void checkErrorAndComplete(String errMsg){
        
        // A failed task skips the countdown, so the three other successes alone leave the count at
        // 1 and never open the home screen.
        if(!handleSignInError(errMsg))
            checkComplete();
    }
    
    @Override
    public void goldSearchComplete(String errMsg){
        
        checkErrorAndComplete(errMsg);
        // The checkpoint is passed after the check, whether or not the search failed.
        TestFlight.passCheckpoint("goldSearchComplete");
    }
    
    @Override
    public void savedSearchComplete(String errMsg){
        
        checkErrorAndComplete(errMsg);
        TestFlight.passCheckpoint("savedSearchComplete");
    }
    
    @Override
    public void sharedSearchComplete(String errMsg){
        
        checkErrorAndComplete(errMsg);
        TestFlight.passCheckpoint("sharedSearchComplete");
    }
    
    @Override
    public void purchasedSearchComplete(String errMsg){
        
        checkErrorAndComplete(errMsg);
        TestFlight.passCheckpoint("purchasedSearchComplete");
    }

	public void onBackPressed(){

		// Back closes any open Facebook session and clears the stored Facebook user before
		// leaving.
		if(fbActions.sessionOpened()){
			fbActions.logOutFB();
			app.setFBUser(null,"");
		}
		finish();
	}

	/**
	 * Identifies which button was tapped.
	 */
	public enum LogInButtonID{
		/**
		 * The value updateUI ignores, storing the Facebook user without starting sign-up or
		 * sign-in.
		 */
		NO_BUTTON_TAPPED,
		SIGN_UP_FB_BUTTON,
		SIGN_IN_FB_BUTTON;
	}   

}
