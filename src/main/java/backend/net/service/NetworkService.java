/*
 * Background service that performs network requests described by intent extras and replies to the
 * caller through a Messenger carried in those extras. onCreate builds a caching downloader that
 * writes binary responses into a cache directory; onHandleIntent either asks the request's Action
 * to run against that downloader or, with no network, may serve a previously cached file. Each
 * reply carries a NetworkRequestStatus, plus the file path and URL or the exception as the case
 * gives; onDestroy stops the downloader.
 */
package backend.net.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import backend.LogUtils;
import backend.cache.CachedRequestSender;
import backend.cache.FileCacheStorage;
import backend.net.NetworkRequestStatus;
import backend.net.model.Action;
import backend.net.model.Request;
import backend.net.model.Response;
import backend.net.resp.BinaryResponseProcessor;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class NetworkService extends android.app.IntentService {

	private static final String TAG = LogUtils.getLogTag(NetworkService.class);

	private CachedRequestSender<File> downloader;
	protected FileCacheStorage cachingStorage;

	public NetworkService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		String cacheDirPath = resolveCacheDir();
		Log.d(TAG, "Using cacheDir: " + cacheDirPath);
		cachingStorage = new FileCacheStorage(cacheDirPath);

		// BinaryResponseProcessor writes responses as files under cacheDirPath, and
		// CachedRequestSender wraps the HTTP sender together with cachingStorage.
		downloader = new CachedRequestSender<File>(new DefaultHttpRequestSender<File>(
				new BinaryResponseProcessor(cacheDirPath)), cachingStorage);

		// Creates the HTTP client; without this call, downloads would hit a null client.
		downloader.onStart();
	}

	private String resolveCacheDir() {
		File cacheDir = null;
		// getExternalCacheDir needs API level 8 (FROYO) and returns null when external storage is
		// unavailable, in which case the internal cache directory is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			cacheDir = getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = getCacheDir();
			}
		} else {
			cacheDir = getCacheDir();
		}

		return cacheDir.getAbsolutePath();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		downloader.onStop();
		downloader = null;
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Log.i(TAG, "Starting processing of download request at " + new Date());

		// Stays FAILED unless a branch below changes it, for example when doAction throws
		// IOException.
		NetworkRequestStatus requestStatus = NetworkRequestStatus.FAILED;

		Bundle extras = intent.getExtras();

		// Without extras there is no messenger to reply to, so the request is only logged.
		if (extras == null) {
			Log.w(TAG, "Unsupported intent passed: no extras found [" + intent + "]");
		} else {
			// perform request
			Message msg = Message.obtain();

			if (!isNetworkAvailable()) {
				Log.w(TAG, "No network available. Checking if we should use from cache...");
				requestStatus = NetworkRequestStatus.NO_NETWORK;

				// trying to get data from cache
				if (extras.getBoolean(Request.USE_CACHE_ON_NO_NETWORK.getKey())) {
					Log.d(TAG, "Trying to fetch from cache");
					String url = extras.getString(Request.URL.getKey());

					File cached = cachingStorage.get(url, false);
					if (cached != null) {
						// cached response exists
						msg.getData().putString(Response.RESPONSE, cached.getAbsolutePath());
						msg.getData().putSerializable(Response.REQUESTED_URL, url);
						requestStatus = NetworkRequestStatus.OK;
					}
				}
			} else {
				Action action = (Action) extras.getSerializable(Request.ACTION.getKey());
				try {
					if (action != null) {
						action.doAction(downloader, extras, msg);
						requestStatus = NetworkRequestStatus.OK;
					} else {
						// Not caught by the IOException handler, so it leaves onHandleIntent and
						// no reply is sent.
						throw new IllegalArgumentException("Cannot find action to perform");
					}
				} catch (IOException e) {
					Log.e(TAG, "Unable to process request: " + e.getMessage(), e);
					msg.getData().putSerializable(Response.EXCEPTION, e);
				}
			}
			msg.getData().putSerializable(Response.STATUS, requestStatus);
			Messenger messenger = (Messenger) extras.get(Request.EXTRA_MESSENGER.getKey());
			sendResponseMessage(messenger, msg);
		}
	}

	/**
	 * Reports false when there is no active network or when querying it throws.
	 */
	private boolean isNetworkAvailable() {
		boolean connected = false;
		try {
			ConnectivityManager conectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = conectivityManager.getActiveNetworkInfo();
			if (ni != null) {
				connected = ni.isConnected();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Unable to get network info.", ex);
		}
		return connected;
	}

	private void sendResponseMessage(Messenger messenger, Message msg) {
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			// A caller that is gone only causes a warning; the result is dropped.
			Log.w(TAG, "Unable to send message to the caller: " + e.getMessage(), e);
		}
	}
}
