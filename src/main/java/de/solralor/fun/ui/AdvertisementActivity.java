package de.solralor.fun.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;

import de.solralor.fun.R;

/**
 * Subclasses call setContentView as usual. Their layout is inflated into content_frame_ads, inside
 * ads_layout.
 */
public class AdvertisementActivity extends Photo2FunActivity{

    private FrameLayout contentAds;
    private boolean adsAdded;

    @Override
    protected void onStart() {
        super.onStart();

        // The HD build shows no ads. onStart runs again each time the screen comes back, and
        // the ad view is added only the first time.
        if(!adsAdded && !getResources().getBoolean(R.bool.is_HD_version)){
            LinearLayout layoutForAds = (LinearLayout)findViewById(R.id.ads_layout);
            // Ads need a LinearLayout with id ads_layout in the inflated view tree, otherwise this
            // throws.
            if(layoutForAds == null)
                throw new IllegalStateException("Advertisement activity must contain Linear layout for ads with id = ads_layout");

            addAds((LinearLayout) findViewById(R.id.ads_layout));
            adsAdded = true;
        }
    }

    /**
     * Store reference to FrameLayout in which could be inserted content of activity into
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be super: the overridden setContentView inflates into contentAds, which is still
        // null until this layout is set.
        super.setContentView(R.layout.ads_layout);

        contentAds = (FrameLayout) findViewById(R.id.content_frame_ads);

    }

    /**
     * Inflate content of activity into FrameLayout in which that content reserved
     */
    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater.from(this).inflate(layoutResID, contentAds, true);

    }


    /**
     * Add ads into layout
     */
    private void addAds(LinearLayout adsLayout){
        //set values for ads configuration
        AdWhirlAdapter.setGoogleAdSenseAppName(getString(R.string.adsense_appname));
        AdWhirlAdapter.setGoogleAdSenseCompanyName(getString(R.string.adsense_companyname));
        AdWhirlTargeting.setTestMode(getResources().getBoolean(R.bool.adwhirl_testmode));

        //create ad view with the AdWhirl key
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

        //configure ad
        float density = getResources().getDisplayMetrics().density;
        // A zero density would make both maximum sizes zero.
        if(density == 0) density = 1;

        int diWidth = getResources().getDisplayMetrics().widthPixels;
        int diHeight = getResources().getInteger(R.integer.advertisement_height);

        // Screen width and the configured height scaled by density. For example, 480 px at 1.5
        // gives 720, and a height of 50 gives 75.
        adWhirlLayout.setMaxWidth((int) (diWidth * density));
        adWhirlLayout.setMaxHeight((int) (diHeight * density));

        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        //add advertisement to display
        adsLayout.addView(adWhirlLayout, adWhirlLayoutParams);
        adsLayout.invalidate();
    }

}
