/*
 * Runs a full-screen camera viewfinder drawn as a weapon sight. The fire button spends rounds,
 * vibrates, plays a sound and an overlay animation, and may capture a JPEG that gets an image
 * drawn over it, is saved to external storage and is passed to the media scanner. Weapon slot,
 * round count, save mode and night-vision flag live in the default SharedPreferences; the round
 * count is written back on pause and read again on resume. The surface callbacks open, configure
 * and release the camera. Each button press disables both buttons until PlaySound's onPostExecute
 * runs after a delay that depends on the slot.
 */
package ru.bellato.sniper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The class is its own SurfaceHolder callback, so the camera's lifetime follows the preview
 * surface. It is also its own media scanner client, so it receives the scanner's connect and
 * scan-complete events.
 */
public class MainView extends Activity implements SurfaceHolder.Callback, MediaScannerConnectionClient {

	AnimationDrawable nvAnimation;
	AnimationDrawable shotAnimation;
	AnimationDrawable reloadAnimation;
	
	/**
	 * Rounds left in the loaded weapon. Restored from "bullets" in initialization, saved in
	 * onPause, lowered by the fire listener, and set to getTotalBullets after a reload finishes.
	 */
	int bullets;
	SoundPool sound;
	/**
	 * empty, fire and reload hold sample ids returned by SoundPool.load in setSound. PlaySound
	 * compares its argument against them to choose both the delay and what happens afterwards.
	 */
	int empty;
	int fire;
	int reload;
	/**
	 * Progress dialog shown while a picture is being taken. It is dismissed in the finally block
	 * of jpegCallback.
	 */
	ProgressDialog saving = null;
	
	Camera camera;

	/**
	 * Target handler and message code set by requestAutoFocus. The focus callback uses them for
	 * one delivery only.
	 */
	Handler autoFocusHandler;
	int autoFocusMessage;
	
	// Easter eggs
	private boolean vibrationEgg;
	private boolean backlightEgg;
	private String saveEgg;
	private int slotEgg;
	
