/*
 * Redeems an offer through the TokensEtcPostTask flow, sending the offer id together with the id
 * and coordinates of its first store. On completion it passes the offer id back to the responder.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.ServerRequest;
import com.eldalia.android.ozshop.other.TokensEtcResult;

public class RedeemOfferTask extends TokensEtcPostTask {

	public interface RedeemingOffer
	{
		public void redeemComplete(int offerID, String exceptionMessage, TokensEtcResult tokensEtcResult);
	}
	
	private RedeemingOffer responder;
	private int offerID;
	
	public RedeemOfferTask(RedeemingOffer responder, Context context, Offer thisOffer) {
		// localStoreObjs must hold at least one store, since get(0) is evaluated three times here
		// before super runs.
		super(ServerRequest.REDEEM_OFFER, 
				context, 
				"offer_id", thisOffer.offer_id, 
				"store_id", thisOffer.localStoreObjs.get(0).store_id, // only the first store location is used
				"latitude", thisOffer.localStoreObjs.get(0).locLat,
				"longitude", thisOffer.localStoreObjs.get(0).locLong, 
				"trinkets_awarded", "user_offer_id");
		
		this.responder = responder;
		// Kept as a plain int so the callback can name the offer that was redeemed.
		offerID = thisOffer.offer_id;
	}
	
	@Override
    public void onPostExecute(TokensEtcResult tokensEtcResult) {
		super.onPostExecute(tokensEtcResult);
		responder.redeemComplete(offerID, exception.getMessage(), tokensEtcResult);
    }

}
