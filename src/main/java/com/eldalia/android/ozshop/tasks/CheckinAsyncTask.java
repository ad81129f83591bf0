/*
 * Checks the user in at a store by reusing TokensEtcPostTask with the CHECKIN request, passing the
 * store id and a fixed set of key names. The parsed result and any error message are then
 * forwarded to a CheckInTask.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.other.ServerRequest;
import com.eldalia.android.ozshop.other.Store;
import com.eldalia.android.ozshop.other.TokensEtcResult;

public class CheckinAsyncTask extends TokensEtcPostTask {

    public interface CheckInTask {
        void checkinComplete(String errorMessage, TokensEtcResult result);
    }

    private CheckInTask responder;

    public CheckinAsyncTask(CheckInTask responder, Context context, Store storeForCheckingIn) {
        super(ServerRequest.CHECKIN, context, "store_id", storeForCheckingIn.store_id,
                "nonexistent", null, "nonexistent", null,
                "nonexistent", null, "trinkets_awarded", "nonexistent");

        this.responder = responder;
    }

    @Override
    protected void onPostExecute(TokensEtcResult tokensEtcResult) {
        super.onPostExecute(tokensEtcResult);

        // exception is inherited from TokensEtcPostTask; its message is passed as the error string
        // alongside the parsed result.
        responder.checkinComplete(exception.getMessage(), tokensEtcResult);
    }

}
