/*
 * Sends requests to the server's "/index" endpoints: starting a transaction, fetching product
 * info, setting an order's email and placing an order. Every request body is the value of
 * PaymentUtils.md5 over the payload, then ":::", then the payload itself. Small requests go
 * through initiateAndExecuteRequest, which signs a JSONObject in memory. placeOrderAction streams
 * the order through two cache files instead. Failures are logged and end up as a null result, not
 * an exception.
 */
package de.solralor.fun.model;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import de.solralor.fun.R;
import de.solralor.fun.utils.PaymentUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * IndexController sends signed JSON requests to the postcard server's index endpoints.
 * Each request body is "<hmac>:::<payload>".
 * This class does NOT represent any MVC Controller.
 */
public class IndexController {

	private final static String SCHEME = "https";
	private String serverTransactionUrl;
	private Context context;

	public IndexController(Context context) {
		this.context = context;
		this.serverTransactionUrl = SCHEME + "://" +context.getString(R.string.server_postcard_host) + "/index";
	}

	public Response initTransaction(boolean HDDevice) {

		try {
			String app_id;

			// The HD flag only chooses which app_id string resource is sent.
			if (HDDevice)
				app_id = context.getString(R.string.app_id_hd);
			else
				app_id = context.getString(R.string.app_id);

			HttpPost postrequest = new HttpPost(serverTransactionUrl + "/inittransaction");
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("uuid", PaymentUtils.getDeviceUuidAsString(this.context));
			jsonObject.put("push_id", "none");
			jsonObject.put("app_id", app_id);

			// Gives null when the request failed, because Response.parse maps a null object to
			// null.
			return Response.parse(initiateAndExecuteRequest(postrequest, jsonObject));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("error occurred", e.getLocalizedMessage());
			System.err.println(e.getLocalizedMessage());
		}

		return null;
	}

