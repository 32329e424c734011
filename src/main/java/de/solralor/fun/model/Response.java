/*
 * Holds the fields of a server reply. parse copies each one only if its key is present, and the
 * getters convert the stored strings back into typed values.
 */
package de.solralor.fun.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

	private String isSuccess;
	private String errorCode;
	private String token;
	private String hmac;

	public static Response parse(JSONObject responseObject) {

		Response res = new Response();

		if (responseObject == null) {
			// A null input, for example a failed request, gives a null Response.
			res = null;
		} else
			try {

				if (responseObject.has("error_code"))
					res.setErrorCode(String.valueOf(responseObject.get("error_code")));

				if (responseObject.has("success"))
					res.setSuccess(String.valueOf(responseObject.get("success")));

				if (responseObject.has("hmac"))
					res.setHmac((String) responseObject.get("hmac"));

				if (responseObject.has("token"))
					res.setToken((String) responseObject.get("token"));

			} catch (JSONException e) {
				e.printStackTrace();
				System.err.println(e.getLocalizedMessage());
				res = null;
			}

		return res;
	}

	public Integer getErrorCode() {
		// Integer.valueOf throws NumberFormatException if no error_code was parsed or if it is not
		// numeric.
		return Integer.valueOf(errorCode);
	}

	public boolean getSuccess() {
		// Boolean.valueOf is true only for "true" in any letter case; a missing "success" key
		// gives false.
		return Boolean.valueOf(this.isSuccess);
	}

	public void setSuccess(String success) {
		isSuccess = success;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getHmac() {
		return hmac;
	}

	public void setHmac(String hmac) {
		this.hmac = hmac;
	}

}
