/*
 * Lists country names for the user to choose one and returns the choice to the caller. The names
 * come from the platform's available locales, shown in English and sorted alphabetically. Tapping
 * one returns its lowercase country code under choose_country and the name under
 * choose_country_name, with RESULT_OK.
 */
package de.solralor.fun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import de.solralor.fun.R;

import java.util.Locale;
import java.util.TreeMap;

public class CountriesListActivity extends Activity {
	
	private ListView listView;
	private ImageView finish;
	/**
	 * Maps each English country name to its lowercase code; filled by getCountriesList before the
	 * click listener can read it.
	 */
	private TreeMap<String, String> countries;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countries_list);		
		
		finish = (ImageView) findViewById(R.id.countries_list_finish);
		finish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing without a pick leaves the result unset, which the caller sees as
				// RESULT_CANCELED.
				finish();			
			}
		});

		listView = (ListView) findViewById(R.id.countries_list);
		String countriesList[] = getCountriesList();

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.country_list_item, countriesList);
		listView.setAdapter(arrayAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds the sorted key array, so the item at any position is exactly a
				// key of countries.
				String chosedCountry = (String) listView.getAdapter().getItem(position);
				Intent returnIntent = new Intent();				
				String entry = countries.get(chosedCountry);
				returnIntent.putExtra("choose_country", entry);
				returnIntent.putExtra("choose_country_name", chosedCountry);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		
	}

	private String[] getCountriesList() {
		String[] countriesList;
		Locale[] locales = Locale.getAvailableLocales();
		 // TreeMap keeps names in natural String order, which gives the list its alphabetical
		 // order.
		 countries = new TreeMap<String, String>();
		 
		 // several locales share a country, keep the first code found for each name
		 for(Locale locale : locales)
	        {
	            String country = locale.getDisplayCountry(Locale.ENGLISH);
	            // Language-only locales have no country and yield an empty name, so they are
	            // skipped.
	            if(!TextUtils.isEmpty(country)) {
	                if(!countries.containsKey(country)) {
	                    // For example, two locales that both show "United States" keep only the
	                    // code of the first one met, lowercased to "us".
	                    countries.put(country, locale.getCountry().toLowerCase());
	                }
	            }
	        }
		 
		 countriesList = new String[countries.size()];
		 return countries.keySet().toArray(countriesList);
	}	
	
}
