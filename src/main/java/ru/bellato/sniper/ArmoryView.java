/*
 * Lets the player choose weapon slot 1 to 5 and stores the choice in the default shared
 * preferences under "slot", resetting "bullets" to 0 at the same time. Every tap closes the
 * screen: a slot button commits its pair of values first, while the next button opens the second
 * armory page instead and stores nothing. A banner is added to the layout's container in onCreate,
 * and the activity's pause, resume and destroy callbacks forward to the same BannerManager.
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

public class ArmoryView extends Activity implements OnClickListener {
	
    //Ad Banner
    private BannerManager bannerManager;

     /**
      * Each slot case writes the same two keys, so picking a weapon always resets the stored
      * bullet count, even when the same slot is picked again; tapping slot3, for example, leaves
      * slot=3 and bullets=0.
      */
     public void onClick(View v) {
         
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
         Editor editor = preferences.edit();

         switch(v.getId()){
         case R.id.slot1:
        	 editor.putInt("slot", 1);
        	 editor.putInt("bullets", 0);
        	 // commit blocks until the values are written, so both keys are stored before finish
        	 // closes the screen.
        	 editor.commit();
             break;
             
         case R.id.slot2:
        	 editor.putInt("slot", 2);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;
             
         case R.id.slot3:
        	 editor.putInt("slot", 3);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;
             
         case R.id.slot4:
        	 editor.putInt("slot", 4);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;

         case R.id.slot5:
        	 editor.putInt("slot", 5);
        	 editor.putInt("bullets", 0);
        	 editor.commit();
             break;
             
         // The next button leaves the stored slot and bullet count as they were.
         case R.id.next:
             Intent armory_page2 = new Intent(this, ArmoryView_page2.class);
             startActivity(armory_page2);
             break;
         }
         // Runs after every case, and for any unmatched id too, so a tap always closes this page;
         // after next, the second page has already been started and takes its place.
         finish();
     }
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//Set no title and fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The two window calls above must stay before this line, because Android rejects a window
		// feature request once content has been set.
		setContentView(R.layout.armory);
		
		//Creating banners
		bannerManager = new BannerManager(this);
		// The container is looked up in the layout just set, so this has to follow setContentView.
		bannerManager.showBanner(R.id.adContainer1);
		
		//Load custom font (Courier Bold)
		Typeface courier = Typeface.createFromAsset(getAssets(), "fonts/courbd.ttf");
        
        //Set on click listeners
        Button slot1 = (Button) findViewById(R.id.slot1);
        slot1.setOnClickListener(this);
        Button slot2 = (Button) findViewById(R.id.slot2);
        slot2.setOnClickListener(this);
        Button slot3 = (Button) findViewById(R.id.slot3);
        slot3.setOnClickListener(this);
        Button slot4 = (Button) findViewById(R.id.slot4);
        slot4.setOnClickListener(this);
        Button slot5 = (Button) findViewById(R.id.slot5);
        slot5.setOnClickListener(this);
        Button next = (Button) findViewById(R.id.next);
        next.setOnClickListener(this);
        // Only the next button gets the Courier font; the slot buttons keep the layout's styling.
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
		// bannerManager is assigned in onCreate and cleared only in onDestroy, so it is set
		// whenever pause or resume runs.
		bannerManager.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		bannerManager.onResume();
		super.onResume();
	}

}
