/*
 * Wraps the active Facebook session for one screen and reports back through the FBActionResponse
 * given to the constructor. The reads (user, access token, picture address, whether a session
 * exists) answer at once and fall back when no session is active. The friends list and story
 * posting answer later, by posting their result to the main thread. A click on the login button
 * opens a session and then calls updateUI.
 */
package com.eldalia.android.ozshop.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook helper of an activity: logs in through the login button, reads the user and friends,
 * and posts stories. Answers come back through the activity's FBActionResponse.
 */
public class FaceBookActions {

	public interface FBActionResponse {
		void updateUI(LogInID id);

		void showPublishResult(String msg);

		void userFriends(List<GraphUser> friends);
	}

	public enum LogInID {LOGIN_BUTTON_1}

	private static final String TAG = "FaceBookActions";

	private final FBActionResponse responder;
	/**
	 * Bound to the main looper, so userFriends and showPublishResult run on the UI thread, after
	 * the calling method has returned.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public FaceBookActions(Activity activity, Bundle savedInstanceState, FBActionResponse responder) {
		this.responder = responder;
	}

	/** A click on the button logs in, then calls updateUI. */
	public void setLoginButton1Action(LoginButton button) {
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// If opening throws, the error is only logged and updateUI is not called, so
					// the responder hears nothing of the failure.
					Session.open();
					responder.updateUI(LogInID.LOGIN_BUTTON_1);
				} catch (Exception e) {
					Log.e(TAG, "Facebook login failed", e);
				}
			}
		});
	}

	public boolean sessionOpened() {
		return Session.getActiveSession() != null;
	}

	public void logOutFB() {
		Session session = Session.getActiveSession();
		if (session != null)
			session.close();
	}

	public GraphUser getUser() {
		Session session = Session.getActiveSession();
		return session == null ? null : session.getUser();
	}

	public String getAcessToken() {
		Session session = Session.getActiveSession();
		return session == null ? "" : session.getAccessToken();
	}

	/** Answers with userFriends. */
	public void getUserFriends() {
		// The session is read once, when the call is made; a session opened or closed before the
		// posted runnable runs is not seen.
		final Session session = Session.getActiveSession();
		handler.post(new Runnable() {
			public void run() {
				responder.userFriends(session == null ? new ArrayList<GraphUser>()
						: session.getFriends());
			}
		});
	}

	public String getPicURL(String fbId) {
		Session session = Session.getActiveSession();
		return session == null ? null : session.getPictureURL(fbId);
	}

	/** Answers with showPublishResult, whose message contains "Success" when the post is made. */
	public void onClickPostStory(final String objectType, final String url, final String action) {
		final Session session = Session.getActiveSession();
		handler.post(new Runnable() {
			public void run() {
				responder.showPublishResult(session == null ? "Not logged in to Facebook"
						: session.publishStory(objectType, url, action));
			}
		});
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
