/*
 * Posts a list of Facebook ids to the server under "fb_ids" in the background and reports back to
 * an AddFBFriendsInviter. The exception field starts as a message-less placeholder. JSON,
 * encoding, protocol and API errors replace it, and onPostExecute forwards its message, which
 * stays null on success.
 */
package com.eldalia.android.ozshop.tasks;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFBFriendsTask extends ProxyServer<Void, Void, Void> {

    public interface AddFBFriendsInviter {
        void AddFBFriendsInviterComplete(String errorMessage);
    }

    private AddFBFriendsInviter responder;
    private Exception exception;
    private ArrayList<String> facebookIDs;

    public AddFBFriendsTask(AddFBFriendsInviter responder, ArrayList<String> fbIDs) {
        super(ServerRequest.FRIENDS_ADD_FB);
        this.responder = responder;
        exception = new Exception();
        facebookIDs = fbIDs;
    }

    protected Void doInBackground(Void... unused) {
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonfbIds;

        try {
            // The list becomes a JSON array of strings; an empty list sends an empty array and
            // still makes the request.
            jsonfbIds = new JSONArray(facebookIDs);
            jsonObj.put("fb_ids", jsonfbIds);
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

        // The message is passed on directly; null means both the post and the error check
        // succeeded.
        responder.AddFBFriendsInviterComplete(exception.getMessage());
    }

}
