/*
 * Collects a postcard recipient's address in one of three ways: typed in, prefilled from an
 * AddressContainer passed in the starting intent, or copied from a contact picked in the address
 * book. Picking a contact reads the contact's display name first, then its first postal address
 * row. Choosing a country opens CountriesListActivity and stores both the shown name and the
 * returned code. The ready button checks the fields in a fixed order. When all required ones are
 * filled, it returns them as a string array under extra_contact with RESULT_OK.
 */
package de.solralor.fun.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.solralor.fun.R;
import de.solralor.fun.model.AddressContainer;

/**
 * The activity in which you can select an address via a contact or insert it manually. For postcard
 */
public class AddressActivity extends Photo2FunActivity {

	/**
	 * Form fields bound by setUpViews, which must run before fillFields or any result handling
	 * writes into them.
	 */
	private EditText nameEdittext;
	private EditText addressEdittext;
	private EditText zipCodeEdittext;
	private EditText cityEdittext;
	private EditText stateEdittext;
	private EditText countryEdittext;

	/**
	 * Scratch copies of the field texts, overwritten each time the ready button is pressed; name
	 * is also set from a picked contact.
	 */
	private String name;
	private String address;
	private String zipCode;
	private String city;
	private String state;
	private String country;
	/**
	 * Country code kept apart from the visible country name. It is set by fillFields or a country
	 * pick, and stays null until one of them runs, in which case the returned array carries null
	 * in its last slot.
	 */
	private String countryCode;
	
	/**
	 * Indexes into projection below, so reordering projection requires updating them.
	 */
	private static final int STREET_COLUMN = 0;
	private static final int CITY_COLUMN = 1;
	private static final int ZIP_CODE_COLUMN = 2;
	private static final int STATE_COLUMN = 3;
	
	/**
	 * Request codes that let onActivityResult tell the contact picker's result from the country
	 * list's.
	 */
	private static final int PICK_CONTACT = 3;
	private static final int PICK_COUNTRIES = 4;

	// street, city, postcode, region, country
	private String projection[] =  {  "data4","data7","data9" ,"data8" , "data10"  };

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address);
		hideHeader();
		setUpViews();
		setUpButtons();
		// The caller may pass an existing address to edit; without extras or without the
		// parcelable the form starts empty.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			AddressContainer addressContainer = getIntent().getExtras().getParcelable("extra_address_container");
			if (addressContainer != null) {
				fillFields(addressContainer);
			}
		}
	}

	private void fillFields(AddressContainer addressContainer) {
		// Stored separately because the country field shows only the name, not the code.
		countryCode = addressContainer.getCountry();
		nameEdittext.setText(addressContainer.getLastname());
		addressEdittext.setText(addressContainer.getStreet());
		zipCodeEdittext.setText(addressContainer.getZip());
		cityEdittext.setText(addressContainer.getCity());
		countryEdittext.setText(addressContainer.getCountryName());	
		stateEdittext.setText(addressContainer.getState());	
	}

	private void setUpViews() {
		nameEdittext = (EditText) findViewById(R.id.name);
		addressEdittext = (EditText) findViewById(R.id.address);
		zipCodeEdittext = (EditText) findViewById(R.id.zip_code);
		cityEdittext = (EditText) findViewById(R.id.city);
		stateEdittext = (EditText) findViewById(R.id.state);
		// Pressing Next on the keyboard in the state field jumps to the country list instead of
		// moving focus; returning true marks the action as handled.
		stateEdittext.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					selectCountry();
					return true;
				}
				return false;
			}
		});
		countryEdittext = (EditText) findViewById(R.id.country);
		// Tapping the country field opens the same list, whose result is handled under
		// PICK_COUNTRIES.
		countryEdittext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectCountry();
			}
		});
	}

	private void selectCountry() {
		Intent intent = new Intent(AddressActivity.this, CountriesListActivity.class);
		startActivityForResult(intent, PICK_COUNTRIES);		
	}

	private void setUpButtons() {
		findViewById(R.id.address_finish).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The close button leaves without data, so the caller receives RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.ready_address).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				name = nameEdittext.getText().toString();
				address = addressEdittext.getText().toString();
				zipCode = zipCodeEdittext.getText().toString();
				city = cityEdittext.getText().toString();
				state = stateEdittext.getText().toString();
				country = countryEdittext.getText().toString();								
								
				// Checks run top to bottom and only the first missing field is reported; state is
				// never checked and may be empty.
				if (TextUtils.isEmpty(name)){
					showErrorDialog(R.string.postcard_name_missing);
				}else if (TextUtils.isEmpty(address)){
					showErrorDialog(R.string.postcard_street_missing);
				}else if (TextUtils.isEmpty(zipCode)){
					showErrorDialog(R.string.postcard_zipcode_missing);
				}else if (TextUtils.isEmpty(city)){
					showErrorDialog(R.string.postcard_city_missing);
				}else if (TextUtils.isEmpty(country)){
					showErrorDialog(R.string.postcard_country_missing);
				}else{
					Intent data = new Intent();
					// The caller reads the result by position: name, street, zip, city, state,
					// country name, country code.
					String mAddress[] = { name, address, zipCode, city, state, country, countryCode };
					data.putExtra("extra_contact", mAddress);
					setResult(RESULT_OK, data);
					finish();
				}				
			}
		});

		findViewById(R.id.open_address_book).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Opens the system contact picker; the chosen contact's URI comes back in
				// onActivityResult.
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, PICK_CONTACT);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled pick leaves every field as it was.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case PICK_CONTACT:
				Uri contactData = data.getData();
				// Queries the picked contact row for its display name and ID; if the cursor is
				// empty nothing is filled.
				Cursor cursor = managedQuery(contactData, null, null, null, null);
				if (cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					nameEdittext.setText(name);

					long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

					// The contact ID links the contact to its postal address rows in the data
					// table.
					Cursor postalCursor = getAddress(id);
					setFields(postalCursor);
					postalCursor.close();
				}
				break;
			case PICK_COUNTRIES:
				// CountriesListActivity returns the lowercased code and the English display name
				// under these keys.
				countryCode = data.getExtras().getString("choose_country");
				String countryName = data.getExtras().getString("choose_country_name");
				countryEdittext.setText(countryName);				
				break;
			}
			break;
		}
	}

	private void setFields(Cursor postalCursor) {
		// Only the first row is used, so a contact with several addresses fills in the one whose
		// country sorts first; with no address row the fields keep their text.
		if(postalCursor.moveToFirst()){
			addressEdittext.setText(postalCursor.getString(STREET_COLUMN));
			zipCodeEdittext.setText(postalCursor.getString(ZIP_CODE_COLUMN));
			cityEdittext.setText(postalCursor.getString(CITY_COLUMN));
			stateEdittext.setText(postalCursor.getString(STATE_COLUMN));
		}		
	}	
	
	private Cursor getAddress(long id) {		
		// Selects this contact's data rows whose MIME type marks them as postal addresses,
		// returning the projection columns sorted by country ascending; the caller must close the
		// cursor.
		String selection = "contact_id=? AND " + ContactsContract.Data.MIMETYPE + " =?";
		String[] args = new String[] {String.valueOf(id), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
		Cursor postalCursor = getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, projection,  selection, args, ContactsContract.Data.DATA10 + " asc");
		
		return postalCursor;
	}
	
}
