/*
 * Shares one offer with a list of friend IDs on a background thread and reports the outcome to a
 * callback. doInBackground builds a JSON body from the offer's user_offer_id and the friend IDs,
 * posts it, and parses the token totals plus the "friends_shared_with" field from the reply. A
 * parsed result also updates the application's token counts. Any caught exception is kept in a
 * field, and onPostExecute passes its message and the result to shareComplete.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;
import com.eldalia.android.ozshop.other.TokensEtcResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareOfferTask extends ProxyServer<Void, Void, TokensEtcResult> {

    public interface SharingOffer {
      public void shareComplete(String exMsg, TokensEtcResult tokensEtcResult);
    }
    
    private SharingOffer responder = null;
    private Exception exception;
    private OzApplication app;
    private Offer offer;
    private ArrayList<Integer> friends;

    public ShareOfferTask(SharingOffer responderIn, Context context, Offer thisOffer, ArrayList<Integer> friendIDs) {
      super(ServerRequest.SHARE_OFFER);
      app = (OzApplication) context.getApplicationContext();
      // A no-argument Exception has a null message, so onPostExecute can call getMessage without a
      // null check and the responder gets null when nothing failed.
      exception = new Exception();
      responder = responderIn;
      offer = thisOffer;
      friends = friendIDs;
    }
    
    @Override
    protected TokensEtcResult doInBackground(Void... arg0) {
      JSONObject jsonObj = new JSONObject();
      try {
        jsonObj.put("user_offer_id", offer.user_offer_id);
        // The JSONArray collection constructor turns the friend ID list into a JSON array of
        // numbers.
        JSONArray jsonFriendsArray = new JSONArray(friends);
        jsonObj.put("friends", jsonFriendsArray);
      } catch (JSONException e) {
        exception = e;
        // Returning here skips setEntity and httpPost, so no request is sent when the body cannot
        // be built.
        return null;
      }
      setEntity(jsonObj.toString());

      String response;
      try {
        response = httpPost();
        OzJsonParser parser = new OzJsonParser(response);
        TokensEtcResult result = parser.parseTokensEtc("trinkets_awarded", "friends_shared_with");
        // A null parse result leaves the application's token totals unchanged, and null is still
        // returned.
        if (result!=null) {
          app.setTokens(result.availableTokens, result.lifetimeTotalTokens);
        }
        return result;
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
    public void onPostExecute(TokensEtcResult tokensEtcResult) {
      super.onPostExecute(tokensEtcResult);
      // tokensEtcResult is null on every failure path, so the responder should read the message
      // first.
      responder.shareComplete(exception.getMessage(), tokensEtcResult);
    }
  }
