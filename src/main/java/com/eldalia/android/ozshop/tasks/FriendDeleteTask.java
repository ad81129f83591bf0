/*
 * Sends a list of friend ids to the server as a JSON object under "friends" and reports the
 * outcome through FriendDeleter. doInBackground builds the body, posts it and checks the reply for
 * API errors, keeping any caught exception in a field. onPostExecute then passes that exception's
 * message to the responder on the UI thread.
 */
package com.eldalia.android.ozshop.tasks;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendDeleteTask extends ProxyServer<Void, Void, Void>
{
	private ArrayList<Integer> friendsToBeDeleted;
	private FriendDeleter responder;
	private Exception exception;
	
	public FriendDeleteTask(FriendDeleter responder,
			ArrayList<Integer> friendsToBeDeletedList)
	{
		super(ServerRequest.DELETE_FRIENDS);
		this.responder = responder;
		// Starts as an Exception with no message, so getMessage() yields null when nothing failed,
		// and the responder receives null in that case.
		exception = new Exception();
		friendsToBeDeleted = friendsToBeDeletedList;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		JSONObject jsonObj = new JSONObject();
		String response;
		JSONArray jsonFriendsArray;
		try
		{
			// The Integer list becomes a JSON array, e.g. ids 3 and 7 give {"friends":[3,7]}.
			jsonFriendsArray = new JSONArray(friendsToBeDeleted);
			jsonObj.put("friends", jsonFriendsArray);
		}
		catch (JSONException e)
		{
			exception = e;
		}

		setEntity(jsonObj.toString());
		try
		{
			response = httpPost();
			OzJsonParser parser = new OzJsonParser(response);
			parser.parseJsonErrors();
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
	public void onPostExecute(Void param)
	{
		super.onPostExecute(param);
		responder.friendsDeletionComplete(exception.getMessage());
	}
	
	public interface FriendDeleter {
		void friendsDeletionComplete(String errorMsg);
	}
}
