package de.solralor.fun.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one region of an image only, so a large image can be drawn piece by piece.
 */
public class ImageLoader {

	/**
	 * The rect of the image at uri, in the image's own pixels.
	 */
	public static Bitmap load(Context context, Uri uri, Rect rect) throws IOException {
		return decodeRegion(context.getContentResolver().openInputStream(uri), rect);
	}

	/**
	 * The rect of a bitmap drawable resource, in the pixels of its image file.
	 */
	public static Bitmap load(Context context, int drawableId, Rect rect) throws IOException {
		return decodeRegion(context.getResources().openRawResource(drawableId), rect);
	}

	private static Bitmap decodeRegion(InputStream inputStream, Rect rect) throws IOException {
		try {
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
			try {
				return decoder.decodeRegion(rect, null);
			} finally {
				decoder.recycle();
			}
		} finally {
			inputStream.close();
		}
	}
}
