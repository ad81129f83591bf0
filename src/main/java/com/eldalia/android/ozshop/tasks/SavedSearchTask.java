/*
 * Loads the user's saved offers through ValueCloudTask, using the authenticated saved-search
 * request and the SAVED state, and reports the outcome to the responder.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.ServerRequest;

public class SavedSearchTask extends ValueCloudTask {

	public interface SavedSearcher {
		public void savedSearchComplete(String exceptionMessage);
	}	
	
	private SavedSearcher responder;

	public SavedSearchTask(SavedSearcher responder, Context context, boolean ... loadNextSet) {
		super(context, ServerRequest.SAVED_SEARCH_AUTH, OzApplication.OzState.SAVED, loadNextSet);
		this.responder = responder;
	}
	
	@Override
	public void onPostExecute(Void blah)
	{
		super.onPostExecute(null);
		
		// A null inherited exception means success and is forwarded as a null message.
		if (exception != null)
			responder.savedSearchComplete(exception.getMessage());
		else
			responder.savedSearchComplete(null);
	}

}
