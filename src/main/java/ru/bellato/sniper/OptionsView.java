/*
 * An options screen that shows and changes app settings kept in the default SharedPreferences:
 * vibration, backlight, picture size, save mode and night vision. onCreate attaches five buttons
 * to onClick, picks a background from the "slot" preference, builds the picture-size choices and
 * then draws the current values. Each click reads one preference, writes the next value, commits
 * and redraws every label through refreshView. Picture-size choices come from a camera probe that
 * stores three chosen sizes under big/medium/small keys, plus a pic_size_supported flag that later
 * launches rely on.
 */
package ru.bellato.sniper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OptionsView extends Activity implements OnClickListener {

    /**
     * Size mode names that the picture-size button steps through, in the order they were added.
     * Because the list is static, it is shared by every instance of this activity rather than
     * rebuilt fresh with each one.
     */
    static final ArrayList<String> sizesList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.options);

        new BannerManager(this).showIntImmediately();

        Button buttonVibrate = (Button) this
                .findViewById(R.id.buttonVibrate);
        buttonVibrate.setOnClickListener(this);
        Button buttonBacklight = (Button) this
                .findViewById(R.id.buttonBacklight);
        buttonBacklight.setOnClickListener(this);
        Button buttonSize = (Button) this
                .findViewById(R.id.buttonPictureSize);
        buttonSize.setOnClickListener(this);
        Button buttonSave = (Button) this
                .findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(this);
        Button buttonPnv = (Button) this
                .findViewById(R.id.buttonPNV);
        buttonPnv.setOnClickListener(this);
        
        setBackground();
        
        // sizesList must be filled before any click arrives, because the picture-size case of
        // onClick looks up the stored mode in it.
        fillSizesList();
        refreshView();
        
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a drawable name from the stored slot, with 1 as the default: slot 2 gives
     * "opt_slot2". getIdentifier returns 0 when no drawable has that name, and a background id of
     * 0 leaves the view with no background.
     */
    private void setBackground() {
    	SharedPreferences save = PreferenceManager
				.getDefaultSharedPreferences(this);
    	int slot = save.getInt("slot", 1);
    	
        ImageView background = (ImageView) findViewById(R.id.opt_gun);
        
        Resources resource = getResources();
        String packageName = getPackageName();
        int backgroundId = resource.getIdentifier("opt_slot" + String.valueOf(slot),
                "drawable", packageName);
        background.setBackgroundResource(backgroundId);
	}

	/**
	 * Each getter uses the same default as onClick, so a label always names the state that the
	 * next click toggles away from.
	 */
	private void refreshView() {
        
        SharedPreferences save = PreferenceManager
                .getDefaultSharedPreferences(this);
        
        boolean vibration = save.getBoolean("vibrationOn", true);
        TextView textViewVibration = (TextView) this
                .findViewById(R.id.vibration);
        if (vibration) {
            textViewVibration.setText(R.string.optVibrationOn);
        } else {
            textViewVibration.setText(R.string.optVibrationOff);
        }

        boolean backlight = save.getBoolean("backlight", false);
        TextView textViewBacklight = (TextView) this
                .findViewById(R.id.backlight);
        if (backlight) {
            textViewBacklight.setText(R.string.optBacklightOn);
        } else {
            textViewBacklight.setText(R.string.optBacklightOff);
        }

        String size = save.getString("pictureSizeMod", "default");
        TextView textViewSize = (TextView) this
                .findViewById(R.id.pictureSize);
        // The stored mode string itself is appended to the localized label, e.g. the label
        // followed by " medium".
        textViewSize.setText(getResources().getString(R.string.optPictureSize) + " " + size);

        // Any value not matched below, including the default "off", shows the off label. onClick
        // never writes "zombie" or "bat", but a stored one is still displayed, and the next click
        // moves it to "bazooka".
        String picMode = save.getString("save", "off");
        TextView textViewSave = (TextView) this
                .findViewById(R.id.save);
        if (picMode.equals("bullet1")) {
        	textViewSave.setText(R.string.optSaveBullet1);
        } 
        else if(picMode.equals("bullet2")){
        	textViewSave.setText(R.string.optSaveBullet2);        	
        }
        else if(picMode.equals("bullet3")){
        	textViewSave.setText(R.string.optSaveBullet3);        	
        }
        else if(picMode.equals("reticle")){
        	textViewSave.setText(R.string.optSaveReticle);        	
        }
        else if(picMode.equals("blood")){
        	textViewSave.setText(R.string.optSaveBlood);        	
        }
        else if(picMode.equals("headshot")){
        	textViewSave.setText(R.string.optSaveHeadshot);        	
        }
        else if(picMode.equals("auto")){
        	textViewSave.setText(R.string.optSaveAuto);        	
        }
        else if(picMode.equals("bazooka")){
        	textViewSave.setText(R.string.optSaveBazooka);        	
        }
        else if(picMode.equals("zombie")){
        	textViewSave.setText(R.string.optSaveZombie);        	
        }
        else if(picMode.equals("bat")){
        	textViewSave.setText(R.string.optSaveBat);        	
        }
        else{            
        	textViewSave.setText(R.string.optSaveOff);
        }
        
        boolean pnv = save.getBoolean("night_vision", false);
        TextView textViewPnv = (TextView) this
                .findViewById(R.id.pnv);
        if (pnv) {
        	textViewPnv.setText(R.string.optNightVisionOn);
        } else {
        	textViewPnv.setText(R.string.optNightVisionOff);
        }        
		
	}

	/**
	 * Puts "default" first, then adds small, medium and big only when a probe has found three
	 * usable sizes. Each picked size's height and width are stored under its own keys for code
	 * that reads them elsewhere.
	 */
	private void fillSizesList() {

        sizesList.add("default");

        SharedPreferences save = PreferenceManager
                .getDefaultSharedPreferences(this);

        boolean sizesFilled = save.getBoolean("sizes_filled", false);
        if (!sizesFilled) {
            Editor editor = save.edit();
            editor.putBoolean("sizes_filled", true);
            editor.commit();

            // sizes_filled is committed before the camera is opened, so the probe runs once per
            // install; later launches decide only from pic_size_supported, even if this probe
            // stored nothing. Only a camera held by another app, which makes open throw, clears
            // the flag again, so that a later visit probes.
            Camera camera = null;
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                editor.putBoolean("sizes_filled", false);
                editor.commit();
            }
            if (camera != null) {
                Parameters params = camera.getParameters();
                // A null result means the reflective call failed, and no sizes or support flag are
                // stored.
                List<Size> sizes = reflectGetSupportedPictureSizes(params);

                if (sizes != null) {

                    int sizesCount = sizes.size();
                    
                    // Gap between the picked sizes grows with the number of supported sizes
                    int sizeStep = -1;

                    // Example: 10 sizes give step 3, so indices 0, 4 and 8 are used. At 13 or more
                    // the step is 5, giving 0, 6 and 12. Three sizes give step 0, giving 0, 1 and
                    // 2. In every bracket the largest index, 2*(step+1), stays below sizesCount.
                    // Fewer than three sizes leave step at -1, and nothing is stored.
                    if (sizesCount >= 13) {
                        sizeStep = 5;
                    } else if (sizesCount >= 11) {
                        sizeStep = 4;
                    } else if (sizesCount >= 9) {
                        sizeStep = 3;
                    } else if (sizesCount >= 7) {
                        sizeStep = 2;
                    } else if (sizesCount >= 5) {
                        sizeStep = 1;
                    } else if (sizesCount >= 3) {
                        sizeStep = 0;
                    }

                    if (sizeStep != -1) {

                        // Whatever size the camera lists first is treated as big, and each later
                        // pick sits step+1 entries further down the list.
                        int bigSizeIndex = 0;
                        int mediumSizeIndex = bigSizeIndex + (sizeStep + 1);
                        int smallSizeIndex = mediumSizeIndex + (sizeStep + 1);

                        Size bigSize = sizes.get(bigSizeIndex);
                        Size mediumSize = sizes.get(mediumSizeIndex);
                        Size smallSize = sizes.get(smallSizeIndex);

                        // Any size with a zero dimension keeps pic_size_supported unset, so only
                        // "default" is offered. The valid dimensions are still committed.
                        boolean noErrors = true;

                        if (!(bigSize.height == 0 || bigSize.width == 0)) {
                            editor.putInt("big_h", bigSize.height);
                            editor.putInt("big_w", bigSize.width);
                        } else {
                            noErrors = false;
                        }

                        if (!(mediumSize.height == 0 || mediumSize.width == 0)) {
                            editor.putInt("medium_h", mediumSize.height);
                            editor.putInt("medium_w", mediumSize.width);
                        } else {
                            noErrors = false;
                        }

                        if (!(smallSize.height == 0 || smallSize.width == 0)) {
                            editor.putInt("small_h", smallSize.height);
                            editor.putInt("small_w", smallSize.width);
                        } else {
                            noErrors = false;
                        }

                        if (noErrors) {
                            sizesList.add("small");
                            sizesList.add("medium");
                            sizesList.add("big");
                            editor.putBoolean("pic_size_supported", true);
                        }

                        // A single commit writes the dimension keys and, when all three sizes are
                        // valid, the support flag.
                        editor.commit();
                    }
                }
                // Releases the camera so it can be opened again by this app or by others.
                camera.release();
            }
        } else {

            // Once the probe has been marked done, the choices depend on this stored flag alone,
            // and the camera is not opened again.
            boolean picSizeSupported = save.getBoolean("pic_size_supported",
                    false);
            if (picSizeSupported) {
                sizesList.add("small");
                sizesList.add("medium");
                sizesList.add("big");
            }
        }
    }

    /**
     * Calls getSupportedPictureSizes by reflection. Each of the four reflection failures is logged
     * and turned into null, which the caller treats as "no sizes".
     */
    @SuppressWarnings("unchecked")
    private List<Size> reflectGetSupportedPictureSizes(Parameters params) {
        try {
            Class c = params.getClass();
            Method m = c.getMethod("getSupportedPictureSizes");
            return (List<Size>) m.invoke(params);

        } catch (IllegalArgumentException e) {
            Log.d("DEBUG", e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.d("DEBUG", e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            Log.d("DEBUG", e.getMessage());
            return null;
        } catch (NoSuchMethodException e) {
            Log.d("DEBUG", e.getMessage());
            return null;
        }
    }

    /**
     * One editor collects the change for the clicked button. After the switch it is committed and
     * all labels are redrawn.
     */
    @Override
    public void onClick(View view) {
        SharedPreferences save = PreferenceManager
                .getDefaultSharedPreferences(this);
        Editor editor = save.edit();

        switch (view.getId()) {

        case R.id.buttonVibrate:
            boolean vibration = save.getBoolean("vibrationOn", true);
            if (vibration) {
                editor.putBoolean("vibrationOn", false);
            } else {
                editor.putBoolean("vibrationOn", true);
                // A 200 ms pulse is given only when vibration is switched on, so the user feels
                // the new setting at once.
                Vibrator vibrator = (Vibrator) this
                        .getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(200);
            }
            break;

        case R.id.buttonBacklight:
            boolean backlight = save.getBoolean("backlight", false);
            if (backlight) {
                editor.putBoolean("backlight", false);
            } else {
                editor.putBoolean("backlight", true);
            }
            break;

        case R.id.buttonPictureSize:
            String size = save.getString("pictureSizeMod", "default");
            // Example with [default, small, medium, big]: stored "medium" is at index 2, so "big"
            // is written; "big" is last, so it wraps to "default". A stored value missing from the
            // list gives -1, and the setting stays unchanged.
            int index = sizesList.indexOf(size);
            
            if (index != -1) {
                if (index == sizesList.size() - 1) {
                    editor.putString("pictureSizeMod", "default");
                } else {
                    editor.putString("pictureSizeMod", sizesList.get(index + 1));
                }
            }
            break;
            
        case R.id.buttonSave:
        	// Cycle order: off or any unlisted value goes to bazooka, then auto, headshot, blood,
        	// reticle, bullet1, bullet2, bullet3, and back to off.
        	String picMode = save.getString("save", "off");
        	
        	if(picMode.equals("bullet3")){
        		editor.putString("save", "off");
        	}
        	else if(picMode.equals("bullet2")){
        		editor.putString("save", "bullet3");        		
        	}
        	else if(picMode.equals("bullet1")){
        		editor.putString("save", "bullet2");        		
        	}
        	else if(picMode.equals("reticle")){
        		editor.putString("save", "bullet1");        		
        	}
        	else if(picMode.equals("blood")){
        		editor.putString("save", "reticle");        		
        	}
        	else if(picMode.equals("headshot")){
        		editor.putString("save", "blood");        		
        	}
        	else if(picMode.equals("auto")){
        		editor.putString("save", "headshot");        		
        	}
        	else if(picMode.equals("bazooka")){
        		editor.putString("save", "auto");        		
        	}        	
        	else {
        		editor.putString("save", "bazooka");        			
        	}
        	
        	break;
        	
        case R.id.buttonPNV:
        	boolean pnv = save.getBoolean("night_vision", false);
        	
            if (pnv) {
                editor.putBoolean("night_vision", false);
            } else {
                editor.putBoolean("night_vision", true);
            }        	
        }
        // For an id that matches no case the editor holds no changes, so the commit writes nothing
        // and the labels are simply redrawn.
        editor.commit();
        refreshView();
    }

}
