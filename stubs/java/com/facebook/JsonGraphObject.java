package com.facebook;

import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK: a user or place read from the stand-in's data file. */
class JsonGraphObject implements GraphUser, GraphPlace {

	private final JSONObject json;

	JsonGraphObject(JSONObject json) {
		this.json = json;
	}

	/**
	 * A copy, not the SDK's live view of the object.
	 */
	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, json.opt(key));
		}
		return map;
	}

	public Object getProperty(String name) {
		return json.opt(name);
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getName() {
		return json.optString("name", null);
	}

	public String getFirstName() {
		return json.optString("first_name", null);
	}

	public String getLastName() {
		return json.optString("last_name", null);
	}

	public String getBirthday() {
		return json.optString("birthday", null);
	}

	public GraphPlace getLocation() {
		JSONObject location = json.optJSONObject("location");
		return location == null ? null : new JsonGraphObject(location);
	}
}
