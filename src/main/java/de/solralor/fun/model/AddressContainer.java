/*
 * A mailing address for an order that Android can pass between components as a Parcelable and that
 * can be serialised to JSON. Only seven fields travel through the Parcel, and these are the ones
 * the constructor takes. The remaining contact fields are always rebuilt by that constructor, with
 * firstname copied from lastname and the others set to empty strings. toJSON writes most fields
 * but leaves out state and countryName.
 */
package de.solralor.fun.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressContainer implements Parcelable {

	private String city;
	private String lastname;
	private String zip;
	private String street;
	private String country;
	private String state;
	private String countryName;

	private String title;
	private String vat;

	private String language;
	private String firstname;
	private String phone;
	private String gender;
	private String company;
	private String email;

	public String getCity() {
		return city;
	}

	public String getLastname() {
		return lastname;
	}

	public String getZip() {
		return zip;
	}

	public String getStreet() {
		return street;
	}

	public String getCountry() {
		return country;
	}

	public String getState() {
		return state;
	}

	public String getCountryName() {
		return countryName;
	}

	/**
	 * Creates an instance of an {@link AddressContainer}; the firstname is set to the lastname and the remaining
	 * fields are left empty.
	 */
	public AddressContainer(String city, String lastname, String zip, String street, String country, String countryName,
			String state) {
		this.city = city;
		this.lastname = lastname;
		this.firstname = lastname;
		this.zip = zip;
		this.title = "";
		this.vat = "";
		this.language = "";
		this.street = street;
		this.email = "";
		this.company = "";
		this.gender = "";
		this.phone = "";
		this.country = country;
		this.countryName = countryName;
		this.state = state;
	}

	/**
	 * Builds a new object on each call. Under org.json, a null field value removes its key instead
	 * of storing it, so a null city yields JSON with no "city" key.
	 */
	public JSONObject toJSON() {
		JSONObject jObject = null;
		try {
			jObject = new JSONObject();
			jObject.put("city", city);
			jObject.put("lastname", lastname);
			jObject.put("firstname", firstname);
			jObject.put("zip", zip);
			jObject.put("title", title);
			jObject.put("vat", vat);
			jObject.put("language", language);
			jObject.put("street", street);
			jObject.put("email", email);
			jObject.put("company", company);
			jObject.put("gender", gender);
			jObject.put("phone", phone);
			// state and countryName are held and parcelled but never put into this JSON.
			jObject.put("country", country);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("JSON OBJECT FAIL CREATING", e.getLocalizedMessage());
			System.err.println(e.getLocalizedMessage());
			// Callers receive null when any put fails, not a partial object.
			jObject = null;
		}

		return jObject;
	}

	@Override
	public int describeContents() {
		// 0 means none of the parcelled contents are file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the argument order that CREATOR reads back, for example city
		// first and state last. Swapping two lines here swaps those values after unparcelling.
		dest.writeString(city);
		dest.writeString(lastname);
		dest.writeString(zip);
		dest.writeString(street);
		dest.writeString(country);
		dest.writeString(countryName);
		dest.writeString(state);

	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<AddressContainer> CREATOR = new Parcelable.Creator<AddressContainer>() {
		@Override
		public AddressContainer createFromParcel(Parcel source) {

			// Java evaluates the arguments left to right, so each readString takes the next string
			// in the order writeToParcel wrote them.
			return new AddressContainer(source.readString(), // city
					source.readString(), // lastname
					source.readString(), // zip
					source.readString(), // street
					source.readString(), // country
					source.readString(), // countryName
					source.readString() // state
			);
		}

		@Override
		public AddressContainer[] newArray(int size) {
			return new AddressContainer[size];
		}
	};

}
