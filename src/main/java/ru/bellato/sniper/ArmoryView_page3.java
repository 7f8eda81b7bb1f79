/*
 * Last armory page, with slots 10 to 14 and a back button to the second page but no next button. A
 * slot tap stores the slot number under "slot" with "bullets" reset to 0 and closes the page; back
 * starts the second page before closing this one. Only a banner ad is shown here, and the
 * activity's pause, resume and destroy callbacks are forwarded to its BannerManager.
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

public class ArmoryView_page3 extends Activity implements OnClickListener {
	
    //Ad Banner
    private BannerManager bannerManager;
     
     /**
      * Each slot case writes the same two keys: tapping slot13 leaves slot=13 and bullets=0,
      * overriding picks made on the earlier pages.
      */
     public void onClick(View v) {
         
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
         Editor editor = preferences.edit();
         switch(v.getId()){
         case R.id.slot10:
        	 editor.putInt("slot", 10);
        	 editor.putInt("bullets", 0);
        	 // commit completes the write before the activity finishes below.
        	 editor.commit();
             break;
             
         case R.id.slot11:
        	 editor.putInt("slot", 11);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;
             
         case R.id.slot12:
        	 editor.putInt("slot", 12);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;
             
         case R.id.slot13:
        	 editor.putInt("slot", 13);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;

         case R.id.slot14:
        	 editor.putInt("slot", 14);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;

         // Back creates a new second page, which again requests and shows an interstitial when it
         // is created.
         case R.id.back:
             Intent armory = new Intent(this, ArmoryView_page2.class);
             startActivity(armory);
             break;
         }
         // Runs for every click, including an unmatched id, so this page never stays open after a
         // tap.
         finish();
     }
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//Set no title and fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window calls above must precede setting the content, or the feature request is
		// rejected.
		setContentView(R.layout.armory_page3);
		
		//Creating banners
		bannerManager = new BannerManager(this);
		// The container must exist in the layout just set, so this follows setContentView.
		bannerManager.showBanner(R.id.adContainer1);
		
		//Load custom font (Courier Bold)
		Typeface courier = Typeface.createFromAsset(getAssets(), "fonts/courbd.ttf");
        
        //Set on click listeners
        Button slot10 = (Button) findViewById(R.id.slot10);
        slot10.setOnClickListener(this);
        Button slot11 = (Button) findViewById(R.id.slot11);
        slot11.setOnClickListener(this);
        Button slot12 = (Button) findViewById(R.id.slot12);
        slot12.setOnClickListener(this);
        Button slot13 = (Button) findViewById(R.id.slot13);
        slot13.setOnClickListener(this);
        Button slot14 = (Button) findViewById(R.id.slot14);
        slot14.setOnClickListener(this);
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this);
        // Only back gets the Courier font here; the slot buttons keep the layout's styling.
        back.setTypeface(courier);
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
		// bannerManager is assigned in onCreate and cleared only in onDestroy, so it is set here.
		bannerManager.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		bannerManager.onResume();
		super.onResume();
	}
}
