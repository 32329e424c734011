/*
 * Maps a user's JSON object onto four string fields, reading the snake_case keys first_name and
 * last_name into the camelCase fields.
 */
package com.zalvetia.android.social.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * All four stay null until parse or a setter fills them, since no constructor takes values.
	 */
	private String id, name, firstName, lastName;

	/**
	 * Builds the user from a JSON object. A missing key leaves its field null.
	 */
	public static User parse(JSONObject json) throws JSONException {
		User user = new User();

		// has is checked first because getString throws JSONException on an absent key.
		if (json.has("id"))
			user.setId(json.getString("id"));

		if (json.has("name"))
			user.setName(json.getString("name"));

		if (json.has("first_name"))
			user.setFirstName(json.getString("first_name"));

		if (json.has("last_name"))
			user.setLastName(json.getString("last_name"));

		return user;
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

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
