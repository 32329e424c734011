package de.solralor.fun.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.solralor.fun.R;

/**
 * Holds the montage image. Touches that reach the layout go to the montage's pan and zoom, and the
 * montage is fitted into the layout whenever the layout's size changes.
 */
public class FrameLayoutForMontage extends FrameLayout {

	private ImageMoveResize moveResize;

	public FrameLayoutForMontage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMoveResize(ImageMoveResize moveResize) {
		this.moveResize = moveResize;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (moveResize != null) {
			return moveResize.onTouch(this, event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The montage image must be a child under this id.
		if (moveResize != null) {
			moveResize.resetDrawable((ImageView) findViewById(R.id.showing_montage), w, h);
		}
	}
}