    /**
     * Posts the focus result, boxed as a Boolean in the message's obj, to the stored handler 1.5 s
     * later. It then clears the handler, so later callbacks are dropped until requestAutoFocus
     * supplies a new one.
     */
    private final AutoFocusCallback autoFocusCallback =
        new AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
	            if (autoFocusHandler != null) {
	                Message message = autoFocusHandler.obtainMessage(autoFocusMessage, Boolean.valueOf(success));
	                autoFocusHandler.sendMessageDelayed(message, 1500L);
	                autoFocusHandler = null;
	            }
	        }    	
    };
	    
	/**
	 * Passed to takePicture together with the raw callback. Only the JPEG callback does any work.
	 */
	ShutterCallback shutterCallback = new ShutterCallback() {
		
		public void onShutter() {
			
			// Camera shutter
			
		}
	};
	
	PictureCallback rawCallback = new PictureCallback() {

		public void onPictureTaken(byte[] data, Camera camera) {
			
			// Raw data of picture
			
		}
	};
	
	/**
	 * Path of the most recently saved shot. jpegCallback writes it, and onMediaScannerConnected
	 * reads it later when the scanner connects.
	 */
	String fileName;
	
	/**
	 * Builds and saves the output image. It decodes the JPEG, copies it onto a canvas, draws the
	 * watermark, writes the result to a numbered file, advances the stored counter and starts a
	 * media scan. The finally block always restarts the preview and closes the dialog, including
	 * on early return or error.
	 */
	PictureCallback jpegCallback = new PictureCallback() {
		
		public void onPictureTaken(byte[] data, Camera cam) {
			
			Context mContext = getApplicationContext();
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			
			Resources res = mContext.getResources();
			
			try {
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at reduced resolution, so the saved file is much smaller than the sensor
				// image and the watermark bitmaps are drawn at this reduced size.
				options.inSampleSize = 6;
				
				Bitmap myImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);

				// The decoded bitmap may be immutable, and a Canvas needs a mutable bitmap, so the
				// image is copied into a new ARGB_8888 bitmap of the same size.
				Bitmap bmpResult = Bitmap.createBitmap(myImage.getWidth(), myImage.getHeight(), Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(bmpResult);
				
				canvas.drawBitmap(myImage, 0, 0, null);

				drawWatermark(canvas, myImage.getWidth(), myImage.getHeight(), settings, res);
				
                File dir = new File("/sdcard/SniperShot");
                
                if(!dir.exists()) {
                    
                	// If the folder cannot be created, nothing is saved and no message is shown.
                	// The finally block still runs.
                	if(!dir.mkdirs()) {
                    	return;
                    }
                }
                
                // The counter is advanced before the file name is built. For example, a stored
                // value of 41 becomes 42 and gives shot0042.jpg. %04d pads to four digits, and
                // larger numbers simply grow wider.
                int fileNumber = settings.getInt("fileNumber", 0);
                
                fileNumber++;
                
                fileName = "/sdcard/SniperShot/shot"+String.format("%04d", fileNumber)+".jpg";
                
				FileOutputStream fileOutputStream = new FileOutputStream(fileName);
				BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
				
				try {
					bmpResult.compress(CompressFormat.JPEG, 100, bos);
					bos.flush();
				} finally {
					// Closing in finally releases the file stream even when compress or flush
					// throws.
					bos.close();
				}
				
				SharedPreferences.Editor editor = settings.edit();
				
				// The counter is committed only after the file was written, so a failed write
				// reuses the same number next time.
				editor.putInt("fileNumber", fileNumber);
				editor.commit();
				
				// Starts an asynchronous scan. The actual scanFile call happens in
				// onMediaScannerConnected, using fileName.
				addToMediaStore();
				
				Toast.makeText(mContext, res.getString(R.string.saveTo)+" "+fileName, Toast.LENGTH_SHORT).show(); 
				
			} catch(Exception e) {
				
				// Catches any failure in decoding, drawing or writing, including the file stream
				// failing to open.
				Toast.makeText(getApplicationContext(), "Error saving picture.", Toast.LENGTH_SHORT).show();
				
			} finally {
				
                // The camera stops its preview after a capture. When night vision is on, torch
                // mode is put back into the parameters before the preview is restarted, using the
                // same checks as surfaceChanged.
                if(settings.getBoolean("night_vision", false)) {
                	Camera.Parameters camParam = camera.getParameters();
                	List<String> FlashModes = reflectGetSupportedFlashModes(camParam);
                	if(FlashModes != null) {
                        if (FlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        	reflectSetFlashMode(camParam, Camera.Parameters.FLASH_MODE_TORCH);
                        }
                	}
                	camera.setParameters(camParam);
                }

				camera.startPreview();
				saving.dismiss();
			}
		}
	};
	
	/**
	 * Sets up a title-less full-screen window, wires both buttons and registers this activity for
	 * preview-surface events. requestWindowFeature must run before setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
            
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.main);

        Button fire = (Button)findViewById(R.id.fire);
        fire.setOnClickListener(new FireOnClickListener());
        
        Button reload = (Button)findViewById(R.id.reload);
        reload.setOnClickListener(new ReloadOnClickListener());
        
        SurfaceView surface = (SurfaceView)findViewById(R.id.CameraPreview);
        SurfaceHolder holder = surface.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are the type the camera preview is drawn into on older platform
        // levels.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // Volume keys now adjust the music stream, which is the stream the SoundPool in
        // initialization plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

    /**
     * Starts one autofocus cycle and remembers where to report it. It does nothing when the camera
     * is not open.
     */
    public void requestAutoFocus(Handler handler, int message) {
    	
        if (camera != null) {
            autoFocusHandler = handler;
            autoFocusMessage = message;
            camera.autoFocus(autoFocusCallback);
        }
    }
    
	/**
	 * Releases the SoundPool and nulls it, so the click listeners skip play until onResume builds
	 * a new one. The round count is saved here so initialization can restore it.
	 */
	@Override
	protected void onPause() {
		
		if(sound != null) {
			sound.release();
			sound = null;			
		}
		
		SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = save.edit();
		editor.putInt("bullets", bullets);
		editor.commit();
		
		if(nvAnimation != null) nvAnimation.stop();
		
		super.onPause();
	}
	
	public void onWindowFocusChanged (boolean hasFocus) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Only controls the overlay animation, and it runs again on every focus change.
		boolean nightVision = settings.getBoolean("night_vision", false);
		
		if(nightVision) {
			// The nv view's background must be an AnimationDrawable for this cast. It is kept in
			// nvAnimation so onPause can stop it.
			nvAnimation = (AnimationDrawable) findViewById(R.id.nv).getBackground();
			nvAnimation.start();
		} else {
			ImageView nv = (ImageView)findViewById(R.id.nv);
			nv.setVisibility(View.INVISIBLE);
		}
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onResume() {
		
		initialization();
		
		super.onResume();
	}
	
	/**
	 * Picks the round-counter image by resource name. The slot is mapped to a type number; slots
	 * with no branch, such as 1 and 4, use type 1. For example, slot 3 with 7 rounds looks up
	 * "type2_7". If no resource has that name, getIdentifier returns 0.
	 */
	private void updateBulletsView() {
		
		SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);
		int selectSlot = save.getInt("slot", 1);
		
		String weaponType = "1";
		
		if(selectSlot == 3) {
			weaponType = "2";
		} else if(selectSlot == 5) {
			weaponType = "3";
		} else if(selectSlot == 2) {
			weaponType = "4";
		} else if(selectSlot == 6) {
			weaponType = "5";
		} else if(selectSlot == 7) {
			weaponType = "6";
		} else if(selectSlot == 8) {
			weaponType = "7";
		} else if(selectSlot == 9) {
			weaponType = "8";
		} else if(selectSlot == 10) {
			weaponType = "9";
		} else if(selectSlot == 13) {
			weaponType = "12";
		} else if(selectSlot == 11) {
			weaponType = "10";
		} else if(selectSlot == 12) {
			weaponType = "11";
		} else if(selectSlot == 14) {
			weaponType = "13";
		}
		
		ImageView imgBullets = (ImageView)findViewById(R.id.bullets);
		
		String drawable = "type"+weaponType+"_"+String.valueOf(bullets);
		int image = getResources().getIdentifier(drawable, "drawable", getPackageName());
		imgBullets.setBackgroundResource(image);	
	}

	/**
	 * Magazine size for the current slot, 10 by default. For example, slot 12 gives 17, slot 8
	 * gives 1, and slots 7, 9, 11 and 13 give 30.
	 */
	private int getTotalBullets() {
		
		SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);
		int selectSlot = save.getInt("slot", 1);
		int totalBullets = 10;
		
		if(selectSlot == 4 || selectSlot == 6) {
			totalBullets = 5;
		} else if(selectSlot == 7 || selectSlot == 9 || selectSlot == 11 || selectSlot == 13) {
			totalBullets = 30;
		} else if(selectSlot == 8) {
			totalBullets = 1;
		} else if(selectSlot == 10) {
			totalBullets = 7;
		} else if(selectSlot == 12) {
			totalBullets = 17;
		} else if(selectSlot == 14) {
			totalBullets = 15;
		}
		
		return totalBullets;
	}
	
	/**
	 * Loads three samples into the current SoundPool, so it must run after initialization creates
	 * the pool. The empty-click sound is the same for every slot. Fire and reload are looked up by
	 * name, and slot 11 reuses slot 7's files; for example, slot 11 loads "slot7_fire".
	 */
	private void setSound(int storedSlot) {

		Resources res = getResources();
		String pack = getPackageName();
		Context context = getApplicationContext();
		
		if(storedSlot == 11) storedSlot = 7;
		
		empty = sound.load(context, R.raw.slot1_empty, 1);
		
		int soundSlotId = res.getIdentifier("slot"+String.valueOf(storedSlot)+"_fire", "raw", pack);
		fire = sound.load(context, soundSlotId, 1);
		
		soundSlotId = res.getIdentifier("slot"+String.valueOf(storedSlot)+"_reload", "raw", pack);
		reload = sound.load(context, soundSlotId, 1);
	}
	
	/**
	 * Sets the sight overlay animation and the weapon icon for the slot. The backlit variant is
	 * used when the flag is set and the slot has one. Slots 7, 9, 11, 12 and 14 ignore the
	 * backlight flag. Slots outside 1 to 14 leave both views unchanged.
	 */
	private void updateWeapon(int storedSlot, boolean backlight) {
		
		ImageView grid = (ImageView)findViewById(R.id.grid);
		ImageView icon = (ImageView)findViewById(R.id.weapon);

		setSound(storedSlot);
		
		switch (storedSlot) {
		case 1:
			if(!backlight) {
				grid.setBackgroundResource(R.anim.pso_shot);
			} else {
				grid.setBackgroundResource(R.anim.pso_backlight_shot);
			}
			icon.setBackgroundResource(R.drawable.svd);
			break;
		case 2:
			if(!backlight) {
				grid.setBackgroundResource(R.anim.type88_opt_shot);
			} else {
				grid.setBackgroundResource(R.anim.type88_opt_backlight_shot);
			}
			icon.setBackgroundResource(R.drawable.type88);
			break;
		case 3:
			if(!backlight) {
				grid.setBackgroundResource(R.anim.pso_1_1_shot);
			} else {
				grid.setBackgroundResource(R.anim.pso_1_1_backlight_shot);
			}
			icon.setBackgroundResource(R.drawable.vss);
			break;
		case 4:
			if(!backlight) {
				grid.setBackgroundResource(R.anim.pu_shot);
			} else {
				grid.setBackgroundResource(R.anim.pu_backlight_shot);
			}
			icon.setBackgroundResource(R.drawable.mosin);
			break;
		case 5:
			if(!backlight) {
				grid.setBackgroundResource(R.anim.m82_opt_shot);
			} else {
				grid.setBackgroundResource(R.anim.m82_opt_backlight_shot);
			}
			icon.setBackgroundResource(R.drawable.m82);
			break;
		case 6:
			if(!backlight) {
				grid.setBackgroundResource(R.anim.wa2000_opt_shot);	
			} else {
				grid.setBackgroundResource(R.anim.wa2000_opt_backlight_shot);	
			}
			icon.setBackgroundResource(R.drawable.wa2000);
			break;
		case 7:
			grid.setBackgroundResource(R.anim.ak47_shot);
			icon.setBackgroundResource(R.drawable.ak47_icon);
			break;
		case 8:
			if(!backlight) {
				grid.setBackgroundResource(R.anim.rpg_opt_shot);
			} else {
				grid.setBackgroundResource(R.anim.rpg_opt_backlight_shot);
			}
			icon.setBackgroundResource(R.drawable.rpg);
			break;
		case 9:
			grid.setBackgroundResource(R.anim.coll_shot);
			icon.setBackgroundResource(R.drawable.m16);
			break;
		case 10:
			if(!backlight) {
				grid.setBackgroundResource(R.anim.m200_opt_shot);
			} else {
				grid.setBackgroundResource(R.anim.m200_opt_backlight_shot);
			}
			icon.setBackgroundResource(R.drawable.m200);
			break;
		case 11:
			grid.setBackgroundResource(R.anim.ak47_gold_shot);
			icon.setBackgroundResource(R.drawable.ak47_gold_icon);
			break;
		case 12:
			grid.setBackgroundResource(R.anim.rouger_shot);
			icon.setBackgroundResource(R.drawable.rouger_icon);
			break;
			
		case 13:
			if(!backlight) {
				grid.setBackgroundResource(R.anim.sa80_opt_shot);
			} else {
				grid.setBackgroundResource(R.anim.sa80_opt_backlight_shot);
			}
			icon.setBackgroundResource(R.drawable.sa80_icon);
			break;
			
		case 14:
			grid.setBackgroundResource(R.anim.glock_shot);
			icon.setBackgroundResource(R.drawable.glock_icon);
			break;
		default:
			break;
		}
		
		// Read after the switch so it refers to the animation just set. PlaySound starts it on
		// fire and rewinds it afterwards.
		shotAnimation = (AnimationDrawable) grid.getBackground();
	}
	
	/**
	 * Rebuilds everything that depends on stored preferences on each resume. The pool must exist
	 * before updateWeapon, because setSound loads into it.
	 */
	private void initialization() {
		
		SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);

		// A new pool is built on every resume because onPause releases it. Its stream matches the
		// volume stream set in onCreate.
		sound = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		
		bullets = save.getInt("bullets", 0);
		int selectSlot = save.getInt("slot", 1);
		boolean backlight = save.getBoolean("backlight", false);
		
		updateWeapon(selectSlot, backlight);
		
		updateBulletsView();
		
		// An empty magazine on resume shows the reload prompt image straight away, just as firing
		// the last round does.
		if(bullets == 0) ((Button)findViewById(R.id.reload)).setBackgroundResource(R.drawable.reload_now);

		// For easter eggs
		
		vibrationEgg = save.getBoolean("vibrationOn", true);
		// These values are a snapshot taken at resume. drawWatermark and the fire listener check
		// them instead of rereading preferences.
		backlightEgg = save.getBoolean("backlight", false);
		saveEgg = save.getString("save", "off");
		slotEgg = save.getInt("slot", 1);
		
	}
	
	/**
	 * Both buttons are disabled at the start of every press and re-enabled only in
	 * PlaySound.onPostExecute.
	 */
	private void setEnabledButton(boolean state) {
		
		Button fire = (Button)findViewById(R.id.fire);
		fire.setEnabled(state);
		
		Button reload = (Button)findViewById(R.id.reload);
		reload.setEnabled(state);
	}

	/**
	 * Draws one overlay image onto the captured picture. Special images take priority in this
	 * order: chak, miss, ohno. Otherwise the image is chosen by the live "save" mode. "off" or an
	 * unknown mode leaves watermarkId at 0 and draws nothing. bullets has already been lowered by
	 * the fire listener when this runs.
	 */
	private void drawWatermark(Canvas canvas, int picWidth, int picHeight, SharedPreferences settings, Resources res) {
		
        String picMode = settings.getString("save", "off");
        
		Bitmap bmpWatermark;
		boolean stretch = true;
		int watermarkId = 0;
		
		// Easter eggs
		
		boolean chak = false;
		boolean miss = false;
		boolean ohno = false;
		
		// Each special case needs an exact combination of round count and the resume-time snapshot
		// of slot, vibration, backlight and save mode.
		if(bullets == 0 && slotEgg == 5 && !vibrationEgg && backlightEgg && saveEgg.equals("bullet3")) {
			
			chak = true;
		}
		
		if(bullets == 27 && slotEgg == 7 && vibrationEgg && backlightEgg && saveEgg.equals("auto")) {
			
			miss = true;
		}
		
		if(bullets == 0 && slotEgg == 10 && vibrationEgg && !backlightEgg && saveEgg.equals("off")) {
			
			ohno = true;
		}

		if(chak) {
			
			bmpWatermark = BitmapFactory.decodeResource(res, R.drawable.chak);
			// Anchored at the bottom-right corner, at the image's own size.
			canvas.drawBitmap(bmpWatermark, picWidth - bmpWatermark.getWidth(), picHeight - bmpWatermark.getHeight(), null);
			
		} else if(miss) {
			
			bmpWatermark = BitmapFactory.decodeResource(res, R.drawable.miss);
			canvas.drawBitmap(bmpWatermark, picWidth - bmpWatermark.getWidth(), picHeight - bmpWatermark.getHeight(), null);
			
		} else if(ohno) {
			
			bmpWatermark = BitmapFactory.decodeResource(res, R.drawable.oh_no);
			// Centred horizontally on the bottom edge. For example, a 640-wide picture and a
			// 200-wide image give x = 320 - 100 = 220.
			canvas.drawBitmap(bmpWatermark, (picWidth / 2) - (bmpWatermark.getWidth() / 2), picHeight - bmpWatermark.getHeight(), null);
			
		} else {
		
			if(picMode.equals("auto")) {
				watermarkId = R.drawable.auto;
				// These modes clear stretch, so their image is centred at its own size. Bazooka
				// and reticle keep stretch set and are scaled over the whole frame.
				stretch = false;
			} else if(picMode.equals("headshot")) {
				watermarkId = R.drawable.headshot;
				stretch = false;
			} else if(picMode.equals("blood")) {
				watermarkId = R.drawable.blood;
				stretch = false;
			} else if(picMode.equals("bullet1")) {
				watermarkId = R.drawable.bullet1;
				stretch = false;
			} else if(picMode.equals("bullet2")) {
				watermarkId = R.drawable.bullet2;
				stretch = false;
			} else if(picMode.equals("bullet3")) {
				watermarkId = R.drawable.bullet3;
				stretch = false;
			} else if(picMode.equals("bazooka")) {
				watermarkId = R.drawable.bazooka;
			} else if(picMode.equals("reticle")) {
				
				// Reticle mode picks the same sight artwork the slot shows on screen, again with
				// backlit variants where they exist.
				int storedSlot = settings.getInt("slot", 1);
				boolean backlight = settings.getBoolean("backlight", false);
				
				switch (storedSlot) {
					case 1:
						if(!backlight) {
							watermarkId = R.drawable.pso;
						} else {
							watermarkId = R.drawable.pso_backlight;
						}
						break;
					case 2:
						if(!backlight) {
							watermarkId = R.drawable.type88_opt;
						} else {
							watermarkId = R.drawable.type88_opt_backlight;
						}						
						break;
					case 3:
						if(!backlight) {
							watermarkId = R.drawable.pso_1_1;
						} else {
							watermarkId = R.drawable.pso_1_1_backlight;
						}
						break;
					case 4:
						if(!backlight) {
							watermarkId = R.drawable.pu;
						} else {
							watermarkId = R.drawable.pu_backlight;
						}
						break;
					case 5:
						if(!backlight) {
							watermarkId = R.drawable.m82_opt;
						} else {
							watermarkId = R.drawable.m82_opt_backlight;
						}
						break;
					case 6:
						if(!backlight) {
							watermarkId = R.drawable.wa2000_opt;
						} else {
							watermarkId = R.drawable.wa2000_opt_backlight;
						}
						break;
					case 7:
						watermarkId = R.drawable.ak47_2;
						break;
					case 8:
						if(!backlight) {
							watermarkId = R.drawable.rpg_opt;
						} else {
							watermarkId = R.drawable.rpg_opt_backlight;
						}
						break;
					case 9:
						watermarkId = R.drawable.coll;
						break;
					case 10:
						if(!backlight) {
							watermarkId = R.drawable.m200_opt;
						} else {
							watermarkId = R.drawable.m200_opt_backlight;
						}
						break;
					case 11:
						watermarkId = R.drawable.ak47_gold_2;
						break;
					case 12:
						watermarkId = R.drawable.rouger_3;
						break;
						
					case 13:
						if(!backlight) {
							watermarkId = R.drawable.sa80_opt;
						} else {
							watermarkId = R.drawable.sa80_opt_backlight;
						}
						break;
						
					case 14:
						watermarkId = R.drawable.glock_2;
						break;
					default:
						break;
				}
			}
			
			// A zero id means no mode matched, so nothing is decoded or drawn.
			if(watermarkId != 0) {
				
				bmpWatermark = BitmapFactory.decodeResource(res, watermarkId);
				
				if(stretch) {
					
					// Scaled to exactly the picture size, ignoring aspect ratio, so the overlay
					// covers the full frame.
					Bitmap bmpStretch = Bitmap.createScaledBitmap(bmpWatermark, picWidth, picHeight, true);
					
					canvas.drawBitmap(bmpStretch, 0, 0, null);
					
				} else {
					
					// Centred on the picture. For example, a 640x480 picture and a 200x100 image
					// are drawn at (220, 190).
					canvas.drawBitmap(bmpWatermark, (picWidth / 2) - (bmpWatermark.getWidth() / 2), (picHeight / 2) - (bmpWatermark.getHeight() / 2), null);
				}				
			}
		}
	}
	
	/**
	 * Waits off the UI thread for the length of the sound just played, then on the UI thread
	 * refills after a reload or rewinds the shot animation after a fire. In every case it
	 * re-enables the buttons.
	 */
	private class PlaySound extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... soundId) {
			
			if(soundId[0] == fire && shotAnimation != null) {
				// doInBackground runs on a worker thread, so the overlay animation is started
				// through runOnUiThread.
				runOnUiThread(new AnimStart());
			}
			
			try {
				// An interrupt ends the wait early and the task still completes normally.
				Thread.sleep(getTimeout(soundId[0]));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return soundId[0];
		}
		
		/**
		 * Delay in milliseconds, keyed by the current slot and by which sample is playing. The
		 * empty sound and unmatched slots use 261. For example, slot 8 with fire gives 4363.
		 * Comparing the Integer with the int field unboxes it, so ids are compared by value.
		 */
		private long getTimeout(Integer soundId) {
			
			SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int selectSlot = save.getInt("slot", 1);

			long timeout = 261;
			
			switch (selectSlot) {
			case 1:
				if(soundId == fire) timeout = 1149; else if(soundId == reload) timeout = 2455;
				break;
			case 2:
				if(soundId == fire) timeout = 551; else if(soundId == reload) timeout = 2255;
				break;
			case 3:
				if(soundId == fire) timeout = 263; else if(soundId == reload) timeout = 2327;
				break;
			case 4:
				if(soundId == fire) timeout = 2063; else if(soundId == reload) timeout = 2519;
				break;
			case 5:
				if(soundId == fire) timeout = 1487; else if(soundId == reload) timeout = 2801;
				break;
			case 6:
				if(soundId == fire) timeout = 1367; else if(soundId == reload) timeout = 2063;
				break;
			case 7:
				if(soundId == fire) timeout = 421; else if(soundId == reload) timeout = 2055;
				break;
			case 8:
				if(soundId == fire) timeout = 4363; else if(soundId == reload) timeout = 4127;
				break;
			case 9:
				if(soundId == fire) timeout = 523; else if(soundId == reload) timeout = 2458;
				break;
			
			case 10:
				if(soundId == fire) timeout = 1678; else if(soundId == reload) timeout = 2091;
				break;
			case 11:
				// Slot 11 plays slot 7's sounds, so it uses slot 7's timings.
				if(soundId == fire) timeout = 421; else if(soundId == reload) timeout = 2055;
				break;
			case 12:
				if(soundId == fire) timeout = 362; else if(soundId == reload) timeout = 1775;
				break;
				
			case 13:
				if(soundId == fire) timeout = 420; else if(soundId == reload) timeout = 1967;
				break;
				
			case 14:
				if(soundId == fire) timeout = 404; else if(soundId == reload) timeout = 1600;
				break;
				
				
			default:
				break;
			}
			
			return timeout;
		}

		class AnimStart implements Runnable {

			public void run() {
				shotAnimation.start();
			}
			
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			// An empty-click result matches neither branch and only re-enables the buttons.
			if(result == reload) {
				
				bullets = getTotalBullets();
				
				updateBulletsView();
				
				// This was set by ReloadOnClickListener, which runs before this task can finish.
				reloadAnimation.stop();
				
				((Button)findViewById(R.id.reload)).setBackgroundResource(R.drawable.reload_default);
				
			} else if(result == fire) {
				
				if(shotAnimation != null) {
					
					shotAnimation.stop();
					// Rewinds to the first frame so the sight shows its resting image until the
					// next shot.
					shotAnimation.selectDrawable(0);
				}
			}
			
			setEnabledButton(true);
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Spends rounds and triggers the effects of one press. Slots 7, 9, 11 and 13 spend three
	 * rounds per press; for example, 30 becomes 27. Other slots spend one. A press with no rounds
	 * only plays the empty sound.
	 */
	public class FireOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			
			setEnabledButton(false);
			
			if(bullets != 0) {
				
				if(slotEgg == 7 || slotEgg == 9 || slotEgg == 11 || slotEgg == 13) {
					
					bullets = bullets - 3;
					
				} else {
					
					bullets--;
				}
				
				Context mContext = getApplicationContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
				
				String picMode = settings.getString("save", "off");
				
				// Egg check

				boolean ohno = false;
				
				// Same condition as the ohno case in drawWatermark, so a picture is taken even
				// when the save mode is "off".
				if(bullets == 0 && slotEgg == 10 && vibrationEgg && !backlightEgg && saveEgg.equals("off")) {
					
					ohno = true;
				}
				
				if((!picMode.equals("off") && camera != null) || (ohno && camera != null)) {
					
					Resources res = mContext.getResources();
					
					// Indeterminate and not cancelable. jpegCallback dismisses it after the save
					// attempt.
					saving = ProgressDialog.show(MainView.this, "", res.getString(R.string.savingText), true, false);
					
					camera.takePicture(shutterCallback, rawCallback, jpegCallback);
				}
				
				Context context = getApplicationContext();
				SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(context);
				boolean vibrationOn = save.getBoolean("vibrationOn", true);
				
				if(vibrationOn) {
					
					Vibrator vibrator = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);
					
					// Vibration length by slot: 2000 ms for slot 8, 300 ms for the three-round
					// slots, and 150 ms for the rest.
					if(slotEgg == 8) {
						
						vibrator.vibrate(2000);
						
					} else if(slotEgg == 7 || slotEgg == 9 || slotEgg == 11 || slotEgg == 13) {
						
						vibrator.vibrate(300);
						
					} else {
						
						vibrator.vibrate(150);
					}
				}
				
				if(sound != null) {
					// Full volume on both channels, priority 1, no loop, normal rate.
					sound.play(fire, 1, 1, 1, 0, 1);
				}
				
				// This task re-enables the buttons once the slot's fire delay has passed.
				new PlaySound().execute(fire);
				
				if(bullets == 0) ((Button)findViewById(R.id.reload)).setBackgroundResource(R.drawable.reload_now);
				
				updateBulletsView();
				
			} else {
				
				if(sound != null) {
					sound.play(empty, 1, 1, 1, 0, 1);
				}
				
				// The empty click still goes through PlaySound, so the buttons come back after the
				// default 261 ms.
				new PlaySound().execute(empty);
			}
		}
		
	}
	
	/**
	 * Plays the reload sound and switches the button to its reload animation. The magazine is
	 * refilled only when PlaySound finishes, and onPostExecute then restores the default button
	 * image.
	 */
	public class ReloadOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			
			setEnabledButton(false);
			
			if(sound != null) {
				sound.play(reload, 1, 1, 1, 0, 1);
			}
			
			new PlaySound().execute(reload);
			
			v.setBackgroundResource(R.anim.reload_anim);
			
			reloadAnimation = (AnimationDrawable) v.getBackground();
			reloadAnimation.start();
		}
		
	}
	
	/**
	 * At most one scanner connection is kept. Each save replaces it, and onScanCompleted clears
	 * it.
	 */
	MediaScannerConnection conn;
	
	private void addToMediaStore() {
	
		// The previous connection is dropped before a new one is opened for the latest file.
		if (conn != null) conn.disconnect();
		
		conn = new MediaScannerConnection(getApplicationContext(), this);
		conn.connect();
	}
	
	public void onMediaScannerConnected() {
		
		if(conn != null) {
			try {
				// A null MIME type lets the scanner infer the type from the file extension.
				conn.scanFile(fileName, null);
			} catch(IllegalStateException e) {
				
				Toast toast = Toast.makeText(getApplicationContext(), "Not connected to MediaScannerService.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Opens a viewer for the scanned file when the scanner returns a Uri. The connection is
	 * disconnected and cleared on both the normal and the failing path. A failure starting the
	 * activity is rethrown after cleanup.
	 */
	public void onScanCompleted(String path, Uri uri) {
		
		if(uri != null) {
			
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				intent.setData(uri);
				startActivity(intent);
				
			}catch(Throwable t) {
				if (conn != null) conn.disconnect();
				conn=null;
				throw t;
			}
		}
		if (conn != null) conn.disconnect();
		conn=null;		
	}

	/**
	 * Works only if surfaceCreated managed to open the camera. It attaches the preview, applies
	 * the stored picture size, turns on the torch for night vision when supported, then commits
	 * the parameters and starts the preview.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		if(camera != null) {
            
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.d("DEBUG", e.getMessage());
            }
            
            Camera.Parameters camParam = camera.getParameters();
            		
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    
            String pictureSize = settings.getString("pictureSizeMod", "default");
            if(!pictureSize.equals("default")) {

                // The big size is the fallback for any mode other than small or medium. Missing
                // keys read as 0.
                int width_pic = settings.getInt("big_w", 0);
                int height_pic = settings.getInt("big_h", 0);
                if(pictureSize.equals("small")) {
                        width_pic = settings.getInt("small_w", 0);
                        height_pic = settings.getInt("small_h", 0);
                }else if(pictureSize.equals("medium")) {
                        width_pic = settings.getInt("medium_w", 0);
                        height_pic = settings.getInt("medium_h", 0);
                }

                Log.d("DEBUG", "Set picture size. Width: "+width_pic+" Height: "+height_pic);

                camParam.setPictureSize(width_pic, height_pic);
            }
            
            boolean nightVision = settings.getBoolean("night_vision", false);
            if(nightVision) {
            	
            	List<String> FlashModes = reflectGetSupportedFlashModes(camParam);
            	if(FlashModes != null) {
                    if (FlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    	reflectSetFlashMode(camParam, Camera.Parameters.FLASH_MODE_TORCH);
                    }
            	}
            }
            
            camera.setParameters(camParam);
            camera.startPreview();
		}
	}
	
	/**
	 * Calls setFlashMode through reflection, so a platform without the method only produces a log
	 * entry. Each listed exception is logged and ignored.
	 */
	private void reflectSetFlashMode(Camera.Parameters camParam, String mode) {
		
		try {
			Method mFlashMode = camParam.getClass().getMethod("setFlashMode", String.class);
			mFlashMode.invoke(camParam, mode);
		}catch (IllegalArgumentException e) {
			Log.d("FlashMode", "IllegalArgumentException");
		}catch (IllegalAccessException e) {
			Log.d("FlashMode", "IllegalAccessException");
		}catch (InvocationTargetException e) {
			Log.d("FlashMode", "InvocationTargetException");
		}catch (NoSuchMethodException e) {
			Log.d("FlashMode", "NoSuchMethodException");
		}catch (StringIndexOutOfBoundsException e) {
			Log.d("FlashMode", "StringIndexOutOfBoundsException");
		}
		
	}
	
	/**
	 * Returns null when the method is missing or the call fails, which is why both callers check
	 * for null before using the list.
	 */
	private List<String> reflectGetSupportedFlashModes(Camera.Parameters camParam) {
		
		List<String> FlashModes = null;
		
		try {
			Method mFlashMode = camParam.getClass().getMethod("getSupportedFlashModes");
			FlashModes = (List<String>) mFlashMode.invoke(camParam);
			
		}catch (IllegalArgumentException e) {
			Log.d("DEBUG", e.getMessage());
		}catch (IllegalAccessException e) {
			Log.d("DEBUG", e.getMessage());
		}catch (InvocationTargetException e) {
			Log.d("DEBUG", e.getMessage());
		}catch (NoSuchMethodException e) {
			Log.d("DEBUG", e.getMessage());
		}
		
		return FlashModes;
	}
	
	/**
	 * Opens the camera when the preview surface appears. On failure the field stays null, and
	 * every camera use elsewhere in the class checks for that.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		
		try {
			camera = Camera.open();
			
		} catch(RuntimeException e) {
            camera = null;
            
            Toast toast = Toast.makeText(getApplicationContext(), "Fail to connect to camera service.", Toast.LENGTH_SHORT);
            toast.show();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		
        if(camera != null) {
            // The preview is stopped before release. Clearing autoFocusHandler stops any pending
            // focus result from being posted after the camera is gone.
            camera.stopPreview();
            camera.release();
            camera = null;
            autoFocusHandler = null;
        }
	}
	
}
