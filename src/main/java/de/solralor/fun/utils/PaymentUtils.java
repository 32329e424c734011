package de.solralor.fun.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Patterns;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the payment screens and of the order server's requests.
 */
public class PaymentUtils {

	private static final String PREFERENCES_NAME = "payment";

	private static final String DEVICE_UUID_KEY = "device_uuid";

	private static final String HMAC_ALGORITHM = "HmacMD5";

	private static final String HEX_CHARS = "0123456789abcdef";

	private static final int BUFFER_SIZE = 1024;

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The two-letter ISO 639 code of the device's language, e.g. "en" or "de".
	 */
	public static String getLanguageShortCut() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * A random UUID made on the first call and kept in the app's preferences, so the device keeps
	 * the same one.
	 */
	public static String getDeviceUuidAsString(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		String uuid = preferences.getString(DEVICE_UUID_KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString(DEVICE_UUID_KEY, uuid).commit();
		}
		return uuid;
	}

	/**
	 * The keyed hash (HMAC-MD5) of everything the stream holds, as lower-case hex. The stream is
	 * read to its end but not closed.
	 */
	public static String md5(String key, InputStream inputStream) throws IOException {
		try {
			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes(), HMAC_ALGORITHM));
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				mac.update(buffer, 0, read);
			}
			byte[] hash = mac.doFinal();
			char[] hex = new char[hash.length * 2];
			for (int i = 0; i < hash.length; i++) {
				int b = hash[i] & 0xFF;
				hex[i * 2] = HEX_CHARS.charAt(b >> 4);
				hex[i * 2 + 1] = HEX_CHARS.charAt(b & 0xF);
			}
			return new String(hex);
		} catch (GeneralSecurityException e) {
			throw new InternalError(HMAC_ALGORITHM + " algorithm is not supported");
		}
	}

	/**
	 * Copies the rest of the input to the output; neither stream is closed.
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
	}

	public static boolean isHoneyOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
