package com.zalvetia.android.social.facebook.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Album {
	private Bitmap bitmap;
	private String id, name, cover_photo, count;

	/**
	 * Builds one album from a JSON object. Each of the four keys is optional, and a missing key
	 * leaves its field null. A present key whose value is not a string is coerced to text, e.g. a
	 * numeric count 12 becomes "12".
	 */
	public static Album parse(JSONObject friend) throws JSONException {
		Album likedFriend = new Album();

		if (friend.has("id"))
			likedFriend.setId(friend.getString("id"));

		if (friend.has("name"))
			likedFriend.setName(friend.getString("name"));

		if (friend.has("cover_photo"))
			likedFriend.setCover_photo(friend.getString("cover_photo"));

		if (friend.has("count"))
			likedFriend.setCount(friend.getString("count"));
		
		return likedFriend;
	}

	/**
	 * A response without "data" gives an empty list, never null. An array entry that is not an
	 * object throws JSONException, and nothing parsed so far is returned.
	 */
	public static List<Album> parseCollection(JSONObject response) throws JSONException {
		List<Album> friends = new ArrayList<Album>();

		if (response.has("data")) {
			JSONArray friendsJsonArray = response.getJSONArray("data");

			for (int i = 0; i < friendsJsonArray.length(); i++) {
				JSONObject friend = friendsJsonArray.getJSONObject(i);
				friends.add(Album.parse(friend));
			}
		}

		return friends;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCoverPhoto() {
		return cover_photo;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCover_photo(String cover_photo) {
		this.cover_photo = cover_photo;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
	}
}
