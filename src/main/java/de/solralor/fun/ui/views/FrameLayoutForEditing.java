/*
 * Shows an image with an EditText placed over a rectangle given in the image's own pixel
 * coordinates. setSizes stores that rectangle and setUrl stores the image source; until a url is
 * set, the frame measures and lays out as a plain FrameLayout. With a url, onMeasure rescales the
 * image view's bitmap by the factor from Utils.getScale and sizes the frame to it. onLayout maps
 * the rectangle with the scale between the sizes Utils.getBitmapSizes reports for the url and the
 * frame.
 */
package de.solralor.fun.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.solralor.fun.R;
import de.solralor.fun.utils.Utils;

public class FrameLayoutForEditing extends FrameLayout {
	
	/**
	 * Rectangle in source-image pixels, scaled into view coordinates in onLayout.
	 */
	private int xPosition, yPosition, editWidth, editHeight;
	private Context context;
	
	public void setSizes(int x, int y, int width, int height){
		xPosition = x;
		yPosition = y;
		editWidth = width;
		editHeight = height;
	}
	
	public void setUrl(String url){
		imageUrl = url;
	}
	
	private String imageUrl;
	private EditText editText;
	private ImageView imageView;
	
	public FrameLayoutForEditing(Context context) {
		super(context);
		this.context = context;
	}
	
	public FrameLayoutForEditing(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public FrameLayoutForEditing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
    }
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		if (editText == null) {
            // The layout must hold children with these ids; both onMeasure and onLayout use them
            // once a url is set.
            editText = (EditText) findViewById(R.id.on_image_editttext);
        }
		if (imageView == null) {
            imageView = (ImageView) findViewById(R.id.showing_montage);
        }
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (imageUrl != null) {
			int myHeight = this.getHeight();
			int myWidth = this.getWidth();
			int[] bitmapSizes = Utils.getBitmapSizes(context,imageUrl);
			float scale = Utils.getScale(bitmapSizes[0], bitmapSizes[1], myWidth, myHeight);
			// With x 100, width 200 and scale 0.5 the edit text spans from 50 to 150 horizontally.
			editText.layout((int)(xPosition*scale), (int)(yPosition*scale), (int)((xPosition+editWidth)*scale), (int)((yPosition+editHeight)*scale));
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (imageUrl != null) {
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			// Needs the image view to already show a BitmapDrawable; each measure pass rescales
			// whatever bitmap it currently shows and puts the result back.
			Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
			float scale = Utils.getScale(bitmap.getWidth(), bitmap.getHeight(), parentWidth, parentHeight);
			Bitmap bitmapResizer = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*scale), (int)(bitmap.getHeight()*scale), true);
			int mWidth = bitmapResizer.getWidth();
			int mHeight = bitmapResizer.getHeight();
			imageView.setImageBitmap(bitmapResizer);
			measureChild(imageView, widthMeasureSpec, heightMeasureSpec);
			measureChild(editText, widthMeasureSpec, heightMeasureSpec);
			// resolveSize keeps the scaled bitmap size within what the parent's specs allow.
			setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec),
					resolveSize(mHeight, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
