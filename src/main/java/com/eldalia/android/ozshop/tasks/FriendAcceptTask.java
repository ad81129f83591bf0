/*
 * Posts the ids of friend requests under "friend_requests" using the ACCEPT_FRIEND_REQS request
 * and reports the result to a FriendAccepter. doInBackground builds and sends the body, then
 * checks the reply for errors. Any caught JSON, encoding, protocol or API failure replaces the
 * exception field, and onPostExecute passes on its message, which is null on success.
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

public class FriendAcceptTask extends ProxyServer<Void, Void, Void> {

    public interface FriendAccepter {
        void friendsAcceptanceComplete(String errorMessage);
    }

    private FriendAccepter responder;
    private Exception exception;
    private ArrayList<Integer> friendReqIDs;

    public FriendAcceptTask(FriendAccepter responder, ArrayList<Integer> friendRequestList) {
        super(ServerRequest.ACCEPT_FRIEND_REQS);
        this.responder = responder;
        // Starts with a null message, read as success if nothing replaces it.
        exception = new Exception();
        friendReqIDs = friendRequestList;
    }

    protected Void doInBackground(Void... unused) {
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonFriendReqIDs;

        try {
            // Integer ids are written as JSON numbers, for example [12, 15].
            jsonFriendReqIDs = new JSONArray(friendReqIDs);
            jsonObj.put("friend_requests", jsonFriendReqIDs);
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

        // Only an error string is returned; this task reads nothing else from the reply.
        responder.friendsAcceptanceComplete(exception.getMessage());
    }

}
