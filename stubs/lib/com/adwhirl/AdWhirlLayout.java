package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the AdWhirl ads library, which no registry serves with these members:
 * AdWhirlLayout(Activity, String), setMaxWidth(int), setMaxHeight(int). It shows a plain "Ad"
 * placeholder ("Test ad" in test mode) within the maximum sizes and loads no ads.
 */
public class AdWhirlLayout extends FrameLayout {

    private int maxWidth;
    private int maxHeight;

    public AdWhirlLayout(Activity activity, String key) {
        super(activity);
        TextView placeholder = new TextView(activity);
        placeholder.setText(AdWhirlTargeting.getTestMode() ? "Test ad" : "Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(limit(widthMeasureSpec, maxWidth), limit(heightMeasureSpec, maxHeight));
    }

    /** A maximum of 0 leaves the size as offered. */
    private static int limit(int measureSpec, int max) {
        if (max <= 0) {
            return measureSpec;
        }
        int mode = MeasureSpec.getMode(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        }
        return MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(measureSpec), max), mode);
    }
}
