package de.solralor.fun.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The product the order server offers: its price and currency for the device's country and the
 * payment methods it may be paid with ("cc" credit card, "pp" PayPal).
 */
public class Product {

	private String price;
	private String currency;
	private List<String> possibles = new ArrayList<String>();

	/**
	 * Reads the "product" object of the server's productinfo answer. Returns null for a null answer
	 * or one without a product.
	 */
	public static Product parseProduct(JSONObject responseObject) {

		Product product = new Product();

		if (responseObject == null) {
			product = null;
		} else
			try {
				JSONObject productObject = responseObject.getJSONObject("product");

				product.price = productObject.getString("price");
				product.currency = productObject.getString("currency");

				if (productObject.has("possibles")) {
					JSONArray possibles = productObject.getJSONArray("possibles");
					for (int i = 0; i < possibles.length(); i++) {
						product.possibles.add(possibles.getString(i));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				System.err.println(e.getLocalizedMessage());
				product = null;
			}

		return product;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	public List<String> getPossibles() {
		return possibles;
	}
}
