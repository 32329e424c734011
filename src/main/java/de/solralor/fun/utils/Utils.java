/*
 * Static helpers for a photo app. They read a network response file into a string, decode bitmaps
 * from a hash-keyed file cache, compute fit and fill scales, and downsample images. They also
 * copy, save and email bitmaps, and report device, time zone and country details. The only shared
 * state is CACHE, a weak-reference memo that getBitmap fills from files located through
 * resolveCacheDir. The cached-file lookups depend on resolveCacheDir returning the same directory
 * that FileCacheStorage wrote to. getScaledBitmapSafely decodes at a coarse sample size first,
 * then resizes exactly with getScale.
 */
package de.solralor.fun.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import backend.LogUtils;
import backend.cache.FileCacheStorage;
import backend.net.model.Response;

import de.solralor.fun.R;
import de.solralor.fun.backend.FSBackend.inputentities.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Utils {

	private static final String TAG = LogUtils.getLogTag(Utils.class);

	/**
	 * Reads the file whose path is stored under Response.RESPONSE in the message's data bundle and
	 * returns its contents decoded as UTF-8. It returns null when the key is absent or when any
	 * open, read or decode error occurs; each of those errors is logged.
	 */
	public static String defaultStringNetworkServiceParseMessage(Message msg) {
		String s = null;
		final String fileName = msg.getData().getString(Response.RESPONSE);
		if (fileName != null) {
			final File file = new File(fileName);
			try {
				// The file length only sets the initial capacity; the buffer still grows if the
				// file turns out longer.
				final ByteArrayOutputStream os = new ByteArrayOutputStream((int) file.length());
				final FileInputStream is = new FileInputStream(fileName);
				copy(is, os);
				is.close();
				s = os.toString("UTF-8");
			} catch (final FileNotFoundException e) {
				Log.w(TAG, "Unable to find file: " + fileName, e);
			} catch (final UnsupportedEncodingException e) {
				Log.w(TAG, "Unsupported encoding passed: UTF-8", e);
			} catch (final IOException e) {
				Log.w(TAG, "Exception occured when reading file: " + e.getMessage(), e);
			}
		}
		return s;
	}
	
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Pumps bytes in 8 KB chunks until read reports -1 at end of stream. Neither stream is closed
	 * here, so callers must close them.
	 */
	private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		final byte[] lBuffer = new byte[DEFAULT_BUFFER_SIZE];
		int lLength;
		while (true) {
			lLength = inputStream.read(lBuffer);
			if (lLength == -1) {
				break;
			}
			outputStream.write(lBuffer, 0, lLength);
		}
	}

	/**
	 * Maps a cache hash to a weakly held bitmap, so the garbage collector may reclaim pixels still
	 * listed here. Entries are never removed and may hold cleared references. getCache hands out
	 * this same live map.
	 */
	private static HashMap<String, WeakReference<Bitmap>> CACHE = new HashMap<String, WeakReference<Bitmap>>();

	public static Map<String, WeakReference<Bitmap>> getCache() {
		return CACHE;
	}

	/**
	 * Returns the external cache directory when the platform provides one and it is mounted,
	 * otherwise the internal one.
	 */
	public static String resolveCacheDir(final Context context) {
		File cacheDirFile;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// prefer external cache, fall back to internal when unavailable
			cacheDirFile = context.getExternalCacheDir();
			if (cacheDirFile == null) {
				cacheDirFile = context.getCacheDir();
			}
		} else {
			cacheDirFile = context.getCacheDir();
		}
		return cacheDirFile.getAbsolutePath();
	}

	public static Bitmap getBitmap(final Context context, final String hash) {
		return getBitmap(context, hash, 1);
	}

	/**
	 * A cleared or missing reference triggers a decode from the cache file. The sample size is not
	 * part of the key, so a bitmap cached at one size is returned for any later size. A failed
	 * decode stores a reference to null, so the next call tries the file again.
	 */
	public static Bitmap getBitmap(final Context context, final String hash, final int inSampleSize) {
		final WeakReference<Bitmap> bitmapRef = CACHE.get(hash);
		Bitmap bitmap = bitmapRef == null ? null : bitmapRef.get();
		if (bitmap == null) {
			final File bitmapFile = FileCacheStorage.getCacheFile(Utils.resolveCacheDir(context), hash);
			final String bitmapPath = bitmapFile.getAbsolutePath();
			final BitmapFactory.Options bitmapFactoryOptions = getBitmapOptions(inSampleSize);
			bitmap = BitmapFactory.decodeFile(bitmapPath, bitmapFactoryOptions);
			CACHE.put(hash, new WeakReference<Bitmap>(bitmap));
		}
		return bitmap;
	}


	/**
	 * inSampleSize 2 decodes at half the width and half the height, a quarter of the pixels; 1
	 * keeps full size.
	 */
	private static BitmapFactory.Options getBitmapOptions(final int inSampleSize) {
		final BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inDither = false;
		bitmapFactoryOptions.inPurgeable = true;
		bitmapFactoryOptions.inInputShareable = false;
		bitmapFactoryOptions.inSampleSize = inSampleSize;
		return bitmapFactoryOptions;
	}

	/**
	 * Configuration.isLayoutSizeAtLeast is reached by reflection. The result is true when the
	 * screen is at least large. It is false below Honeycomb or on any reflection failure.
	 */
	public static boolean isTablet(Context context) {
		boolean xlarge = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Configuration con = context.getResources().getConfiguration();
			try {
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				Boolean large = (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_LARGE);
				Boolean xl = (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
				xlarge = (large || xl);
			} catch (Exception x) {
				xlarge = false;
			}
		}
		return xlarge;
	}

	/**
	 * Takes the smaller ratio so the scaled bitmap fits inside the display. For example, 800x600
	 * into 400x400 gives 0.667 vertical and 0.5 horizontal, so 0.5 yields 400x300.
	 */
	public static float getScale(int bitmapWidth, int bitmapHeight, int displayWidth, int displayHeight) {
		float verticalScale  = (float)displayHeight/bitmapHeight;
		float horizontalScale  = (float)displayWidth/bitmapWidth;
		Log.d(TAG, "scale is " + String.valueOf(Math.min(verticalScale, horizontalScale)));
		return Math.min(verticalScale, horizontalScale);
	}
	
	/**
	 * Takes the larger ratio so the bitmap covers the display. The same 800x600 into 400x400 gives
	 * 0.667, yielding about 533x400, which overflows horizontally.
	 */
	public static float getMaxScale(int bitmapWidth, int bitmapHeight, int displayWidth, int displayHeight) {
		float verticalScale  = (float)displayHeight/bitmapHeight;
		float horizontalScale  = (float)displayWidth/bitmapWidth;
		return Math.max(verticalScale, horizontalScale);
	}


	/**
	 * Keys are localized labels from string resources, so they change with the device language.
	 */
	public static Map<String, String> getDeviceInfos(Context context) {
		final Map<String, String> result = new HashMap<>();
		result.put(context.getString(R.string.model), Build.MODEL);
		result.put(context.getString(R.string.vendor), Build.MANUFACTURER);
		result.put(context.getString(R.string.android_version), Build.VERSION.RELEASE);
		return result;
	}


	/**
	 * Makes two passes: a bounds-only decode to read the size, then a real decode. This requires
	 * openInputStream to return a fresh stream from the start each time. The two size ratios are
	 * averaged and rounded half up, with a floor of 1. For example, 4000x3000 into 1000x1000 gives
	 * (4 + 3) / 2 = 3.5, which becomes 4. The decoder rounds non-power-of-two sample sizes down,
	 * so 3 would act as 2.
	 */
	public static Bitmap getApproximateBitmapSafely(InputSource inputSource, int maxWidth, int maxHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream boundsStream = inputSource.openInputStream();
		BitmapFactory.decodeStream(boundsStream, null, options);
		boundsStream.close();
		float bestWidthFit = (float) options.outWidth / (float) maxWidth;
		float bestHeightFit = (float) options.outHeight / (float) maxHeight;
		float bestFit = (bestHeightFit + bestWidthFit) / 2.0f;
		BitmapFactory.Options realOptions = new BitmapFactory.Options();
		realOptions.inSampleSize = Math.max(1, (int)(0.5f + bestFit));

		InputStream stream = inputSource.openInputStream();
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, realOptions);
		stream.close();
		return bitmap;
	}


	/**
	 * Reads only the header of the cached file, so no pixels are allocated. BitmapFactory reports
	 * -1 for both sizes when the file can't be decoded.
	 */
	public static int[] getBitmapSizes(Context context, String hash) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		final File bitmapFile = FileCacheStorage.getCacheFile(Utils.resolveCacheDir(context), hash);
		final String bitmapPath = bitmapFile.getAbsolutePath();
		BitmapFactory.decodeFile(bitmapPath, options);
		int[] result = new int[]{options.outWidth, options.outHeight};
		return result;
	}


	/**
	 * Same bounds-only read for a content Uri. An open failure is logged and the default sizes in
	 * Options are returned.
	 */
	public static int[] getBitmapSizesByUri(Context context, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			InputStream stream = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();
		} catch (IOException e) {
			Log.e(TAG, "can't open input stream by uri " + uri);
		}
		int[] result = new int[]{options.outWidth, options.outHeight};
		return result;
	}


	/**
	 * Downsamples coarsely first to limit memory, then resizes exactly with getScale, keeping the
	 * aspect ratio. Scale may exceed 1. For example, 4000x3000 into 1000x1000 decodes at sample 4
	 * to 1000x750, then scale min(1.333, 1.0) = 1 leaves 1000x750.
	 */
	public static Bitmap getScaledBitmapSafely(InputSource inputSource, int viewWidth, int viewHeight) throws IOException  {

		Bitmap bitmap = getApproximateBitmapSafely(inputSource, viewWidth, viewHeight);
		if (bitmap == null) {
			throw new IOException("can't decode the image");
		}
		final float scale = Utils.getScale(bitmap.getWidth(), bitmap.getHeight(), viewWidth, viewHeight);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
				(int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), /*needFilter*/false);
		// At scale 1 the scaled bitmap is the same one, which stays.
		if (scaledBitmap != bitmap) {
			bitmap.recycle();
		}
		return scaledBitmap;
	}


	/**
	 * Moves the pixels through a memory-mapped temporary file into a new ARGB_8888 bitmap, sized
	 * at 4 bytes per pixel. For example, 100x50 maps 20000 bytes. The source bitmap is recycled,
	 * so callers must not use it afterwards. The method returns null if the file can't be created
	 * or mapped.
	 */
	public static Bitmap createMutableBitmap(Bitmap bmp) {
		Bitmap newBitmap = null;
		try {
			File outFile = new File("/mnt/sdcard/sample/temp"+String.valueOf(Calendar.getInstance().getTimeInMillis()+".txt"));
			outFile.getParentFile().mkdirs();

			RandomAccessFile file = new RandomAccessFile(outFile, "rw");
			try {
				int width=bmp.getWidth();
				int height=bmp.getHeight();

				FileChannel channel = file.getChannel();
				MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, width * height * 4);
				bmp.copyPixelsToBuffer(buffer);

				bmp.recycle();
				newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// copyPixelsToBuffer advanced the position, so it is rewound before reading the
				// pixels back.
				buffer.position(0);
				newBitmap.copyPixelsFromBuffer(buffer);
				channel.close();
			} finally {
				// closed and gone whatever happened: the file only bridged the copy
				file.close();
				outFile.delete();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found", e);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
		return newBitmap;
	}


	/**
	 * Returns the offset in seconds at the current moment, including daylight saving. For example,
	 * a zone one hour ahead of UTC gives 3600.
	 */
	public static int getOffsetFromGMT() {
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		int offsetFromUTC = tz.getOffset(now.getTime()) / 1000;
		return offsetFromUTC;
	}


	/**
	 * Reads only the horizontal scale entry of the 3x3 matrix, which equals the zoom only when the
	 * matrix has no rotation or skew.
	 */
	public static float getMatrixZoom(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}


	/**
	 * The country code comes from the currently registered mobile network, not from the SIM or
	 * locale.
	 */
	public static String getISOCountryCode(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkCountryIso();
	}


	/**
	 * Saves the bitmap as a timestamped PNG, then shares it through the Uri overload. Any failure
	 * is logged and no share intent is started.
	 */
	public static void sendByEmail(Bitmap back, Context context) {
		try {
			final String path  = "/sdcard/image"+String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".png";
			FileOutputStream fos = new FileOutputStream(path);
			back.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			Utils.sendByEmail(Uri.parse("file://"+path), context);
		} catch (Exception e) {
			Log.e(TAG, "can't save bitmap to file");
		}
	}

	/**
	 * setFlags replaces any existing flags, leaving only the read grant so the receiving app can
	 * open the stream.
	 */
	public static void sendByEmail(Uri uri, Context context) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("image/png");
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(emailIntent);
	}

	/**
	 * Writes the PNG to the root of external storage and returns a file Uri for it. An open
	 * failure is logged and rethrown. PNG is lossless, so the quality of 100 has no effect.
	 */
	public static Uri writeToFile(Bitmap bitmap, String filename) throws IOException {
	    File file = new File(Environment.getExternalStorageDirectory(), filename);
	    FileOutputStream fos = null;
	    try {
	        fos = new FileOutputStream(file);
	    } catch (FileNotFoundException e) {
	        Log.e(TAG, "can't create " + file, e);
	        throw e;
	    }
	    try {
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    } finally {
	        // Closes the stream even if compress throws.
	        fos.close();
	    }
	    return Uri.fromFile(file);
		}

	/**
	 * Reads in 1 KB chunks until end of stream and returns every byte. The stream is left open for
	 * the caller.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		final int bufferSize = 1024;
		final byte[] buffer = new byte[bufferSize];
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

}
