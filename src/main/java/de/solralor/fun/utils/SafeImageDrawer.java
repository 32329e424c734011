package de.solralor.fun.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Draws an image strip by strip and writes it as PNG. Each strip is one draw call that may load
 * only the part of its sources under that strip, so no source needs to be decoded whole.
 */
public abstract class SafeImageDrawer {

	/**
	 * Height of one strip in output pixels.
	 */
	private static final int STRIP_HEIGHT = 256;

	/**
	 * Draws what falls into rect, in output pixels. The canvas is clipped to rect, so drawing
	 * beyond it is harmless.
	 */
	protected abstract void draw(Canvas canvas, RectF rect);

	/**
	 * Fills a width x height image with backgroundColor, draws it strip by strip through draw() and
	 * writes it as PNG to a temporary file named after prefix and file, which then replaces file.
	 * So file never holds a half-written image, and drawings with different prefixes into the same
	 * folder don't meet.
	 */
	public void safelyDraw(File file, int width, int height, int backgroundColor, String prefix)
			throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(backgroundColor);
			for (int top = 0; top < height; top += STRIP_HEIGHT) {
				RectF strip = new RectF(0, top, width, Math.min(top + STRIP_HEIGHT, height));
				canvas.save();
				canvas.clipRect(strip);
				draw(canvas, strip);
				canvas.restore();
			}

			File tempFile = new File(file.getParentFile(), prefix + file.getName() + ".tmp");
			OutputStream out = new FileOutputStream(tempFile);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					throw new IOException("can't write the image to " + tempFile);
				}
			} finally {
				out.close();
			}
			if (!tempFile.renameTo(file)) {
				throw new IOException("can't rename " + tempFile + " to " + file);
			}
		} finally {
			bitmap.recycle();
		}
	}
}
