/*
 * Asks the server to reset the password for an email address, checks the JSON reply for errors,
 * and reports back to the responder on the UI thread.
 */
package com.eldalia.android.ozshop.tasks;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

public class PswdResetTask extends ProxyServer<Void, Void, Void> {

	public interface PswdResetter {
		public void pswdResetComplete(String exceptionMessage);
	}
	
	private PswdResetter responder;

	private Exception exception;
	
	public PswdResetTask(PswdResetter pswdResetter, String emailAddr) {
		super(ServerRequest.PSWD_RESET);
		responder = pswdResetter;
		
		// A message-less placeholder, so getMessage() gives null when nothing fails; a caught
		// exception replaces it.
		exception = new Exception();
		
		addParam("email_address", emailAddr);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String pswdResetResp = httpClientExecute();
			
			OzJsonParser parser = new OzJsonParser(pswdResetResp);
			// The reply is only checked for errors, and nothing from it is stored.
			parser.parseJsonErrors();
		} catch (UnsupportedEncodingException e) {
			exception = e;
		} catch (ClientProtocolException e) {
			exception= e;
		} catch (OzApplication.OzAPIException e) {
			exception = e;
		}
		
		return null;
	}

	@Override
	public void onPostExecute(Void param)
	{
		super.onPostExecute(param);
		responder.pswdResetComplete(exception.getMessage());
	}
	
}
