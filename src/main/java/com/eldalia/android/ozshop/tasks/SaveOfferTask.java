/*
 * Saves an offer to the user's account. doInBackground posts {"offer_id": id} and parses the user
 * offer id from the reply, and onPostExecute copies a non-zero id into the Offer and calls the
 * responder.
 */
package com.eldalia.android.ozshop.tasks;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveOfferTask extends ProxyServer<Void, Void, Integer> {

	public interface SaveOfferDoer {
		public void saveOfferComplete(String exceptionMessage, Integer userOfferID);
	}
	
	private SaveOfferDoer responder;
	
	private Exception exception;

	private Offer offer;
	
	public SaveOfferTask(SaveOfferDoer responder, Offer offerToSave) {
		super(ServerRequest.SAVE_OFFER);
		this.responder = responder;
		
		// A placeholder without a message, so a run with no failure reports null.
		exception = new Exception();
		
		offer = offerToSave;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// 0 stands for no id and is returned when building the body fails or the request throws.
		Integer userOfferId = 0;
		
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("offer_id", offer.offer_id);
		} catch (JSONException e1) {
			exception = e1;
			// Returning early skips the request, since no body could be built.
			return userOfferId ;
		}		
		
		setEntity(jsonObj.toString());
			
		try {
			String response = httpPost();
			OzJsonParser parser = new OzJsonParser(response);
			userOfferId = parser.parseSaveOffer();

		} catch (UnsupportedEncodingException e) {
			exception = e;
		} catch (ClientProtocolException e) {
			exception = e;
		} catch (OzApplication.OzAPIException e) {
			exception = e;
		}
		
		return userOfferId;
		
	}
	
	@Override
	public void onPostExecute(Integer userOfferID)
	{
		super.onPostExecute(userOfferID);
		// Zero leaves the offer untouched, so a failed save does not clear an id it already had.
		if (userOfferID != 0)
			offer.user_offer_id = userOfferID; // set the offer user ID to the value returned by the server
		
		responder.saveOfferComplete(exception.getMessage(), userOfferID);
	}
	
	
	

}
