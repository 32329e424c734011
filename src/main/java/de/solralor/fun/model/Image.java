/*
 * One named picture whose bytes come from a stream. toJson turns it into a JSON object with the
 * bytes Base64-encoded.
 */
package de.solralor.fun.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Image {

	private InputStream raw;
	private String type;
	private String name;

	public Image(String name, InputStream raw) {
		// Every instance reports "png" as its type in toJson, whatever stream it wraps.
		this.type = "png";
		this.name = name;
		this.raw = raw;
	}

	public JSONObject toJson() {
		JSONObject returnedObject = null;
		try {
			returnedObject = new JSONObject();
			returnedObject.put("type", this.type);
			returnedObject.put("name", this.name);
			// the image bytes Base64-encoded, as PaymentInfo.toFile writes them
			ByteArrayOutputStream encoded = new ByteArrayOutputStream();
			// Reads raw to end-of-stream without resetting it, so a later read of the same stream,
			// for example by a second toJson call, gets no more bytes.
			PaymentInfo.copy(this.raw, encoded);
			returnedObject.put("raw", encoded.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			System.err.println(e.getLocalizedMessage());
			// Any failure, in JSON or in reading the stream, gives null.
			returnedObject = null;
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println(e.getLocalizedMessage());
			returnedObject = null;
		}
		return returnedObject;
	}

	public String getName() {
		return name;
	}

	public InputStream getRaw() {
		return raw;
	}

}
