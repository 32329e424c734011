/*
 * Fetches the main effects list at start-up and subscribes to push channels built from the default
 * locale's country and language. On success the response is stored on the application, and the
 * first effect's frame image is requested from the local file-system cache. If the cache returns
 * the image, the next screen opens. If it returns nothing, the image is downloaded through the
 * backend first. A failed request finishes the activity, and no network shows an error dialog.
 */
package de.solralor.fun.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import backend.LogUtils;
import backend.model.MainEffectsResponse;
import backend.net.callback.AbstractXmlNetworkRequestCallback;
import backend.net.model.NetworkServiceCallback;

import com.parse.PushService;

import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.backend.FSBackend.callbacks.AbstractBitmapLocalFileSystemCallback;
import de.solralor.fun.utils.Utils;

import java.util.Locale;

public class SplashScreenActivity extends Photo2FunActivity {

	private static final String TAG = LogUtils.getLogTag(SplashScreenActivity.class);
	
	/**
	 * Channel names are prefix plus locale part; a default locale of German in Germany gives
	 * "country-DE" and "lang-de".
	 */
	private static final String COUNTRY_CHANEL_PREFIX = "country-";
	private static final String LANGUAGE_CHANEL_PREFIX = "lang-";
	
	/**
	 * The progress dialog shown in onPreExecute is dismissed either when moving to the effects
	 * list or when there is no network.
	 */
	private NetworkServiceCallback<MainEffectsResponse> onGettingEffectsCallback = new AbstractXmlNetworkRequestCallback<MainEffectsResponse>(
			MainEffectsResponse.class) {

		@Override
		public void onSuccess(MainEffectsResponse response) {
			Log.i(TAG, "success getting effects");
			// Logs whether the callback runs on the main thread by comparing the main looper with
			// the current thread's looper.
			Log.e("Test",
					"onSuccess. This is a main thread : "
							+ (Looper.getMainLooper() == Looper.myLooper()));

			P2FApplication.getInstance().setEffectsResponse(response);
			// Uses the first effect only, so the response must hold at least one effect.
			String firstFrameUrl = response.getEffects().getEffectsList().get(0)
					.getFrameUrl();
			getFsFacade().addTask(
					new AbstractBitmapLocalFileSystemCallback(SplashScreenActivity.this, firstFrameUrl, Utils.getCache()) {

						@Override
						public void onSuccess(Bitmap response) {
							moveToMainEffectsList();
						}

						@Override
						public void onResourceNull() {
							// Here response is the outer MainEffectsResponse parameter, not the
							// Bitmap parameter of the sibling onSuccess.
							downloadImage(response.getEffects().getEffectsList()
							.get(0).getFrameUrl());
						}
					});
			

		}

		@Override
		public void onFailure(Exception exception) {
			Log.e(TAG, "on failure on getting effects callback", exception);
			finish();
		}

		@Override
		public MainEffectsResponse parseMessage(Message msg) throws Exception {
			Log.e("Test",
					"parseMessage. This is a main thread : "
							+ (Looper.getMainLooper() == Looper.myLooper()));
			return super.parseMessage(msg);
		}

		@Override
		public void onNoNetwork() {
			Log.e(TAG, "on no network on getting effects callback");
			// The progress dialog is closed before the error dialog appears so the two do not
			// stack.
			dismissDialog();
			showErrorDialog(R.string.error, R.string.section_no_internet_connection);
		}

		@Override
		public void onPreExecute() {
			showProgressDialog();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		hideHeader();
		String parseCountryChannel = COUNTRY_CHANEL_PREFIX + Locale.getDefault().getCountry();
		String parseLangChannel = LANGUAGE_CHANEL_PREFIX + Locale.getDefault().getLanguage();
		// Passes the application's launch counter and the HD resource flag with the request; the
		// result arrives in onGettingEffectsCallback.
		getBackend().getMainEffectsList(P2FApplication.getInstance().getLaunchCounter(),
				getResources().getBoolean(R.bool.is_HD_version),
				onGettingEffectsCallback);
		PushService.subscribe(this, parseCountryChannel, MainEffectsListActivity.class);
		PushService.subscribe(this, parseLangChannel, MainEffectsListActivity.class);
	}

	
	private void downloadImage(String url){
		getBackend().getBitmap(url, true, new AbstractXmlNetworkRequestCallback<Bitmap>(Bitmap.class) {

			@Override
			public void onSuccess(Bitmap response) {
				moveToMainEffectsList();
			}

			@Override
			public Bitmap parseMessage(Message msg) throws Exception {
				// Treats the network response as a file path and decodes the image from that file.
				return BitmapFactory.decodeFile(getResponse(msg));
			}
		});
	}

	/**
	 * Finishing after starting the list removes the splash screen from the back stack.
	 */
	private void moveToMainEffectsList() {
		dismissDialog();
		Intent intent = new Intent(this, MainEffectsListActivity.class);
		startActivity(intent);
		finish();
	}
}
