package de.solralor.fun.model;

import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfo {

	private ImagesContainer images;
	private String productId;
	private String quantity;
	private Product product;
	private String token;

	private ImagesContainer imagesContainer;

	private AddressContainer addressContainer;

	private static final String PRODUCT_ID = "POSTCARD_A6";

	/**
	 * the default buffer size ({@value} bytes) to use for {@link #copy(InputStream, OutputStream)}
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;

	public PaymentInfo(AddressContainer addressContainer, String token, Product product,
			ImagesContainer imagesContainer) {

		this.addressContainer = addressContainer;
		this.token = token;
		this.productId = PRODUCT_ID;
		this.quantity = "1";
		this.product = product;
		this.imagesContainer = imagesContainer;
	}

	public JSONObject toJson() {

		JSONObject returnedObject = new JSONObject();
		try {

			returnedObject.put("address", addressContainer.toJSON());
			returnedObject.put("token", this.token);
			returnedObject.put("product_id", productId);
			returnedObject.put("currency", product.getCurrency());
			returnedObject.put("quantity", quantity);
			returnedObject.put("price", product.getPrice());
			returnedObject.put("images", imagesContainer.toJson());

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("error occurred", e.getLocalizedMessage());
			System.err.println(e.getLocalizedMessage());
			returnedObject = null;
		}

		return returnedObject;
	}

	/**
	 * Writes the order as JSON to a stream, with the image data Base64-encoded, so it can be sent in chunks via
	 * httppost
	 * 
	 * @param fos
	 *            stream to write the order to
	 * @throws IOException
	 *             when the order can't be written whole
	 */
	public void toFile(OutputStream fos) throws IOException {

		try {

			String tmp = "{\"images\":[";


			fos.write(tmp.getBytes());

			for (Image i : this.imagesContainer.getList()) {
				if (i.getName().equals("back"))
					fos.write(",".getBytes());

				fos.write("{\"raw\":\"".getBytes());

				copy(i.getRaw(), fos);

				tmp = "\",\"type\":\"jpeg\",\"name\":\"";


				fos.write(tmp.getBytes());

				fos.write(i.getName().getBytes());

				tmp = "\"}";

				fos.write(tmp.getBytes());

			}

			tmp = "],";
			fos.write(tmp.getBytes());

			tmp = "\"quantity\":\"";

			fos.write(tmp.getBytes());
			fos.write((this.quantity + "\",").getBytes());
			tmp = "\"price\":\"";

			fos.write(tmp.getBytes());
			fos.write((this.product.getPrice() + "\",").getBytes());

			tmp = "\"product_id\":\"";

			fos.write(tmp.getBytes());
			fos.write((this.productId + "\",").getBytes());

			tmp = "\"token\":\"";

			fos.write(tmp.getBytes());
			fos.write((this.token + "\",").getBytes());

			tmp = "\"currency\":\"";
			fos.write(tmp.getBytes());

			fos.write((this.product.getCurrency() + "\",").getBytes());

			tmp = "\"address\":";

			fos.write(tmp.getBytes());

			fos.write((this.addressContainer.toJSON().toString() + "}").getBytes());

		} catch (IOException ex) {
			ex.printStackTrace();

			Log.e("CONTROLLER", ex.getLocalizedMessage());
			System.err.println(ex.getLocalizedMessage());
			throw ex;
		}

	}

	/**
	 * Copy bytes from an <code>InputStream</code>, Base64-encode them without line wraps and write them to an
	 * <code>OutputStream</code>.
	 * <p>
	 * The buffer size is given by {@link #DEFAULT_BUFFER_SIZE}.
	 * 
	 * @param input
	 *            the <code>InputStream</code> to read from
	 * @param output
	 *            the <code>OutputStream</code> to write to
	 * @throws IOException
	 *             In case of an I/O problem
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int n = 0;
		Base64OutputStream bos = new Base64OutputStream(output, Base64.NO_WRAP | Base64.NO_CLOSE);

		while ((n = input.read(buffer)) != -1) {
			bos.write(buffer, 0, n);

		}
		// writes the last group and its padding; output stays open for the rest of the order
		bos.close();
	}

}