	public Response placeOrderAction(PaymentInfo paymentInfo) {
		HttpResponse response = null;
		// The temporary files hold the order, so they stay in the app's own cache and go once it is
		// sent or has failed.
		String filename = context.getCacheDir() + "/" + "tmpfile" + System.currentTimeMillis()
				+ ".txt";

		// The "1" before ".txt" keeps this name different from the first one, even when both
		// timestamps fall in the same millisecond.
		String totalFilename = context.getCacheDir() + "/" + "tmpfile"
				+ System.currentTimeMillis() + "1" + ".txt";

		try {
			HttpPost postrequest = new HttpPost(serverTransactionUrl + "/placeorder");

			// write the order payload to a temporary file
			OutputStream osw = new BufferedOutputStream(new FileOutputStream(filename));
			// toFile writes the order piece by piece, with the images Base64-encoded straight into
			// the file, so the whole order never has to be held as one string.
			paymentInfo.toFile(osw);

			HttpClient httpclient = new DefaultHttpClient();

			// Closing flushes the buffered output before the file is read back; otherwise the hash
			// and the body could miss the tail of the order.
			osw.close();

			InputStream inpStr = new BufferedInputStream(new FileInputStream(filename));

			String hmac = PaymentUtils.md5("HMAC_KEY_PLACEHOLDER", inpStr);

			inpStr.close();

			// md5 has read the first stream to its end, so the file is opened again to copy its
			// payload after the prefix.
			inpStr = new BufferedInputStream(new FileInputStream(filename));

			// second file: hmac, separator and the payload
			osw = new BufferedOutputStream(new FileOutputStream(totalFilename));

			osw.write(hmac.concat(":::").getBytes());

			PaymentUtils.copy(inpStr, osw);

			osw.close();
			inpStr.close();

			inpStr = new BufferedInputStream(new FileInputStream(totalFilename));

			Log.e("hmac", "hmac " + hmac);
			File totalFile = new File(totalFilename);
			// The entity is given the exact length of the prefixed file, so the request declares
			// that length and the body is streamed from disk.
			long fileLength = totalFile.length();
			InputStreamEntity entity = new InputStreamEntity(inpStr, fileLength);
			postrequest.setEntity(entity);

			response = httpclient.execute(postrequest);
			// Closed only after execute, because the entity reads from this stream while the
			// request is being sent.
			inpStr.close();

			return Response.parse(getJSONObjectFromResponse(response));


		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("controller", e.getLocalizedMessage());
			System.err.println(e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("controller", e.getLocalizedMessage());
			System.err.println(e.getLocalizedMessage());
		} finally {
			// Runs on success, on failure and after the return above, so neither temporary file
			// remains in the cache.
			new File(filename).delete();
			new File(totalFilename).delete();
		}

		return null;
	}

	/**
	 * Requests product information for the product "POSTCARD_A6"
	 * 
	 * @param HDDevice
	 *            used to select the right app_id
	 * @return the server's JSON response, or null on error
	 */
	public JSONObject productInfo(boolean HDDevice) {
		// Unlike the other actions, this returns the raw server JSON rather than a Response.
		try {
			String app_id;

			if (HDDevice)
				app_id = context.getString(R.string.app_id_hd);
			else
				app_id = context.getString(R.string.app_id);

			HttpPost postrequest = new HttpPost(serverTransactionUrl + "/productinfo");
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("product_id", "POSTCARD_A6");
			jsonObject.put("app_id", app_id);
			// The device's ISO country code from Utils.getISOCountryCode is sent alongside the
			// fixed product id.
			jsonObject.put("country", de.solralor.fun.utils.Utils.getISOCountryCode(this.context));

			return initiateAndExecuteRequest(postrequest, jsonObject);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("IndexController", e.getLocalizedMessage());
			System.err.println(e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Sets the email for an order
	 * 
	 * @param token
	 *            token of the order
	 * 
	 * @param email
	 *            email to be set for the specified order
	 * 
	 * @return Response containing information
	 */
	public Response setEmailAction(String token, String email) {
		Response returnedObject = null;
		try {
			HttpPost postrequest = new HttpPost(serverTransactionUrl + "/setemail");
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("token", token);
			jsonObject.put("email", email);

			JSONObject jsonResponse = initiateAndExecuteRequest(postrequest, jsonObject);

			// Null when the request or the response parsing failed.
			returnedObject = Response.parse(jsonResponse);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("get JSON error", e.getLocalizedMessage());
			System.err.println(e.getLocalizedMessage());
		}

		return returnedObject;
	}

	/**
	 * 
	 * Takes a HTTPResponse and creates a simple {@link JSONObject}
	 * 
	 * @param response
	 * @return the parsed object, or null on error
	 */
	private JSONObject getJSONObjectFromResponse(HttpResponse response) {
		JSONObject returnedObject = null;

		try {
			// Buffers the whole body in memory, in chunks of up to 1024 bytes, before parsing it.
			InputStream is = response.getEntity().getContent();

			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			// Read bytes from input stream
			byte imagedata[] = new byte[1024];

			while ((ch = is.read(imagedata)) != -1) {
				bytestream.write(imagedata, 0, ch);

			}
			byte imagedatabyte[] = bytestream.toByteArray();

			bytestream.close();
			is.close();
			Log.e("try compose json", "json");

			// Decodes with the platform default charset. A body that is not a JSON object throws a
			// JSONException, which is caught, so the method returns null.
			returnedObject = new JSONObject(new String(imagedatabyte));
			Log.e("GET JSON", returnedObject.toString());

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("get JSON error", e.getLocalizedMessage());
			System.err.println(e.getLocalizedMessage());

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("get JSON error", e.getLocalizedMessage());
			System.err.println(e.getLocalizedMessage());

		}

		return returnedObject;
	}

	private JSONObject initiateAndExecuteRequest(HttpPost postrequest, JSONObject jsonObject) {
		JSONObject returnedObject = null;

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = null;

			// org.json escapes "/" as "\/" in toString. The hash and the body below are both taken
			// from the same unescaped text, so changing one of them without the other makes the
			// signature disagree with what is sent.
			String hmac = PaymentUtils.md5("HMAC_KEY_PLACEHOLDER",
					new ByteArrayInputStream(jsonObject.toString().replace("\\/", "/").getBytes()));

			Log.e("hmac", "hmac " + hmac);
			Log.e("initiation", jsonObject.toString().replace("\\/", "/"));

			// For example, a hash h and the payload {"token":"t"} give the body h:::{"token":"t"}.
			String postRequestString = hmac.concat(":::").concat(jsonObject.toString().replace("\\/", "/"));

			StringEntity entity = new StringEntity(postRequestString);
			postrequest.setEntity(entity);

			// if OS is Honeycomb or higher, permit network access on this thread
			if (PaymentUtils.isHoneyOrHigher()) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			response = httpclient.execute(postrequest);

			returnedObject = getJSONObjectFromResponse(response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			System.err.println(e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println(e.getLocalizedMessage());
		}
		// Null when the connection failed or the reply was not valid JSON.
		return returnedObject;

	}

}
