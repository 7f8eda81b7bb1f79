/*
 * Main menu screen: buttons open the game, the armory, the story, settings and the About screen
 * (via the title image), plus a store search link and an exit button. The game is started for a
 * result, and when it returns the start button is relabelled as a continue button. A fire
 * animation on the title is started from the window focus callback and stopped on pause, and a
 * banner shares the activity lifecycle. Exiting first resets the stored bullet count, then ends
 * the process.
 */
package ru.bellato.sniper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class MenuView extends Activity implements OnClickListener  {
    /**
     * Holds the running title animation so onPause can stop it; it is reassigned each time the
     * animation starts.
     */
    private AnimationDrawable fireAnimation;
    private AnimationDrawable bannerAnimation;
    
    //Ad Banner
    private BannerManager bannerManager;

    //Start title animation 
    private void startAnimation() {

    //Load fire animation
    ImageView title = (ImageView)findViewById(R.id.title);
    // Setting the background again yields a fresh drawable, so each call starts the animation from
    // its first frame.
    title.setBackgroundResource(R.anim.fire_anim);
    fireAnimation = (AnimationDrawable)title.getBackground();
    fireAnimation.start();
    }

    @Override
    protected void onPause() {
        if (fireAnimation != null)
            fireAnimation.stop();
        if (bannerAnimation != null)
            bannerAnimation.stop();
        bannerManager.onPause();
        
        // Stopping the animation here saves work while the menu is hidden; it restarts when the
        // window regains focus.
        super.onPause();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//Set no title and fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window calls above must precede setting content, since features cannot be requested
		// afterwards.
		setContentView(R.layout.menu);
		
		//Load custom font (Courier Bold)
		Typeface courier = Typeface.createFromAsset(getAssets(), "fonts/courbd.ttf");
        
        //Set on click listeners
        Button startButton = (Button) findViewById(R.id.startButton);
        startButton.setOnClickListener(this);
        startButton.setTypeface(courier);

    	Button armoryButton = (Button) findViewById(R.id.armoryButton);
    	armoryButton.setOnClickListener(this);
    	armoryButton.setTypeface(courier);
    	
    	Button settingsButton = (Button) findViewById(R.id.settingsButton);
    	settingsButton.setOnClickListener(this);
    	settingsButton.setTypeface(courier);

    	Button exitButton = (Button) findViewById(R.id.exitButton);
    	exitButton.setOnClickListener(this);
    	exitButton.setTypeface(courier);
    
        ImageView title = (ImageView)findViewById(R.id.title);
        title.setOnClickListener(this);

    	Button storyButton = (Button) findViewById(R.id.storyButton);
    	storyButton.setOnClickListener(this);
    	storyButton.setTypeface(courier);
    	
    	//Creating banners
    	bannerManager = new BannerManager(this);
    	// Called after setContentView, so the banner's container can be found in the menu layout.
    	bannerManager.showBanner(R.id.adContainer1);
    	
        View more = findViewById(R.id.more);
		more.setOnClickListener(this);

	}

	/**
	 * Runs on both gaining and losing focus, so the title animation restarts in either case.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        // Starting here instead of onCreate runs the animation once the window is showing.
        startAnimation();
        super.onWindowFocusChanged(hasFocus);
	}	
  
	
	// Handle menu clicks
	 public void onClick(View v) {

     switch(v.getId()){
         case R.id.title:
             Intent about = new Intent(this, AboutView.class);
             startActivity(about);
             break;

			 case R.id.startButton:
	        	 
	        	 Toast toast = Toast.makeText(getApplicationContext(), 
	        			 					  R.string.loadingTitle, 
										  Toast.LENGTH_SHORT);
	             toast.show();

	        	 Intent main = new Intent(this, MainView.class);
	             // Launched for a result so that onActivityResult below can relabel this button
	             // when the game screen returns.
	             startActivityForResult(main, 0);
	             break;
	             
	         case R.id.armoryButton:
	             Intent armory = new Intent(this, ArmoryView.class);
	             startActivity(armory);
	             break;
	             
	         case R.id.storyButton:
	             Intent story = new Intent(this, StoryView.class);
	             startActivity(story);
	             break;

	         case R.id.settingsButton:
	             Intent options = new Intent(this, OptionsView.class);
	             startActivity(options);
	             break;
	             
	         // Clears the stored bullet count and then ends the whole process rather than just
	         // this activity.
	         case R.id.exitButton:
                 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                 Editor editor = preferences.edit();
                 editor.putInt("bullets", 0);
                 // commit writes synchronously, which is needed here because System.exit follows
                 // immediately and would drop a write that had not finished.
                 editor.commit();
	             System.exit(0);
	             break;
	         case R.id.more:
		        	 // Opening a market: URI throws ActivityNotFoundException when no app can
		        	 // handle it, which the catch reports with a toast instead of crashing.
		        	 try
		        	 {
		        	 Uri marketUri = Uri.parse("market://search?q=pub:Sample Studio");        
		        	 Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);        
		        	 startActivity(intent);        
		        	 }
		        	 catch (ActivityNotFoundException anf)
		        	 {
				 		Toast toastError = Toast.makeText(getApplicationContext(), 
				 										  "Play Store required", 
				 										  Toast.LENGTH_SHORT);
				 		toastError.show();
			        	} 		        	
	         break;
	     }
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
	 protected void onResume() {
		 // bannerManager is assigned in onCreate and cleared only in onDestroy, so it is set
		 // whenever the menu resumes.
		 bannerManager.onResume();
		 super.onResume();
	 }
	 
 
    /**
     * Relabels the start button to the continue text for any request code and result code, so any
     * return from the game changes it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
      Button start = (Button)findViewById(R.id.startButton);
          start.setText(R.string.continueTitle);
          
    	super.onActivityResult(requestCode, resultCode, data);

    }

}
