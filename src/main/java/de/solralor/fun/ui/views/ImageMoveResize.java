package de.solralor.fun.ui.views;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import de.solralor.fun.utils.Utils;

/**
 * Pans an ImageView's image with one finger and zooms it with two, through the image matrix, so
 * the view must use ScaleType.MATRIX. The constructor makes this the view's touch listener. Drag
 * keeps the image over the view: a larger image keeps covering it, a smaller one stays inside it.
 */
public class ImageMoveResize implements View.OnTouchListener {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/**
	 * Two fingers closer than this many pixels don't zoom, which keeps the factor sane.
	 */
	private static final float MIN_FINGER_DISTANCE = 10f;

	protected Matrix matrix = new Matrix();

	/**
	 * The largest zoom as a multiple of INITIAL_ZOOM. E.g. 2 lets an image fitted at 0.5 grow to 1.
	 */
	protected float MAX_ZOOM = 2f;

	/**
	 * The scale resetDrawable fits the image with; zoom never goes below it.
	 */
	protected float INITIAL_ZOOM = 1f;

	private ImageView imageView;
	private int mode = NONE;
	private PointF lastPoint = new PointF();
	private PointF midPoint = new PointF();
	private float oldDistance;

	public ImageMoveResize(ImageView imageView) {
		this.imageView = imageView;
		imageView.setOnTouchListener(this);
	}

	public void setMaxZoom(float maxZoom) {
		MAX_ZOOM = maxZoom;
	}

	/**
	 * Fits the image into width x height and centers it there. Without a drawable the matrix is
	 * only reset.
	 */
	public void resetDrawable(ImageView imageView, int width, int height) {
		Drawable d = imageView.getDrawable();
		matrix.reset();
		if (d != null) {
			INITIAL_ZOOM = Utils.getScale(d.getIntrinsicWidth(), d.getIntrinsicHeight(), width, height);
			matrix.setScale(INITIAL_ZOOM, INITIAL_ZOOM);
			// E.g. a 400 px wide image fitted at 0.5 into 300 px starts at (300 - 200) / 2 = 50.
			matrix.postTranslate((width - d.getIntrinsicWidth() * INITIAL_ZOOM) / 2,
					(height - d.getIntrinsicHeight() * INITIAL_ZOOM) / 2);
		}
		imageView.setImageMatrix(matrix);
		imageView.postInvalidate();
	}

	/**
	 * Moves the image by xDif, yDif view pixels, without the drag's bounds.
	 */
	public void moveImage(ImageView imageView, float xDif, float yDif) {
		matrix.postTranslate(xDif, yDif);
		imageView.setImageMatrix(matrix);
		imageView.postInvalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastPoint.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDistance = distance(event);
				if (oldDistance > MIN_FINGER_DISTANCE) {
					midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					_dragImage(imageView, event.getX() - lastPoint.x, event.getY() - lastPoint.y);
					lastPoint.set(event.getX(), event.getY());
				} else if (mode == ZOOM) {
					float newDistance = distance(event);
					if (newDistance > MIN_FINGER_DISTANCE) {
						zoom(newDistance / oldDistance);
						oldDistance = newDistance;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger that stays on the screen drags on from where it is.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				lastPoint.set(event.getX(remaining), event.getY(remaining));
				mode = DRAG;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mode = NONE;
				break;
		}
		imageView.setImageMatrix(matrix);
		imageView.invalidate();
		return true;
	}

	/**
	 * Moves the image by up to xDif, yDif, as far as the view's bounds allow.
	 */
	protected void _dragImage(ImageView imageView, float xDif, float yDif) {
		Drawable d = imageView.getDrawable();
		float[] values = new float[9];
		matrix.getValues(values);
		float imgW = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		float imgH = d.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
		xDif = calculateDeltaX(xDif, imgW, values[Matrix.MTRANS_X], imageView.getWidth());
		yDif = calculateDeltaY(yDif, imgH, values[Matrix.MTRANS_Y], imageView.getHeight());
		matrix.postTranslate(xDif, yDif);
	}

	/**
	 * The horizontal move that is left of dif once the image, imageSize wide at position, stays
	 * over 0..boundary. E.g. an 800 px image at -100 over 600 px may move by -100 to 100.
	 */
	protected float calculateDeltaX(float dif, float imageSize, float position, int boundary) {
		return keepOver(dif, imageSize, position, boundary);
	}

	/**
	 * The vertical counterpart of calculateDeltaX.
	 */
	protected float calculateDeltaY(float dif, float imageSize, float position, int boundary) {
		return keepOver(dif, imageSize, position, boundary);
	}

	/**
	 * An image larger than the boundary may sit from boundary - imageSize to 0, so it covers the
	 * boundary; a smaller one from 0 to boundary - imageSize, so it stays inside it.
	 */
	private float keepOver(float dif, float imageSize, float position, int boundary) {
		float min = Math.min(0, boundary - imageSize);
		float max = Math.max(0, boundary - imageSize);
		float newPosition = Math.max(min, Math.min(position + dif, max));
		return newPosition - position;
	}

	/**
	 * Scales about the fingers' midpoint, kept between INITIAL_ZOOM and MAX_ZOOM times it, then
	 * moves the image back over its bounds, which zooming out may have left.
	 */
	private void zoom(float factor) {
		float zoom = Utils.getMatrixZoom(matrix);
		float newZoom = Math.max(INITIAL_ZOOM, Math.min(zoom * factor, INITIAL_ZOOM * MAX_ZOOM));
		factor = newZoom / zoom;
		matrix.postScale(factor, factor, midPoint.x, midPoint.y);
		_dragImage(imageView, 0, 0);
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
