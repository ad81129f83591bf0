/*
 * Posts a list of email addresses under "email_addresses" to invite them, checks the reply for API
 * errors and reports through FriendInviter. The error travels from doInBackground to onPostExecute
 * in the exception field, whose message stays null unless a step failed.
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

public class FriendInviteTask extends ProxyServer<Void, Void, Void>
{
	private ArrayList<String> emailAddresses;
	private FriendInviter responder;
	private Exception exception;
	
	public FriendInviteTask(FriendInviter responder,
			ArrayList<String> emailAddrs)
	{
		super(ServerRequest.INVITE_FRIENDS);
		this.responder = responder;
		exception = new Exception();
		emailAddresses = emailAddrs;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		JSONObject jsonObj = new JSONObject();
		String response;
		JSONArray jsonEmailAddrs;
		try
		{
			jsonEmailAddrs = new JSONArray(emailAddresses);
			jsonObj.put("email_addresses", jsonEmailAddrs);
		}
		catch (JSONException e)
		{
			exception = e;
			// If the body cannot be built, the post is skipped entirely and the JSONException
			// message is reported.
			return null;
		}

		setEntity(jsonObj.toString());
		try
		{
			response = httpPost();
			OzJsonParser parser = new OzJsonParser(response);
			// The reply body is not used otherwise; only the errors parsed from it matter.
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
		responder.friendsInviteComplete(exception.getMessage());
	}
	
	public interface FriendInviter {
		void friendsInviteComplete(String errorMsg);
	}
}
