/*
 * Loads the user's purchased offers through ValueCloudTask, using the authenticated
 * purchased-search request and the PURCHASED state, then reports to the responder.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.ServerRequest;

public class PurchasedSearchTask extends ValueCloudTask {
	public interface PurchasedSearcher {
		public void purchasedSearchComplete(String exceptionMessage);
	}
	private PurchasedSearcher responder;
	
	public PurchasedSearchTask(PurchasedSearcher responder, Context context, boolean ... loadNextSet) {
		super(context, ServerRequest.PURCHASED_SEARCH_AUTH, OzApplication.OzState.PURCHASED, loadNextSet);

		this.responder = responder;
	}

	@Override
	public void onPostExecute(Void blah)
	{
		super.onPostExecute(null);
		
		// exception is inherited from ValueCloudTask, and null means success, passed on as a null
		// message.
		if (exception != null)
			responder.purchasedSearchComplete(exception.getMessage());
		else
			responder.purchasedSearchComplete(null);
	}
}
