/*
 * Sends the given Facebook ids to the server under "fb_friends", then marks each FacebookFriend
 * ELDALIA or NOT_ELDALIA by whether its id appears in the reply. For each match it downloads the
 * profile picture on the background thread. The FacebookFriend objects passed in are changed in
 * place, and only the error message goes back to the FilterFBFriends listener in onPostExecute,
 * null when no failure was caught.
 */
package com.eldalia.android.ozshop.tasks;

import android.graphics.drawable.Drawable;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.FacebookFriend;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterFBFriendsTask extends ProxyServer<Void, Void, Void> {

    public interface FilterFBFriends {
        void filterFBFriendsComplete(String errorMessage);
    }

    private FilterFBFriends responder;
    private Exception exception;
    private ArrayList<String> facebookIDs;
    private ArrayList<String[]> filteredFB_friends;
    private ArrayList<FacebookFriend> facebookFriends;

    public FilterFBFriendsTask(FilterFBFriends responder, ArrayList<String> fbIDs, ArrayList<FacebookFriend> facebookFriendList) {
        super(ServerRequest.FILTER_FB_FRIENDS);
        this.responder = responder;
        // Placeholder whose null message signals success to the listener.
        exception = new Exception();
        facebookIDs = fbIDs;
        facebookFriends = facebookFriendList;
    }

    protected Void doInBackground(Void... unused) {
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonfbIds;

        try {
            jsonfbIds = new JSONArray(facebookIDs);
            jsonObj.put("fb_friends", jsonfbIds);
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
            // Each entry is a String array whose first element is read as a Facebook id.
            filteredFB_friends = parser.parseFilterFBFriends();

            for (FacebookFriend friend : facebookFriends) {
                // Defaults to NOT_ELDALIA, so friends missing from the reply stay marked that way.
                friend.state = FacebookFriend.States.NOT_ELDALIA;
                Iterator<String[]> itFiltFriend = filteredFB_friends.iterator();
                while (itFiltFriend.hasNext()) {
                    String id = itFiltFriend.next()[0];
                    // matches treats the returned id as a regular expression, not a plain string;
                    // for digit-only ids it behaves like equals.
                    if (friend.fb_id.matches(id)) {
                        friend.state = FacebookFriend.States.ELDALIA;
                        try {
                            URL profile_pic = new URL(friend.pictureURL);
                            // The picture is fetched synchronously here, one network call per
                            // matched friend, still on the background thread.
                            InputStream picture = profile_pic.openStream();
                            friend.picImage = Drawable.createFromStream(picture, friend.pictureURL);
                            picture.close();
                        } catch (MalformedURLException e) {
                            // A failed picture load is only printed. The friend stays ELDALIA with
                            // no picture.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Always true at this point, so each matched entry is removed from the
                        // reply list. Later friends then scan fewer entries, and one reply id can
                        // match at most one friend.
                        if (friend.state == FacebookFriend.States.ELDALIA) {
                            itFiltFriend.remove();
                        }
                        // Stops at the first matching id, so a friend gets at most one picture
                        // load.
                        break;
                    }
                }
            }
            return null;
        }
        catch (UnsupportedEncodingException usee) { exception = usee; }
        catch (ClientProtocolException cpe) { exception = cpe; }
        catch (OzApplication.OzAPIException e) { exception = e; }
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        responder.filterFBFriendsComplete(exception.getMessage());
    }
}
