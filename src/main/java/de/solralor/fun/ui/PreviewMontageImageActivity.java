/*
 * Previews the photo chosen for a montage and, on a button press, opens MakeMontageActivity with
 * the motif id and the photo URI. In the HD edition the photo extra is a file name inside the
 * cache directory; in the free edition it is parsed as a URI. A photo at an http or https address
 * is fetched through the backend and stored in the media gallery by ParsingUriLocalCallback on the
 * file-system facade, after which imageUri is replaced by the gallery URI. Any other URI is loaded
 * as a bitmap scaled to the screen through a content resolver callback.
 */
package de.solralor.fun.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import backend.LogUtils;
import backend.net.callback.AbstractBitmapNetworkRequestCallback;

import de.solralor.fun.R;
import de.solralor.fun.backend.FSBackend.callbacks.AbstractApproximateAndScaleBitmapLocalFileSystemCallback;
import de.solralor.fun.backend.FSBackend.callbacks.EmptyLocalFileSystemCallback;
import de.solralor.fun.backend.FSBackend.inputentities.ContentResolverInputSource;
import de.solralor.fun.utils.Utils;

import java.io.File;

/**
 * Preview of montage
 */
public class PreviewMontageImageActivity extends AdvertisementActivity {
	private static final String TAG = LogUtils.getLogTag(PreviewMontageImageActivity.class);
	private Integer motifId;
	private Uri imageUri;
	private Bitmap bitmapImage = null;
	private ImageView imageForMontage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_montage);

		// The background drawable depends on the edition flag read from resources.
		if (getResources().getBoolean(R.bool.is_HD_version)) {
			findViewById(R.id.bkg_id).setBackgroundResource(R.drawable.bkg_platinum);
		} else {
			findViewById(R.id.bkg_id).setBackgroundResource(R.drawable.bg_free);                
		}

		imageForMontage = (ImageView) findViewById(R.id.preview_image_for_montage);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			showErrorDialog();
		} else {
			motifId = extras.getInt("extra_frame_id_to_show_photo");
			if (getResources().getBoolean(R.bool.is_HD_version)) {
				// HD edition: the extra names a file that is resolved inside the cache directory.
				imageUri = Uri.fromFile(new File(Utils.resolveCacheDir(this), 
						extras.getString("extra_bitmap_photo_to_show")));                      	
			} else {
				imageUri = Uri.parse(extras.getString("extra_bitmap_photo_to_show"));                      	
			}

			if (imageUri != null && motifId != null) {
				Button additionalDoButton = (Button) findViewById(R.id.additional_create_montage_button);
				// The extra button and the main do button trigger the same listener.
				additionalDoButton.setOnClickListener(montageListener);	                
				addDoButtonReaction(R.drawable.make_montage, montageListener);


				// Web photos need a download and a gallery copy before the montage can use them.
				if (imageUri.getScheme().equals("http") || imageUri.getScheme().equals("https")) {
					showProgressDialog();

					// Clicks stay disabled until the download is stored in the gallery.
					// ParsingUriLocalCallback then re-enables the do button and the additional
					// button.
					imageForMontage.setClickable(false);
					getDoButton().setClickable(false);
					additionalDoButton.setClickable(false);
					Toast.makeText(this, R.string.wait_for_loading_facebook, Toast.LENGTH_SHORT).show();
					getBackend().getBitmap(imageUri.toString(), false, new AbstractBitmapNetworkRequestCallback(this) {                			

						@Override
						public Bitmap parseMessage(Message msg) {

							// Logs whether parsing runs on the main thread; the superclass result
							// is returned unchanged.
							Log.d("Test", "parseMessage. This is a main thread : " + (Looper.getMainLooper() == Looper.myLooper()));
							return  super.parseMessage(msg);
						}

						@Override
						public void onSuccess(Bitmap response) {
							Log.d("Test", "onSuccess. This is a main thread : " + (Looper.getMainLooper() == Looper.myLooper())); 
							// The downloaded bitmap may be null, which prepareMontagePhoto turns
							// into an error dialog.
							prepareMontagePhoto(response);
						}
					});
				} else {				
					// Client callback which will be call in UI thread						
					AbstractApproximateAndScaleBitmapLocalFileSystemCallback callback = new AbstractApproximateAndScaleBitmapLocalFileSystemCallback(
							new ContentResolverInputSource(PreviewMontageImageActivity.this, imageUri),
							getResources().getDisplayMetrics().widthPixels,
							getResources().getDisplayMetrics().heightPixels,
							false
							) {                
						@Override
						public void onSuccess(Bitmap response) {
							// set bitmap to image foe montage
							imageForMontage.setImageBitmap(response);
						}                
						@Override
						public void onResourceNull() {
							showErrorDialog(R.string.error, R.string.fs_error);
						}

						@Override
						public void onPostExecute() {                }
					};

					// The callback runs as a task of the file-system facade, and onResourceNull
					// shows the file-system error dialog.
					getFsFacade().addTask(callback);
				}
			}
		}
	}

	/**
	 * Используется для FB, так как картинка загружается через бэк, здесь мы сохраняем загруженную картинку и вызываем
	 * дальнейшие функции для монтажа. 
	 * 
	 * @param response
	 */
	private void prepareMontagePhoto(Bitmap response) {
		if (response != null) {     
			// Storing the bitmap is queued on the file-system facade instead of being done here.
			getFsFacade().addTask(new ParsingUriLocalCallback(response));
		} else {
			// the download is no image
			dismissDialog();
			showErrorDialog(R.string.error, R.string.fs_error);
		}
	}


	private View.OnClickListener montageListener = new View.OnClickListener() {        
		public void onClick(View v) {
			// imageUri is read at click time, so after a download it carries the gallery URI, not
			// the web address.
			Intent frameIntent = new Intent(PreviewMontageImageActivity.this, MakeMontageActivity.class);
			frameIntent.putExtra("extra_frame_id_to_show_photo", motifId);
			frameIntent.putExtra("extra_bitmap_photo_to_show", imageUri.toString());
			startActivity(frameIntent);
			// RESULT_OK tells the calling screen that the montage flow moved on before this screen
			// closes.
			setResult(RESULT_OK);
			finish();
		}
	};

	/**
	 * Используется для FB, когда мы преобразуем bitmap в uri
	 *
	 */
	private class ParsingUriLocalCallback extends EmptyLocalFileSystemCallback<Uri> {            	
		/**
		 * The downloaded bitmap is kept until onSuccess shows it; the constructor is its only
		 * setter.
		 */
		private Bitmap response;
		private ParsingUriLocalCallback(Bitmap response) {				
			this.response = response;
		}

		@Override
		public Uri doBackground() {
			// null when the gallery did not take the image
			String stored = MediaStore.Images.Media.insertImage(getContentResolver(), response, "photo", "to montage");
			// The gallery result is parsed only when it is non-null, so a failed insert reaches
			// onResourceNull.
			return stored == null ? null : Uri.parse(stored);
		}

		@Override
		public void onResourceNull() {
			dismissDialog();
			showErrorDialog(R.string.error, R.string.fs_error);						
		}

		@Override
		public void onSuccess(Uri response) {
			dismissDialog();
			// From here on the listener sends the gallery URI to MakeMontageActivity.
			imageUri = response;
			// this.response is the downloaded bitmap, while the parameter of the same name is the
			// gallery URI.
			imageForMontage.setImageBitmap(this.response);
			bitmapImage = this.response;
			getDoButton().setClickable(true);
			findViewById(R.id.additional_create_montage_button).setClickable(true);
		}            	            		
	}
}
