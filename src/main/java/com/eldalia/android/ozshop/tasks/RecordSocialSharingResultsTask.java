/*
 * Reports Facebook sharing outcomes to the server and applies the token totals from its reply.
 * doInBackground builds a JSON body from the share list, posts it with httpPost, and parses the
 * token result into the shared OzApplication. onPostExecute hands the responder the message of the
 * last recorded exception, or null.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;
import com.eldalia.android.ozshop.other.TokensEtcResult;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordSocialSharingResultsTask extends ProxyServer<Void, Void, Void> {

	public interface RecordSocialSharingResultsDoer {
		public void RecordSocialSharingResultsComplete(String exceptionMessage);
	}
	
	private RecordSocialSharingResultsDoer responder;
	private OzApplication app;
	private Exception exception;
	
	/**
	 * Each row holds a user offer id at index 0 and a result value at index 1, and any further
	 * columns are ignored.
	 */
	private long[][] shareList;
	
	public RecordSocialSharingResultsTask(RecordSocialSharingResultsDoer responder, Context context, long[][] offersIDAndResult) {
		super(ServerRequest.RECORD_SOCIAL_SHARING_RESULTS);
		
		this.responder = responder;
		app = (OzApplication)context.getApplicationContext();
		// A placeholder with no message, so the responder gets null when no step fails.
		exception = new Exception();
		
		shareList = offersIDAndResult;
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONArray facebookSharesJson = new JSONArray();
		JSONObject socialSharesJson = new JSONObject();
		
		try {
			// For shareList {{12, 1}} the body becomes
			// {"facebook_shares":[{"user_offer_id":12,"result":1}]}, and an empty list sends an
			// empty array.
			for (int i = 0; i < shareList.length; i ++)
			{
				// each share needs its own object, otherwise every array entry ends up with the last values
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("user_offer_id", shareList[i][0]);
				jsonObj.put("result", shareList[i][1]);
				facebookSharesJson.put(jsonObj);
			}
			
			socialSharesJson.put("facebook_shares", facebookSharesJson);
		} catch (JSONException e1) {
			exception = e1;
		}	
		// A JSON error is recorded but does not stop the post, and a later request failure
		// overwrites it.
		setEntity(socialSharesJson.toString());
			
		try {
			String response = httpPost();
			OzJsonParser parser = new OzJsonParser(response);
			TokensEtcResult tokensEtcResult = parser.parseUserTokensEtcSocialSharing();
			
			if (tokensEtcResult != null)
				app.setTokens(tokensEtcResult.availableTokens, tokensEtcResult.lifetimeTotalTokens);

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
    public void onPostExecute(Void params) {
		super.onPostExecute(params);
		responder.RecordSocialSharingResultsComplete(exception.getMessage());
    }
}
