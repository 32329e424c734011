/*
 * Builds a montage from a chosen photo and a frame effect: it shows a scaled preview of the photo
 * under the scaled frame, then uploads the photo to the backend and passes the returned image URL
 * on to the next screen. The HD edition uploads the original photo URI once. The free edition
 * first writes a reduced PNG copy to the cache directory and uploads that copy twice, once as big
 * and once as small. The ImageDownloader tasks report back on the UI thread, where shared flags
 * collect both free-edition results before finishMontage starts the follow-up activity and
 * finishes this one.
 */
package de.solralor.fun.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import backend.LogUtils;
import backend.model.effect.Effect;

import com.flurry.android.FlurryAgent;

import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.backend.FSBackend.inputentities.ContentResolverInputSource;
import de.solralor.fun.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class MakeMontageActivity extends AdvertisementActivity {
	private final static String TAG = LogUtils.getLogTag(MakeMontageActivity.class);
	private Integer motifId;
	private Bitmap bitmapImage;
	private Bitmap frameBitmap;
	private ImageView imageForMontage;
	private ImageView frameImage;
	private FrameLayout montageLayout;
	private Uri imageUri;
	private boolean isHDVersion;
	/**
	 * Fraction of the screen used as the bounding box for the preview photo and the frame; on a
	 * 1080 x 1920 screen the box is 648 x 1152 pixels.
	 */
	private final double CONST_TO_SCALE_FRAME = 0.6;
	/**
	 * Multiplier from the scaled frame width to the size of the montage layout.
	 */
	private static final double CONST_TO_SCALE_LAYOUT = 1.5;	
	
	// Для загрузки с сервера
	private String pictureUrlSmall;	
	private String pictureUrlBig;
	/**
	 * Free edition only: set in onPostExecute when the big or small upload result arrives, and
	 * finishMontage runs once both are true.
	 */
	private boolean isBigPictureDownloaded;
	private boolean isSmallPictureDownloaded;
	/**
	 * Set on the first failed upload, so that only one error dialog appears and later results are
	 * ignored.
	 */
	private boolean cancelTask = false;
	private DisplayMetrics metrics;

	private int sampleSize = 1;


	@SuppressWarnings("unused")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Chooses between a single upload of the original photo and two uploads of a reduced copy.
		isHDVersion = getResources().getBoolean(R.bool.is_HD_version);
		setContentView(R.layout.montage_image);        
		metrics = getResources().getDisplayMetrics();

		imageForMontage = (ImageView) findViewById(R.id.image_for_montage);
		frameImage = (ImageView) findViewById(R.id.frame_image);
		montageLayout = (FrameLayout) findViewById(R.id.make_montage_layout); 

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			showErrorDialog();
		} else {
			motifId = extras.getInt("extra_frame_id_to_show_photo");        	
			imageUri = Uri.parse(extras.getString("extra_bitmap_photo_to_show"));            
			
			if (motifId != null || imageUri != null) {
				try {
					// If the stream can't be opened, the preview stays empty and the upload still
					// goes ahead.
					bitmapImage = Utils.getScaledBitmapSafely(new ContentResolverInputSource(MakeMontageActivity.this, imageUri), (int) (((float) (metrics.widthPixels)) * CONST_TO_SCALE_FRAME), (int) (((float) metrics.heightPixels) * CONST_TO_SCALE_FRAME));
					imageForMontage.setImageBitmap(bitmapImage);	
				} catch (IOException e) {
					Log.e(TAG, "can't open inputstream", e);
					bitmapImage = null;
				}
				Effect effect = P2FApplication.getInstance().getEffectById(motifId);				
				// The frame image comes from the frame URL of the effect registered under motifId.
				frameBitmap = Utils.getBitmap(this, effect.getFrameUrl());

				if (frameBitmap != null) {
					float scale = Utils.getScale(frameBitmap.getWidth(), frameBitmap.getHeight(), (int) (((float) (metrics.widthPixels)) * CONST_TO_SCALE_FRAME), (int) (((float) metrics.heightPixels) * CONST_TO_SCALE_FRAME));
					Bitmap modFrameBitmap = Bitmap.createScaledBitmap(frameBitmap, (int) (frameBitmap.getWidth() * scale), (int) (frameBitmap.getHeight() * scale), true);            		

					frameImage.setImageBitmap(modFrameBitmap);	
					FrameLayout.LayoutParams prop  = (android.widget.FrameLayout.LayoutParams) montageLayout.getLayoutParams();
  
    		    	   
    		    	// Height and width both derive from the frame width, so the layout is square:
    		    	// a frame 600 pixels wide gives a 900 x 900 layout.
    		    	prop.height = (int)(modFrameBitmap.getWidth() * CONST_TO_SCALE_LAYOUT);
    		    	prop.width = (int)(modFrameBitmap.getWidth() * CONST_TO_SCALE_LAYOUT);
    		       							   
    		    	montageLayout.setLayoutParams(prop);     		    	
				} 
				// Runs even when the photo or the frame could not be shown, since the upload works
				// from imageUri.
				makeMontage();
			}
		}
	}

	

	/**
	 * Загрузка монтажей на сервер
	 * 
	 */
	private void makeMontage() {
		// Records an analytics event with device information before the upload starts.
		FlurryAgent.onEvent(getString(R.string.create_effect), Utils.getDeviceInfos(this));
		showProgressDialog();		
		Uri bitmapUri = null;
		// если бесплатная версия
		if (!isHDVersion) {
			try {				
				// Free edition: the photo is reduced to the free montage size taken from integer
				// resources before it is uploaded.
				Bitmap bit = Utils.getScaledBitmapSafely(new ContentResolverInputSource(MakeMontageActivity.this, imageUri), getResources().getInteger(R.integer.width_free_montage), getResources().getInteger(R.integer.height_free_montage));
				// The timestamp in milliseconds keeps the name of each copy distinct within the
				// cache directory.
				String CURRENT_BITMAP_FILE_NAME = Utils.resolveCacheDir(this) + "/image" + String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".png";				
				FileOutputStream stream = new FileOutputStream(CURRENT_BITMAP_FILE_NAME);				
				bit.compress(Bitmap.CompressFormat.PNG, 100, stream);				
				stream.close();				
				File f = new File(CURRENT_BITMAP_FILE_NAME);
				bitmapUri = Uri.fromFile(f);
				// Size in megabytes, used only for the log: 2,097,152 bytes give 2.0.
				double filesize = f.length() / (double) (1024 * 1024);  
			    Log.d("FILE_SIZE", "file length is" + String.valueOf(filesize) + "mb"); 
			
				Log.d(TAG, "free version bitmap uri " + Uri.fromFile(new File(CURRENT_BITMAP_FILE_NAME)).toString());				
			} catch (IOException e) {
				System.err.println("bad");
				e.printStackTrace();
				// without the reduced copy there is nothing to upload
				dismissDialog();
				showErrorDialog(R.string.error, R.string.fs_error);
				return;
			}
		} else {
			// The HD edition uploads the photo at its original URI, without a reduced copy.
			bitmapUri = imageUri;
		}		
		// для Большой версии
		new ImageDownloader().execute(createAsyncTaskParams(bitmapUri , true, motifId));

		// для уменьшенной версии
		if (!isHDVersion) {
			// The second task uploads the same reduced file with isBig false, and onPostExecute
			// stores its result as pictureUrlSmall.
			new ImageDownloader().execute(createAsyncTaskParams(bitmapUri, false, motifId));	
		}
	}

	

	/**
	 * Requests the montage image URL from the backend
	 */
	private class ImageDownloader extends AsyncTask<Object, Void, String> {			
		private final String TAG = LogUtils.getLogTag(ImageDownloader.class);
		/**
		 * Set in doInBackground and read in onPostExecute; each task is its own instance, so the
		 * two free-edition uploads don't share it.
		 */
		private Boolean isBig;

		@Override
		protected String doInBackground(Object... param) {
			String result = null;
			// Parameter positions follow createAsyncTaskParams: URI, big flag, motif id.
			Uri bitmapUri = (Uri) param[0];
			isBig = (Boolean) param[1];
			Integer id = (Integer) param[2];

			try {
				HttpClient httpClient = new DefaultHttpClient();
				result = getBackend().montageImageUrl(id, bitmapUri, MakeMontageActivity.this, isBig, httpClient);		

			} catch (Exception e) {
				// Any failure, including a network error, becomes a null result, which
				// onPostExecute reports as a failed montage.
				Log.d(TAG, "error occurred", e);
				result = null;
			}			
			return result;
		}

		protected void onPreExecute() {			
			// Each task replaces the current progress dialog with a new one, so the free edition
			// does this twice.
			dismissDialog();
			showProgressDialog();
		};

		@Override
		protected void onPostExecute(String result) { 
			if (!cancelTask && (result != null)) {
				// The HD edition has a single upload, so its first result completes the montage.
				if (isHDVersion) {
					finishMontage(result, null);					
				} else 	{
					if (isBig) {
						isBigPictureDownloaded = true;
						pictureUrlBig = result;
					} else {
						isSmallPictureDownloaded = true;
						pictureUrlSmall = result;
					}
					// Checked after every result, so whichever upload arrives second calls
					// finishMontage with both URLs.
					if (isBigPictureDownloaded && isSmallPictureDownloaded) {
						finishMontage(pictureUrlBig, pictureUrlSmall);
					}						
				}				
			} else {
				// Only the first failure shows the dialog; cancelTask then blocks further dialogs
				// and any later success.
				if (!cancelTask && (result == null)) {			
					cancelTask = true;
					runOnUiThread(new Runnable() {
						public void run() {
							dismissDialog();
							showErrorDialog(R.string.error, R.string.server_make_montage_failed);
						}
					});
				}
			}
		}
	}

	private Object[] createAsyncTaskParams(Uri bitmapUri, Boolean isBig,
			Integer id) {
		// The order must match the casts in ImageDownloader.doInBackground.
		return new Object[] {bitmapUri, isBig, id};
	}

	private void finishMontage(String pictureUrlBigHD, String pictureUrlSmallFree) {
		dismissDialog();
		String path;
		// HD passes the big URL as montage_url; the free edition passes the small one and adds the
		// big one as montage_url_big.
		if (isHDVersion) {
			path = pictureUrlBigHD;	
		} else {
			path = pictureUrlSmallFree;
		}
		Effect effect = P2FApplication.getInstance().getEffectById(motifId);
		Intent montageIntent;
		// Effects with a text field go first to the screen that prints text on the montage.
		if (effect.getTextfield() != null) {
			montageIntent = new Intent(this, PrintTextOnMontageActivity.class);
		} else {
			montageIntent = new Intent(this, ShowMontageActivity.class);
		}
		montageIntent.putExtra("extra_frame_id_to_show_photo", motifId);		
		montageIntent.putExtra("montage_url", path);
		if (!isHDVersion) {
			montageIntent.putExtra("montage_url_big", pictureUrlBigHD);
		}
		// The original photo URI is handed on alongside the montage URLs.
		montageIntent.putExtra("extra_uri_for_postcard", imageUri.toString());		
		startActivity(montageIntent);
		// The recycle comes after startActivity, and this activity finishes right after; the view
		// lets go of the bitmap first, so it is not drawn again here.
		if (bitmapImage != null) {
			imageForMontage.setImageBitmap(null);
			bitmapImage.recycle();
		}
		// finish activity
		finish();
	}

}
