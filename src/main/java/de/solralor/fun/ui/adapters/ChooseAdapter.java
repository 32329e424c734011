/*
 * Binds a list of ChooseEntity items to rows that show each item's title and icon, reusing
 * recycled row views where the list offers one.
 */
package de.solralor.fun.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solralor.fun.R;

import java.util.List;

public class ChooseAdapter extends ArrayAdapter<ChooseEntity>{

	public ChooseAdapter(Context context,
			List<ChooseEntity> objects) {
		super(context, R.layout.choose_entity_item, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 // Inflates only when the list passes no recycled row; attachToRoot is false because the
		 // list adds the row itself.
		 if (convertView == null) {
	            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	            convertView = inflater.inflate(R.layout.choose_entity_item, parent, false);
		 }
	     // Every row, new or recycled, gets its title and icon set again, so nothing from a
	     // previous item remains.
	     ChooseEntity chooseEntity = getItem(position);
	     if (convertView == null) {
	         throw new IllegalStateException("item layout is null");
	     }
	     ((TextView) convertView.findViewById(R.id.entity_title)).setText(chooseEntity.getTitle());
	     ((ImageView) convertView.findViewById(R.id.entity_icon)).setImageResource(chooseEntity.getResourceId());
	     return convertView;
	}

}
