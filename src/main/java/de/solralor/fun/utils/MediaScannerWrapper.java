package de.solralor.fun.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media scanner add one file to the media store, so gallery apps show it. The connection
 * closes once the scan is done.
 */
public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection connection;
	private String path;
	private String mimeType;

	public MediaScannerWrapper(Context context, String path, String mimeType) {
		this.path = path;
		this.mimeType = mimeType;
		connection = new MediaScannerConnection(context, this);
	}

	public void scan() {
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, mimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
