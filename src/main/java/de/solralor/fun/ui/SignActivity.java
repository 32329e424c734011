/*
 * Shows a drawing view for a signature and hands the result back to the calling activity. Cancel
 * finishes with RESULT_CANCELED, and clear wipes the drawing. Ready writes the view's bitmap to
 * "postcard_sign.png" through Utils.writeToFile and returns the Uri it gives under
 * "extra_sign_bitmap" with RESULT_OK.
 */
package de.solralor.fun.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import backend.LogUtils;

import de.solralor.fun.R;
import de.solralor.fun.ui.views.DrawOnTouchImageView;
import de.solralor.fun.utils.Utils;

import java.io.IOException;

public class SignActivity extends Photo2FunActivity{
	
	private static final String TAG = LogUtils.getLogTag(SignActivity.class);
	
	private DrawOnTouchImageView imageView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign);
		// The cast needs the sign layout to hold a DrawOnTouchImageView under this id; the ready
		// and clear buttons both work through this field.
		imageView = (DrawOnTouchImageView) findViewById(R.id.image_sign);
		hideHeader();
		setUpButtons();
	}
	
	private void setUpButtons(){
		findViewById(R.id.finish_sign).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.ready_sign).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bitmap signBitmap = imageView.getBitmap();
				Uri temporaryUri = null;
				try {
					// If writing throws IOException, the activity stays open with no result set
					// and the error is only logged.
					temporaryUri = Utils.writeToFile(signBitmap, "postcard_sign.png");
					intent.putExtra("extra_sign_bitmap", temporaryUri);
					setResult(RESULT_OK, intent);
					finish();
				} catch (IOException e) {
					Log.e(TAG, "can't close file output stream", e);
				}

			}
		});
		findViewById(R.id.clear_sign_field).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageView.clear();
				
			}
		});
		
	}

}
