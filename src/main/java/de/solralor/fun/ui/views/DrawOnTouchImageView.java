/*
 * Lets the user draw with finger or trackball. Strokes are painted into an off-screen RGB_565
 * bitmap that onDraw copies to the screen. That bitmap is filled white once it first exists and
 * only grows with the view's size. Touch strokes are also kept as paths, so getBitmap can redraw
 * them alone on a transparent background. Trackball strokes reach only the off-screen bitmap.
 * clear fills it white again and drops the kept paths.
 */
package de.solralor.fun.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class DrawOnTouchImageView extends ImageView {
	
	/**
	 * True until the first off-screen bitmap exists, so onSizeChanged fills it white just once.
	 */
	private boolean first=true;
	
	private float LINE_WIDTH = 8;
    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    /**
     * Used only to fill the canvas white in clear.
     */
    private final Paint   mPaint;
    /**
     * Static, so every instance shares one stroke paint; each constructor sets it to the same
     * values again.
     */
    private static final Paint paint = new Paint();
    /**
     * Touch strokes in drawing order, replayed by getBitmap and emptied by clear.
     */
    private final List<Path> drawledPaths = new ArrayList<Path>();

    private boolean mCurDown;
    private int     mCurX;
    private int     mCurY;
    /**
     * End point of the previous touch segment, so the next event's path continues from it; null
     * between strokes.
     */
    private Float x, y;
    /**
     * Trackball counterpart of x and y, holding the last trackball position.
     */
    private Float xTrackball, yTrackball;

    public DrawOnTouchImageView(Context c, AttributeSet attrs) {
        super(c, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        
        paint.setStrokeWidth(LINE_WIDTH);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);
        
        // Does nothing at this point, because mCanvas stays null until onSizeChanged creates it.
        clear();
    }
    
    public void clear(){
    	if(mCanvas != null){
    		mPaint.setColor(this.getResources().getColor(android.R.color.white));
            mCanvas.drawPaint(mPaint);
            drawledPaths.clear();
	        invalidate();
    	}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int curW = mBitmap != null ? mBitmap.getWidth() : 0;
        int curH = mBitmap != null ? mBitmap.getHeight() : 0;
        // The bitmap only grows in each dimension; a view of 480x800 that becomes 800x480 gets an
        // 800x800 bitmap.
        if (curW >= w && curH >= h) {
            return;
        }

        if (curW < w) curW = w;
        if (curH < h) curH = h;

        Bitmap newBitmap = Bitmap.createBitmap(curW, curH,
                Bitmap.Config.RGB_565);
        Canvas newCanvas = new Canvas();
        newCanvas.setBitmap(newBitmap);
        if (mBitmap != null) {
            // Old drawing is copied to the top-left of the larger bitmap, so strokes survive a
            // resize.
            newCanvas.drawBitmap(mBitmap, 0, 0, null);
        }
        mBitmap = newBitmap;
        mCanvas = newCanvas;
        if (first) {
        	clear();
        	first = false;
		}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }

    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        final boolean oldDown = mCurDown;
        mCurDown = true;
        final int N = event.getHistorySize();
        final int baseX = mCurX;
        final int baseY = mCurY;
        // Trackball motion is relative: each point is scaled by the precision and added to the
        // last position; base 100, x 2 and precision 5 give 110.
        final float scaleX = event.getXPrecision();
        final float scaleY = event.getYPrecision();
        Path path = new Path();
        // Starts at the previous trackball end point if there is one, otherwise at the oldest
        // batched point or the current one.
        if(xTrackball != null && yTrackball != null){
        	path.moveTo(xTrackball, yTrackball);
        }else if (N > 0) {
        	path.moveTo(baseX + event.getHistoricalX(0) * scaleX, baseY + event.getHistoricalY(0) * scaleY);	
        }else{
        	path.moveTo(baseX + event.getX() * scaleX, baseY + event.getY() * scaleY);
        }

        for (int i=0; i<N; i++) {
        	path.lineTo(baseX +event.getHistoricalX(i) * scaleX, baseY + event.getHistoricalY(i) * scaleY);
        }
        path.lineTo(baseX + event.getX() * scaleX, baseY + event.getY() * scaleY);
        // The next event goes on from where this one ended.
        mCurX = (int) (baseX + event.getX() * scaleX);
        mCurY = (int) (baseY + event.getY() * scaleY);
        xTrackball = (float) mCurX;
        yTrackball = (float) mCurY;
        // Trackball paths are drawn but not added to drawledPaths, so getBitmap leaves them out.
        if (mBitmap != null) {
        	mCanvas.drawPath(path, paint);
        	invalidate();
        }
        if(!mCurDown){
    		yTrackball = null;
    		xTrackball = null;
    	}
        mCurDown = oldDown;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // DOWN and MOVE keep a stroke open; UP or CANCEL closes it and clears x and y below.
        mCurDown = (action == MotionEvent.ACTION_DOWN
            || action == MotionEvent.ACTION_MOVE);
        final int N = event.getHistorySize();
        Path path = new Path();
        // Joining to the last event's end point keeps consecutive move events one unbroken line.
        if(this.x != null && this.y != null){
        	path.moveTo(this.x, this.y);
        }else{
        	 if (N > 0) {
                 path.moveTo(event.getHistoricalX(0), event.getHistoricalY(0));
             } else {
            	 path.moveTo(event.getX(), event.getY());
             }
        }
        this.x = event.getX();
    	this.y = event.getY();
        // Historical points are the positions batched since the previous event, oldest first.
        for (int i=0; i<N; i++) {
           path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
        }
        path.lineTo(event.getX(), event.getY());
        // Before the first size change there is no bitmap, so such touches are neither drawn nor
        // recorded.
        if (mBitmap != null) {
        	mCanvas.drawPath(path, paint);
        	drawledPaths.add(path);
            invalidate();
        }
        if(!mCurDown){
    		this.y = null;
    		this.x = null;
    	}
        return true;
    }
    
    public Bitmap getBitmap(){
    	// Needs onSizeChanged to have run, since mBitmap sets the size; ARGB_8888 with a SRC
    	// transparent fill leaves only the touch strokes opaque.
    	Bitmap resultBitmap = Bitmap.createBitmap( mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas();
    	canvas.setBitmap(resultBitmap);
    	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
    	for(Path path : drawledPaths){
    		canvas.drawPath(path, paint);
    	}
    	return resultBitmap;
    }
}
