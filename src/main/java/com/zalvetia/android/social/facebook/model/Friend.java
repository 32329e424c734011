package com.zalvetia.android.social.facebook.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend {
	private String id, name;

	/**
	 * Builds one friend from a JSON object. A missing key leaves its field null.
	 */
	public static Friend parse(JSONObject json) throws JSONException {
		Friend friend = new Friend();

		if (json.has("id"))
			friend.setId(json.getString("id"));

		if (json.has("name"))
			friend.setName(json.getString("name"));

		return friend;
	}

	/**
	 * A response without "data" gives an empty list, never null.
	 */
	public static List<Friend> parseCollection(JSONObject response) throws JSONException {
		List<Friend> friends = new ArrayList<Friend>();

		if (response.has("data")) {
			JSONArray friendsJsonArray = response.getJSONArray("data");

			for (int i = 0; i < friendsJsonArray.length(); i++) {
				friends.add(Friend.parse(friendsJsonArray.getJSONObject(i)));
			}
		}

		return friends;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
