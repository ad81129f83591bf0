package com.facebook;

import com.facebook.model.GraphUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's sign-in service, which can't be had here. It holds one Facebook user and
 * that user's friends, read from the data file named by the system property "facebook.data"
 * (default stubs/facebook.json). Logging in opens a session for that user with the file's access
 * token; logging out closes it; a story post answers with a message that says "Success".
 */
public class Session {

	private static Session active;

	private final GraphUser user;
	private final List<GraphUser> friends = new ArrayList<GraphUser>();
	private final String accessToken;
	private boolean opened = true;

	private Session(JSONObject data) throws JSONException {
		user = new JsonGraphObject(data.getJSONObject("user"));
		accessToken = data.getString("access_token");
		JSONArray list = data.optJSONArray("friends");
		for (int i = 0; list != null && i < list.length(); i++)
			friends.add(new JsonGraphObject(list.getJSONObject(i)));
	}

	/** The open session, or null when nobody is logged in. */
	public static Session getActiveSession() {
		// Null once closed. The SDK returns the closed session here.
		return active != null && active.opened ? active : null;
	}

	/** Logs the data file's user in and returns the open session. */
	public static Session open() throws IOException, JSONException {
		String path = System.getProperty("facebook.data", "stubs/facebook.json");
		String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		active = new Session(new JSONObject(text));
		return active;
	}

	public boolean isOpened() {
		return opened;
	}

	public void close() {
		opened = false;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public GraphUser getUser() {
		return user;
	}

	public List<GraphUser> getFriends() {
		return new ArrayList<GraphUser>(friends);
	}

	/** The picture address of one of the user's friends, or null. */
	public String getPictureURL(String id) {
		for (GraphUser friend : friends)
			if (friend.getId().equals(id))
				return (String) friend.getProperty("picture");
		return null;
	}

	/** Posts a story on the user's wall and answers with the outcome. */
	public String publishStory(String objectType, String url, String action) {
		if (!opened)
			return "Error: not logged in";
		return "Success: " + action + " " + objectType + " " + url;
	}
}
