/*
 * Sends the Facebook id and auth token to the server as a JSON POST in the background and reports
 * the outcome to an AcctUpdateFBInfoDoer. The constructor stores the inputs and a placeholder
 * exception whose message is null. doInBackground builds the body, posts it and checks the reply
 * for errors, replacing the placeholder on any caught failure. onPostExecute then passes the
 * stored message, or null on success, to the responder.
 */
package com.eldalia.android.ozshop.tasks;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AcctUpdateFBInfoTask extends ProxyServer<Void, Void, Void> {

    public interface AcctUpdateFBInfoDoer {
        void acctUpdateFBInfoComplete(String errorMessage);
    }

    private AcctUpdateFBInfoDoer responder;
    private Exception exception;
    private String fb_ID;
    private String fb_Token;

    public AcctUpdateFBInfoTask(AcctUpdateFBInfoDoer doer, String fbID, String fbAuth) {
        super(ServerRequest.ACCT_UPDATE_FB_INFO);
        responder = doer;
        fb_ID = fbID;
        fb_Token = fbAuth;
        // A no-argument Exception has a null message, which onPostExecute reads as success until a
        // real failure replaces it.
        exception = new Exception();
    }

    protected Void doInBackground(Void... unused) {

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("fb_id", fb_ID);
            jsonObj.put("fb_auth", fb_Token);
        } catch (JSONException jsone) {
            exception = jsone;
            return null;
        }

        String jsonString = jsonObj.toString();
        setEntity(jsonString);

        try {
            String result = httpPost();
            OzJsonParser parser = new OzJsonParser(result);
            // The reply is only checked for errors; no other data is read from it.
            parser.parseJsonErrors();

        } catch (UnsupportedEncodingException usee) {
            exception = usee;
        } catch (ClientProtocolException cpe) {
            exception = cpe;
        } catch (OzApplication.OzAPIException e) {
            exception = e;
        }

        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (exception.getMessage() == null) {
            responder.acctUpdateFBInfoComplete(null);
        }
        else {
            responder.acctUpdateFBInfoComplete(exception.getMessage());
        }
    }

}
