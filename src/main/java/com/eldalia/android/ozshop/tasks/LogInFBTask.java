/*
 * Signs a user in with a Facebook id and auth token on a background thread, then fills the shared
 * OzApplication with the account data parsed from the reply. The constructor queues the request
 * parameters. doInBackground sends the request and parses name, friends, friend requests, friend
 * invites and tokens from that single response. onPostExecute then reports to the responder on the
 * UI thread with the caught exception's message, or null on success.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;
import com.eldalia.android.ozshop.other.TokensEtcResult;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

public class LogInFBTask extends ProxyServer<Void, Void, Void> {
	public interface LoggerInFB
	{
		public void logInFBComplete(String exceptionMessage);
	}
	
	private LoggerInFB responder;
	private OzApplication app;
	
	private String acctInfoResponseStr;
	/**
	 * Stays null unless one of the three caught exception types is thrown, and onPostExecute uses
	 * that to tell success from failure.
	 */
	private Exception exception;
	
	public LogInFBTask(LoggerInFB responder, Context context, String uID, String authFB) {
		super(ServerRequest.SIGNIN_FB);
		
		this.responder = responder;
		// Keeping the application object rather than the passed context means the task holds no
		// Activity reference while it runs.
		app = (OzApplication)context.getApplicationContext();
		
		// set up the request data
		addParam("fbid", uID);
		addParam("fbauth", authFB);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			acctInfoResponseStr = httpClientExecute();
			
			OzJsonParser parser = new OzJsonParser(app, acctInfoResponseStr);
			
			app.setNameOfUser(parser.parseNameOfUser(), "");
			app.setFriends(parser.parseFriendList());
			app.setFriendRequests(parser.parseFriendRequests());
			app.setFriendInvites(parser.parseFriendInvites());
			TokensEtcResult tokensEtcResult = parser.parseUserTokensEtc();
			if (tokensEtcResult != null)
				app.setTokens(tokensEtcResult.availableTokens, tokensEtcResult.lifetimeTotalTokens);
			
			if (acctInfoResponseStr != null) {
				app.saveAcctInfo(acctInfoResponseStr);
			}
			app.setSignInState(true); // only reached once the request and parsing succeeded
		} catch (UnsupportedEncodingException e) {
			exception = e;
		} catch (ClientProtocolException e) {
			exception = e;
		} catch (OzApplication.OzAPIException e) {
			exception = e;
		}

		return null;
	}

	@Override
	public void onPostExecute(Void blah)
	{
		super.onPostExecute(null);
		
		if (exception != null)
			responder.logInFBComplete(exception.getMessage());
		else
			responder.logInFBComplete(null);
	}

}
