/*
 * Wraps the Google Mobile Ads banner and interstitial for one activity. showBanner builds a banner
 * and adds it to a LinearLayout of the owning activity's current content, so it must be called
 * after setContentView. Interstitials can be loaded and shown later (LoadInt then showInt) or
 * shown the moment they load (showIntImmediately). The activity forwards pause, resume and destroy
 * to the banner, and destroy also detaches the interstitial listener.
 */
package ru.bellato.sniper;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class BannerManager {

	private Activity activity;
	//Ad banners
    private static final String AD_MOB_BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";
    //Ad fullscreen interstitials
    private static final String INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    
    private AdView adView;
    private InterstitialAd interstitial;
    
    public BannerManager(Activity activity) {
    	this.activity = activity;
	}
    
    /**
     * parent must be the id of a LinearLayout in the activity's layout; the cast fails for any
     * other view type.
     */
    public void showBanner(int parent){
        adView = new AdView(activity);
        adView.setAdUnitId(AD_MOB_BANNER_ID);
        adView.setAdSize(AdSize.BANNER);
        
        //Find
        LinearLayout l = (LinearLayout)activity.findViewById(parent);
        
        //Add to parent
        l.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    
    /**
     * Only loads; nothing appears until showInt is called after loading completes.
     */
    public void LoadInt(){
        // Create the interstitial.
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(INTERSTITIAL_UNIT_ID);

        // Create ad request.
        AdRequest adRequestInt = new AdRequest.Builder().build();

        // Load ads
        interstitial.loadAd(adRequestInt);
    }  
 
	 /**
	  * Does nothing when LoadInt was never called or the ad has not finished loading, so an early
	  * call is silently skipped.
	  */
	 public void showInt(){
	        if (interstitial != null && interstitial.isLoaded()) 
	            interstitial.show();
	 }
	 
	 /**
	  * Replaces any interstitial made earlier and shows the new one from its load callback instead
	  * of waiting for showInt.
	  */
	 public void showIntImmediately(){
		 interstitial = new InterstitialAd(activity);
	     interstitial.setAdUnitId(INTERSTITIAL_UNIT_ID);
	     interstitial.setAdListener(new AdListener() {
	         @Override
	         public void onAdLoaded() {
	             // Guards the show call on the loaded state again before displaying.
	             if (interstitial.isLoaded()) 
	            	 interstitial.show();
	         super.onAdLoaded();
	         }
	     });
	     AdRequest adRequest = new AdRequest.Builder().build();
	     interstitial.loadAd(adRequest);
	 }
    
	/**
	 * Pause, resume and destroy act only on the banner; nothing happens when showBanner was never
	 * called.
	 */
	public void onPause() {
        if (adView != null)
        	adView.pause();
    }

	public void onResume() {
        if (adView != null)
        	adView.resume(); 
	}

    public void onDestroy() {
        if (adView != null)
        	adView.destroy();
        // An interstitial that loads after this is not shown over whatever screen follows.
        if (interstitial != null)
        	interstitial.setAdListener(null);
    }
}
