/*
 * Loads the user's account data from the server and stores it in the shared OzApplication: user
 * name, friends, friend requests, invites, token counts, the raw reply and its additional data.
 * The location parameters are added when the task is built; the limit parameter and the request
 * come in doInBackground. onPostExecute then gives the AcctInfoGetter the error message, or null.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;
import android.location.Location;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.LocHelper;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;
import com.eldalia.android.ozshop.other.TokensEtcResult;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

public class GetAccountInfoTask extends ProxyServer<Void, Void, Void>
{
	private Exception exception;
	private AcctInfoGetter responder;
	private OzApplication app;

	public GetAccountInfoTask(AcctInfoGetter responder, Context context)
	{
		super(ServerRequest.ACCOUNT_GET);
		this.responder = responder;
		app = (OzApplication)context.getApplicationContext();
		// This runs on the constructing thread, so the coordinates sent are those known when the
		// task was created, not when it executes.
		Location location = LocHelper.getLastKnownLocation(context);
		addParam("lat", Double.toString(location.getLatitude()));
		addParam("long", Double.toString(location.getLongitude()));
	}

	private String acctInfoResponseStr;

	@Override
	protected Void doInBackground(Void... params)
	{
		addParam("limit", "1");
		
		try
		{
			acctInfoResponseStr = httpClientExecute();
			
			OzJsonParser parser = new OzJsonParser(app, acctInfoResponseStr);
			// The setters run one after another, so if a later parse call throws, the values
			// already set stay stored in the application.
			app.setNameOfUser(parser.parseNameOfUser(), "");
			app.setFriends(parser.parseFriendList());
			app.setFriendRequests(parser.parseFriendRequests());
			app.setFriendInvites(parser.parseFriendInvites());
			
			TokensEtcResult tokensEtcResult = parser.parseUserTokensEtc();
			
			if (tokensEtcResult != null)
			{
				// Save user's current and lifetime total tokens.
				app.setTokens(tokensEtcResult.availableTokens, tokensEtcResult.lifetimeTotalTokens);
			}
			
			if(acctInfoResponseStr != null) {
				app.saveAcctInfo(acctInfoResponseStr);
			}			
			// Unlike the friend tasks, this always processes additional data and neither checks
			// nor resets the in-process flag.
			app.processAddtionalData(parser.parseAdditionalData());
		}
		catch (UnsupportedEncodingException e)
		{
			exception = e;
		}
		catch (ClientProtocolException e)
		{
			exception = e;
		}
		catch (OzApplication.OzAPIException e)
		{
			exception = e;
		}

		return null;
	}
	
	@Override
	public void onPostExecute(Void params)
	{
		super.onPostExecute(null);

		if(exception != null) {
			responder.getAcctInfoComplete(exception.getMessage());
		}
		else {
			responder.getAcctInfoComplete(null);
		}
	}
	
	public interface AcctInfoGetter {
		void getAcctInfoComplete(String errorMsg);
	}
}
