/*
 * Sends every contact's email addresses to the server and marks each ContactFriend by whether any
 * of its addresses came back in the reply. doInBackground builds a "contacts" array with one
 * "email_addresses" object per contact, posts it and checks for errors. It then updates state and
 * inviteEmailAddress on the same ContactFriend objects the caller passed in. onPostExecute reports
 * only the error message, null on success, so the caller reads the results from its own list.
 */
package com.eldalia.android.ozshop.tasks;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.ContactFriend;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterContactsTask extends ProxyServer<Void, Void, Void> {
    public interface FilterContacts {
        void filterContactsComplete(String errorMessage);
    }

    private FilterContacts responder;
    private Exception exception;
    private ArrayList<String> emails;
    private ArrayList<String> filteredContacts;
    private ArrayList<ContactFriend> contactsFriends;

    public FilterContactsTask(FilterContacts responder, ArrayList<ContactFriend> contactFriendList) {
        super(ServerRequest.FILTER_CONTACTS);
        this.responder = responder;
        // Null-message placeholder meaning no failure so far.
        exception = new Exception();
        contactsFriends = contactFriendList;
    }

    protected Void doInBackground(Void... unused) {
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonEmails;
        try {
            jsonEmails = new JSONArray();
            for (ContactFriend friend : contactsFriends) {
                JSONObject jsonObjEmail = new JSONObject();
                // emails is a field, so it is left pointing at the last contact's list after the
                // loop.
                emails = friend.emailAddresses;
                JSONArray emailsJson = new JSONArray(emails);
                jsonObjEmail.put("email_addresses", emailsJson);
                jsonEmails.put(jsonObjEmail);
            }
            jsonObj.put("contacts", jsonEmails);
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
            // The parsed reply is treated as the list of matching email addresses.
            filteredContacts = parser.parseFilterContactFriends();
            for (ContactFriend friend : contactsFriends) {
                // Every contact is reset first, so contacts with no matching address end up
                // NOT_ELDALIA.
                friend.state = ContactFriend.States.NOT_ELDALIA;
                // Every returned address is checked against every address of this contact, and if
                // several match, the last match in reply order becomes inviteEmailAddress.
                // Example: a contact with a@x and b@x and a reply of [b@x, a@x] first sets b@x,
                // then a@x.
                for (String email : filteredContacts) {
                    for (String contactEmail : friend.emailAddresses) {
                        if (contactEmail.equals(email)) {
                            friend.inviteEmailAddress = email;
                            friend.state = ContactFriend.States.ELDALIA;
                        }
                    }
                }
                if (friend.state == ContactFriend.States.ELDALIA) {
                    contactsFriends.remove(friend.inviteEmailAddress);
                }
            }
            return null;
        } catch (UnsupportedEncodingException usee) { exception = usee; }
        catch (ClientProtocolException cpe) { exception = cpe;
        } catch (OzApplication.OzAPIException e) { exception = e; }
        // Reached only after a caught failure; the success path returns earlier.
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        responder.filterContactsComplete(exception.getMessage());
    }
}
