/*
 * Edit text that shrinks its font until the text fits inside its padded box, refitting on each
 * measure and on each width change. Sizes are tried from the view height down in steps of 2
 * pixels. Between failed tries the top padding is set to center that size vertically. If no size
 * above the minimum fits, characters are removed, the size is set and the cursor moves to the end.
 */
package de.solralor.fun.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;

public class FontFitEdittext extends EditText{
	
	/**
	 * Sizes are raw pixels; the search stops once a size is no longer above this value.
	 */
	private static final int MIN_TEXT_SIZE = 11;
	private static final int DECREASINF_FONT_CONST = 2;
	private static final int PADDING = 1;
	
	private Paint paint;
	private int parentWidth;  
	private float maxTextSize;
	private boolean firstSize=true;
	private boolean needCut=false;
	
	public FontFitEdittext(Context context) {
		super(context);
		initialise();          
	}  
	 
	public FontFitEdittext(Context context, AttributeSet attrs) {
		super(context, attrs);     
		initialise();        
	}     
	 
	public FontFitEdittext(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise();
	}

	private void initialise() {   
		paint = new Paint();   
		// Measuring happens on a private copy of the paint so trial sizes do not alter the view's
		// own paint.
		paint.set(this.getPaint());
	}        
	 
	private void refitText(String text, int textWidth, int textHeight) {               
		if (textWidth <= 0||textHeight <=0)
			return;              
		int targetWidth = textWidth - this.getPaddingLeft()       
				- this.getPaddingRight();     
		int targetHeight = textHeight - this.getPaddingBottom()
				- this.getPaddingTop();
		// Copies the view's current paint so the measurement uses its present typeface and
		// settings.
		paint.set(this.getPaint());
		float hi=0;
		// With a height of 40 the sizes tried are 40, 38 and so on down to 12; the loop leaves hi
		// at 10 and the fallback sets size 12. Height 41 tries down to 13 and sets 13.
		for (hi = textHeight; hi>MIN_TEXT_SIZE;hi-=DECREASINF_FONT_CONST){
			Rect bounds = new Rect();
			paint.setTextSize(hi);
			paint.getTextBounds(text, 0, text.length(), bounds);
			if (bounds.width() < targetWidth
					&& bounds.height() < targetHeight)
				break;
			 
			int padding = PADDING;

			// Padding applies only after a size fails; view height 60 and size 40 give a top
			// padding of 10. The width and height targets were computed before the loop, so they
			// do not change within it.
			if (this.getHeight() > hi) {
				padding = (int)((this.getHeight() - hi) / 2);
				Log.d("padding", "" + padding);
			}
			this.setPadding(PADDING, padding, PADDING, PADDING);
		}
		// Below this branch no size fits. The character before the cursor is removed when the
		// cursor is neither at the start nor at the end, then the last character is dropped. The
		// size is set one step above the last one tried and the cursor moves to the end.
		if (hi>MIN_TEXT_SIZE){
			// Sets the size in pixels, matching the units the loop measured with.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX,hi);			
		} else{
			if (this.getSelectionStart() > 0 && this.getSelectionStart() != this.getText().length()){
				String startText = (String) this.getText().toString().subSequence(0,this.getSelectionStart()-1);
				String endText = (String) this.getText().toString().subSequence(this.getSelectionStart(),this.getText().length());
				startText = startText.concat(endText);
				this.setText(startText);		
			}
			if (this.getText().length()==0)
				this.setText(this.getText().subSequence(0,0));
			else{
				this.setText(this.getText().subSequence(0,this.getText().length()-1));
			}
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX,DECREASINF_FONT_CONST+hi);
			this.setSelection(this.getText().length());
		}
	}           
	 
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width comes from the parent's spec, height from the measurement super just made.
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = getMeasuredHeight();        
		refitText(this.getText().toString(), parentWidth, parentHeight);        
		setMeasuredDimension(parentWidth, parentHeight);        
	}         
	 
	@Override    
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {        
		// Only a change in width triggers a refit; a height-only change keeps the current size.
		if (w != oldw) {                
			refitText(this.getText().toString(), w, h);
		}
	}
}
