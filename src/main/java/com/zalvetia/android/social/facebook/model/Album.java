/*
 * Builds Album objects from a JSON response. parseCollection walks the "data" array and hands each
 * element to parse, which copies only the keys that are present and leaves the other fields null.
 * parse does not set the bitmap; callers fill it later through setBitmap.
 */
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
	 * A missing key leaves its field null, so callers must check getId, getName, getCoverPhoto and
	 * getCount for null.
	 */
	public static Album parse(JSONObject json) throws JSONException {
		Album album = new Album();

		if (json.has("id"))
			album.setId(json.getString("id"));

		if (json.has("name"))
			album.setName(json.getString("name"));

		if (json.has("cover_photo"))
			album.setCover_photo(json.getString("cover_photo"));

		if (json.has("count"))
			album.setCount(json.getString("count"));
		
		return album;
	}

	/**
	 * Returns an empty list when "data" is absent; an array element that is not an object makes
	 * getJSONObject throw, which aborts the whole list.
	 */
	public static List<Album> parseCollection(JSONObject response) throws JSONException {
		List<Album> albums = new ArrayList<Album>();

		if (response.has("data")) {
			JSONArray albumsJsonArray = response.getJSONArray("data");

			for (int i = 0; i < albumsJsonArray.length(); i++) {
				JSONObject json = albumsJsonArray.getJSONObject(i);
				albums.add(Album.parse(json));
			}
		}

		return albums;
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
