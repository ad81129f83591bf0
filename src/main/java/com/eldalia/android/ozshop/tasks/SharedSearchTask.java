/*
 * Runs the shared search through ValueCloudTask with the SHARED_SEARCH_AUTH request and SHARED
 * state, passing the optional loadNextSet flags straight through, and tells the responder when it
 * finishes.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.ServerRequest;

public class SharedSearchTask extends ValueCloudTask {

    public interface SharedSearcher {
      public void sharedSearchComplete(String exMsg);
    }
    
    private SharedSearcher responder;
    
    public SharedSearchTask(SharedSearcher responder, Context context, boolean... loadNextSet) {
      super(context, ServerRequest.SHARED_SEARCH_AUTH, OzApplication.OzState.SHARED, loadNextSet);
      this.responder = responder;
    }
    
    @Override
    public void onPostExecute(Void v) {
      super.onPostExecute(null);
      // The inherited exception field stays null unless doInBackground caught something, so
      // success is reported as a null message.
      if (exception != null) {
        responder.sharedSearchComplete(exception.getMessage());
      } else {
        responder.sharedSearchComplete(null);
      }
    }
  }
