/*
 * Second armory page, offering slots 6 to 9 and storing the pick under "slot" with "bullets" reset
 * to 0, as the first page does for its slots. Back and next move to the first and third pages;
 * every tap ends this activity, so only one armory page stays open at a time. Besides the banner,
 * creating this page requests an interstitial that is shown as soon as it loads. The activity's
 * pause, resume and destroy callbacks are forwarded to its BannerManager.
 */
package ru.bellato.sniper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class ArmoryView_page2 extends Activity implements OnClickListener {
	
    //Ad Banner
    private BannerManager bannerManager;
     
     /**
      * Slot cases differ only in the number stored: tapping slot8 leaves slot=8 and bullets=0,
      * replacing any earlier pick from another page.
      */
     public void onClick(View v) {
         
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
         Editor editor = preferences.edit();

         switch(v.getId()){
         case R.id.slot6:
        	 editor.putInt("slot", 6);
        	 editor.putInt("bullets", 0);
        	 // commit writes synchronously, so the pair is stored before finish runs.
        	 editor.commit();
             break;
             
         case R.id.slot7:
        	 editor.putInt("slot", 7);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;
             
         case R.id.slot8:
        	 editor.putInt("slot", 8);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;
             
         case R.id.slot9:
        	 editor.putInt("slot", 9);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;

         // Back starts a fresh first page rather than returning to an earlier one; finish below
         // removes this page, so the pages do not stack.
         case R.id.back:
             Intent armoryBack = new Intent(this, ArmoryView.class);
             startActivity(armoryBack);
             break;

         case R.id.next:
             Intent armory = new Intent(this, ArmoryView_page3.class);
             startActivity(armory);
             break;
         }
         // Every tap, matched or not, closes this page after any navigation above has been
         // started.
         finish();
     }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//Set no title and fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Both window calls above must come before this, since a feature cannot be requested after
		// content is set.
		setContentView(R.layout.armory_page2);
		
		//Creating banners
		bannerManager = new BannerManager(this);
		bannerManager.showBanner(R.id.adContainer1);
		// Each time this page is created, a full-screen interstitial is loaded and then shown over
		// the page as soon as it arrives; the banner call above does not wait for it.
		bannerManager.showIntImmediately();
		
		//Load custom font (Courier Bold)
		Typeface courier = Typeface.createFromAsset(getAssets(), "fonts/courbd.ttf");
        
        //Set on click listeners
        Button slot6 = (Button) findViewById(R.id.slot6);
        slot6.setOnClickListener(this);
        Button slot7 = (Button) findViewById(R.id.slot7);
        slot7.setOnClickListener(this);
        Button slot8 = (Button) findViewById(R.id.slot8);
        slot8.setOnClickListener(this);
        Button slot9 = (Button) findViewById(R.id.slot9);
        slot9.setOnClickListener(this);
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this);
        // Back and next use the Courier font; the slot buttons keep the layout's styling.
        back.setTypeface(courier);
        Button next = (Button) findViewById(R.id.next);
        next.setOnClickListener(this);
        next.setTypeface(courier);
	}
	
	@Override
	protected void onDestroy() {
		if (bannerManager != null){
			bannerManager.onDestroy(); 
			bannerManager = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// bannerManager is set in onCreate and cleared only in onDestroy, so it is present here.
		bannerManager.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		bannerManager.onResume();
		super.onResume();
	}

}
