/*
 * Posts friend-request ids under the key "friend_request" using the DECLINE_FRIEND_REQ request and
 * reports to a FriendDecliner. It builds the JSON body, sends it, checks the reply for errors and
 * stores any caught failure. onPostExecute passes that failure's message, null on success, to the
 * listener.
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

public class FriendDeclineTask extends ProxyServer<Void, Void, Void> {

    public interface FriendDecliner {
        void friendsDeclineComplete(String errorMessage);
    }

    private FriendDecliner responder;
    private Exception exception;
    private ArrayList<Integer> friendRequestIDs;

    public FriendDeclineTask(FriendDecliner responder, ArrayList<Integer> friendIDsToDecline) {
        super(ServerRequest.DECLINE_FRIEND_REQ);
        this.responder = responder;
        // Null-message placeholder that stays in place on success.
        exception = new Exception();
        friendRequestIDs = friendIDsToDecline;
    }

    protected Void doInBackground(Void... unused) {
        JSONObject jsonObj = new JSONObject();

        try {
            // The whole id list goes out as one array under this single key; an empty list sends
            // [].
            jsonObj.put("friend_request", new JSONArray(friendRequestIDs));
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

        // The message is null unless doInBackground caught a failure.
        responder.friendsDeclineComplete(exception.getMessage());
    }

}
