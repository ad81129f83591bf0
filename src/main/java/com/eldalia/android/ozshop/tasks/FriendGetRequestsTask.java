/*
 * Same flow as the invites task but for incoming friend requests: it executes the
 * FRIEND_REQUESTS_GET request, parses the reply into friend requests saved on OzApplication, and
 * reports to a FriendReqGetter.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

public class FriendGetRequestsTask extends ProxyServer<Void, Void, Void>
{
	private FriendReqGetter responder;
	private String getReqResponseStr;
	private OzApplication app;
	private Exception exception;

	public FriendGetRequestsTask(FriendReqGetter responder, Context context)
	{
		super(ServerRequest.FRIEND_REQUESTS_GET);
		this.responder = responder;
		app =(OzApplication)context.getApplicationContext();
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			getReqResponseStr = httpClientExecute();
			OzJsonParser parser = new OzJsonParser(getReqResponseStr);
	
			app.setFriendRequests(parser.parseFriendRequests());
			
			// Additional data is processed only when the shared flag is false. A true flag causes
			// a single skip and is then reset, so if the flag starts true, the first of two
			// consecutive runs skips and the second processes.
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
		
		// exception has no initial value here, so null means every step succeeded, and null is
		// passed on as the error message.
		if(exception != null) {
			responder.getFriendReqComplete(exception.getMessage());
		}
		else {
			responder.getFriendReqComplete(null);
		}
	}
	
	public interface FriendReqGetter {
		void getFriendReqComplete(String errorMsg);
	}
}
