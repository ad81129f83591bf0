/*
 * Fetches the user's pending friend invites from the server, stores them in the shared
 * OzApplication, and tells the FriendInvitesGetter whether it worked. The background step also
 * passes the reply's additional data to the application, unless the application's in-process flag
 * is set; in that case it only clears the flag. Caught exceptions are kept in a field that stays
 * null on success, and onPostExecute turns it into the message handed to the responder.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

public class FriendGetInvitesTask extends ProxyServer<Void, Void, Void>
{
	private FriendInvitesGetter responder;
	private String getInvitesResponseStr;
	private OzApplication app;
	private Exception exception;
	
	public FriendGetInvitesTask(FriendInvitesGetter responder, Context context)
	{
		super(ServerRequest.FRIEND_INVITES_GET);
		this.responder = responder;
		// The application object holds the shared friend and invite state that this task writes
		// to.
		app =(OzApplication)context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			getInvitesResponseStr = httpClientExecute();
			OzJsonParser parser = new OzJsonParser(getInvitesResponseStr);
	
			app.setFriendInvites(parser.parseFriendInvites());
			
			if(app.getInProcessAdditionalData() == false)
			{
				app.processAddtionalData(parser.parseAdditionalData());
			}
			else //Skip the process but reset the flag so it's not true perpetually
			{
				app.setInProcessAdditionalData(false);
			}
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
			responder.getFriendInvitesComplete(exception.getMessage());
		}
		else {
			responder.getFriendInvitesComplete(null);
		}
	}

	public interface FriendInvitesGetter {
		void getFriendInvitesComplete(String errorMsg);
	}
}
