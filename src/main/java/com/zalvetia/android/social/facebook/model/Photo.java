/*
 * Turns JSON into photo objects: parse fills the four string fields from one object, and
 * parseCollection passes each element of the "data" array through parse. Parsing never sets the
 * bitmap, so it stays null until setBitmap is called.
 */
package com.zalvetia.android.social.facebook.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo {
	private Bitmap bitmap;
	/**
	 * picture, source and link are kept as the raw strings from the JSON, with no URL checks.
	 */
	private String id, picture, source, link;

	/**
	 * Builds one photo from a JSON object. Each key is optional, and a missing key leaves its
	 * field null.
	 */
	public static Photo parse(JSONObject json) throws JSONException {
		Photo photo = new Photo();

		if (json.has("id"))
			photo.setId(json.getString("id"));

		if (json.has("picture"))
			photo.setPicture(json.getString("picture"));

		if (json.has("source"))
			photo.setSource(json.getString("source"));

		if (json.has("link"))
			photo.setLink(json.getString("link"));

		return photo;
	}

	/**
	 * A response without "data" gives an empty list, never null.
	 */
	public static List<Photo> parseCollection(JSONObject response) throws JSONException {
		List<Photo> photos = new ArrayList<Photo>();

		if (response.has("data")) {
			// getJSONArray throws JSONException when "data" is present but not an array, and
			// getJSONObject throws for any element that is not an object, so one bad entry fails
			// the whole collection.
			JSONArray photosJsonArray = response.getJSONArray("data");

			for (int i = 0; i < photosJsonArray.length(); i++) {
				photos.add(Photo.parse(photosJsonArray.getJSONObject(i)));
			}
		}

		return photos;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
