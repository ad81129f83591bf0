/*
 * Buys an offer through the shared TokensEtcPostTask flow, sending only the offer id. On
 * completion it stores the returned user offer id on the Offer before calling the responder.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.ServerRequest;
import com.eldalia.android.ozshop.other.TokensEtcResult;

public class PurchaseOfferTask extends TokensEtcPostTask {

	public interface PurchasingOffer
	{
		public void purchaseOfferComplete(String exceptionMessage, TokensEtcResult tokensEtcResult);
	}
	
	private Offer offer;
	private PurchasingOffer responder;
	
	public PurchaseOfferTask(PurchasingOffer responder, Context context, Offer thisOffer) {
		// The last two names differ from RedeemOfferTask, which passes trinkets_awarded where this
		// passes trinkets_spent.
		super(ServerRequest.PURCHASE_OFFER, 
				context, 
				"offer_id", thisOffer.offer_id, 
				"nonexistent", null, // not used
				"nonexistent", null,
				"nonexistent", null, 
				"trinkets_spent", "user_offer_id");
		
		offer = thisOffer;
		this.responder = responder;
	}
	
	@Override
    protected void onPostExecute(TokensEtcResult tokensEtcResult) {
		super.onPostExecute(tokensEtcResult);
		// A null result leaves offer.user_offer_id unchanged; otherwise the result's extra field
		// becomes the offer's user offer id.
		if (tokensEtcResult != null) {
			offer.user_offer_id = tokensEtcResult.extra;
		}
		
		responder.purchaseOfferComplete(exception.getMessage(), tokensEtcResult);
    }

}
