/*
 * Move-and-zoom handler capped at 3x zoom that keeps drags relative to the frame size of a
 * CustomImageView. Dragging reads the current scale and offset from the shared matrix and works
 * out the displayed image size. It then has calculateDeltaX and calculateDeltaY adjust the offsets
 * against the frame before translating. resetDrawable rescales the drawable by the factor from
 * Utils.getScale for the given width and height.
 */
package de.solralor.fun.ui.views;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import backend.LogUtils;

import de.solralor.fun.utils.Utils;

public class ImageMoveResizeWithFrame extends ImageMoveResize {

	@SuppressWarnings("unused")
	private static final String TAG = LogUtils
			.getLogTag(ImageMoveResizeWithFrame.class);

	public ImageMoveResizeWithFrame(ImageView imageView) {
		super(imageView);
		MAX_ZOOM = 3f;
	}

	@Override
	protected void _dragImage(ImageView imageView, float xDif, float yDif) {
		// The handler must be given a CustomImageView, since the frame size comes from it.
		CustomImageView customImageView = (CustomImageView) imageView;
		Drawable d = customImageView.getDrawable();
		float[] values = new float[9];
		matrix.getValues(values);
		// Displayed size is the drawable's intrinsic size times the matrix scale; 200 pixels at
		// scale 1.5 gives 300.
		float imgW = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		float imgH = d.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
		float curImgX = values[Matrix.MTRANS_X];
		float curImgY = values[Matrix.MTRANS_Y];
		int maxXBoundary = customImageView.getFrameWidth();
		int maxYBoundary = customImageView.getFrameHeight();
		xDif = calculateDeltaX(xDif, imgW, curImgX, maxXBoundary);
		yDif = calculateDeltaY(yDif, imgH, curImgY, maxYBoundary);
		matrix.postTranslate(xDif, yDif);
	}

	@Override
	public void resetDrawable(ImageView imageView, int width, int height) {
		Drawable d = imageView.getDrawable();
		matrix.setTranslate(1f, 1f);
		// Stores the starting zoom on the inherited field, so the base class has it for later zoom
		// steps.
		INITIAL_ZOOM = Utils.getScale(d.getIntrinsicWidth(),
				d.getIntrinsicHeight(), width, height);
		matrix.setScale(INITIAL_ZOOM, INITIAL_ZOOM);
		imageView.setImageMatrix(matrix);
		imageView.postInvalidate();
		imageView.requestFocus();
	}

}
