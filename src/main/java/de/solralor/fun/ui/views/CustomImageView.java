package de.solralor.fun.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that knows the size of the frame laid over it, so a drag can keep the image under
 * the frame.
 */
public class CustomImageView extends ImageView {

	private int frameHeight;
	private int frameWidth;

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Height comes first.
	 */
	public void setFrameSizes(int height, int width) {
		frameHeight = height;
		frameWidth = width;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}
}
