/*
 * Asks the server to delete one offer by posting its user_offer_id as JSON, and reports back
 * through a DeletingOffer listener. doInBackground builds and sends the body and checks the reply
 * for errors, recording any caught failure in the exception field. onPostExecute passes that
 * field's message, which is null when nothing failed.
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

public class DeleteOfferTask extends ProxyServer<Void, Void, Void> {

    public interface DeletingOffer {
        void deleteOfferComplete(String errorMessage);
    }

    private DeletingOffer responder;
    private Exception exception;
    private Offer offer;

    public DeleteOfferTask(DeletingOffer responder, Offer thisOffer) {
        super(ServerRequest.DELETE_OFFER);
        this.responder = responder;
        // Message-less placeholder; its null message is what the listener receives on success.
        exception = new Exception();
        offer = thisOffer;
    }

    protected Void doInBackground(Void... unused) {
        JSONObject jsonObj = new JSONObject();

        try {
            // Only the offer's user_offer_id is sent. offer must not be null, or this line throws
            // a NullPointerException that is not caught here.
            jsonObj.put("user_offer_id", offer.user_offer_id);
        } catch (JSONException jsone) {
            exception = jsone;
            return null;
        }

        String jsonString = jsonObj.toString();
        setEntity(jsonString);

        try {
            String result = httpPost();
            OzJsonParser parser = new OzJsonParser(result);
            parser.parseJsonErrors();
        }
        catch (UnsupportedEncodingException usee) { exception = usee; }
        catch (ClientProtocolException cpe) { exception = cpe; }
        catch (OzApplication.OzAPIException e) { exception = e; }

        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        responder.deleteOfferComplete(exception.getMessage());
    }

}
