/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 uppercase hex characters; null
 * input returns null.
 */
package backend.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    public static final String HEX_CHARS = "0123456789ABCDEF";

    public static String MD5(String string) {
        String result = null;
        if (string == null) {
            result = null;
        } else {
            try {
                MessageDigest digester = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset, so the hash of non-ASCII text
                // depends on that charset.
                digester.update(string.getBytes());
                byte[] md5 = digester.digest();
                char[] arr = new char[md5.length * 2];
                for (int i = 0; i < md5.length; i++) {
                    // Masking with 0xFF turns the signed byte into 0–255; for example, byte -1
                    // becomes 255, whose high and low nibbles are both 15 and map to "F".
                    int b = md5[i] & 0xFF;
                    arr[i * 2 + 0] = HEX_CHARS.charAt(b >> 4);
                    arr[i * 2 + 1] = HEX_CHARS.charAt(b & 0xF);
                }
                result = new String(arr);
            } catch (NoSuchAlgorithmException ex) {
                // The Java platform must provide MD5, so this is not expected to be reached.
                throw new InternalError("MD5 algorithm is not supported");
            }
        }
        return result;
    }
}
