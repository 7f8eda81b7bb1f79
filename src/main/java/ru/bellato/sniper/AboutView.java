package ru.bellato.sniper;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class AboutView extends Activity {
	
	private BannerManager bannerManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		//Set no title and fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, or the framework throws.
		setContentView(layout());
		
		//Creating banners
		bannerManager = new BannerManager(this);
		// The banner container is looked up in the screen's layout, so this has to follow
		// setContentView.
		bannerManager.showBanner(R.id.adContainer1);
		
		super.onCreate(savedInstanceState);
	}
	
	/** The screen's layout, which holds the banner container. StoryView gives its own. */
	int layout() {
		return R.layout.about;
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
		bannerManager.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		bannerManager.onResume();
		super.onResume();
	}
}
