/*
 * Drives the game screen under Robolectric: each test stores settings in the default shared
 * preferences, opens the game as the window system would, taps its buttons, then checks the
 * images, sounds, vibration, camera and saved JPEG. A test opens the game either through Host,
 * which starts at the launcher and follows each tap, or through openGame, which builds the game
 * directly and holds back its sound waits in a list. Shared preferences and the files under
 * /sdcard last for the whole test, so a case that needs a fresh start clears the preferences
 * first. The first shot is deleted after each test.
 */
package ru.bellato.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * The file the first saved shot is written to while the file counter still starts from zero.
     */
    private static final File FIRST_SHOT = new File("/sdcard/SniperShot/shot0001.jpg");

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Building a Host makes sound waits run at once and registers the media content provider, so
     * tests that go through Host never see the buttons disabled.
     */
    private final Host host = new Host();
    /** Sound waits held back, so a test sees the disabled buttons and sleeps through none. */
    private final List<Runnable> sounds = new ArrayList<>();

    @After
    public void removeShot() {
        FIRST_SHOT.delete();
    }

    @Test
    public void gameShowsTheWeaponFiresReloadsAndSavesShots() throws Exception {
        // A save mode is stored so the shot below is written to a file.
        prefs.edit().putString("save", "headshot").commit();
        host.launch();
        host.tap("startButton");
        MainView game = (MainView) host.top();
        assertShows("svd", game.findViewById(R.id.weapon));
        assertShows("type1_0", game.findViewById(R.id.bullets));
        assertShows("reload_now", game.findViewById(R.id.reload));
        assertTrue(shadowOf(game.camera).isPreviewing());

        // With no rounds stored, firing only plays the empty sound and leaves the count at zero.
        host.tap("fire");
        assertTrue(shadowOf(game.sound).wasResourcePlayed(R.raw.slot1_empty));
        assertEquals(0, game.bullets);

        host.tap("reload");
        assertShows("type1_10", game.findViewById(R.id.bullets));
        assertShows("reload_default", game.findViewById(R.id.reload));

        // After the reload to ten rounds, one shot leaves nine, buzzes for 150 ms, writes
        // shot0001.jpg, moves the counter to 1 and logs both a toast and a VIEW intent for the
        // scanned image.
        host.tap("fire");
        assertTrue(shadowOf(game.sound).wasResourcePlayed(R.raw.slot1_fire));
        assertEquals(150, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertShows("type1_9", game.findViewById(R.id.bullets));
        assertTrue(FIRST_SHOT.isFile());
        assertEquals(1, prefs.getInt("fileNumber", 0));
        assertTrue(host.events.contains("toast Saved to /sdcard/SniperShot/shot0001.jpg"));
        assertTrue(host.events.contains("opens android.intent.action.VIEW content://media/external/images/media/1"));

        // Going back to the menu and starting again still shows nine rounds, so the count outlives
        // the game screen.
        host.tap("back");
        host.tap("startButton");
        assertShows("type1_9", host.top().findViewById(R.id.bullets));
    }

    @Test
    public void buttonsWaitForTheSoundOfTheShot() {
        // openGame holds back the sound wait, so right after the click both buttons can be seen
        // disabled.
        prefs.edit().putInt("bullets", 10).commit();
        MainView game = openGame();
        game.findViewById(R.id.fire).performClick();
        assertFalse(game.findViewById(R.id.fire).isEnabled());
        assertFalse(game.findViewById(R.id.reload).isEnabled());

        long start = System.nanoTime();
        // Running the held wait by hand must take at least 1.149 seconds, which shows it really
        // sleeps; idling afterwards then lets the buttons come back on.
        sounds.get(0).run();
        Host.idle();
        assertTrue(System.nanoTime() - start >= 1149_000_000L);
        assertTrue(game.findViewById(R.id.fire).isEnabled());
        assertTrue(game.findViewById(R.id.reload).isEnabled());
    }

    @Test
    public void magazineSizeAndCountImagesFollowTheSlot() {
        // Expected magazine size for slots 1 to 14, looked up with slot - 1.
        int[] sizes = {10, 10, 10, 5, 10, 5, 30, 1, 30, 7, 30, 17, 30, 15};
        ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class).setup();
        for (int slot = 1; slot <= 14; slot++) {
            prefs.edit().putInt("slot", slot).commit();
            int size = ReflectionHelpers.callInstanceMethod(controller.get(), "getTotalBullets");
            assertEquals("slot " + slot, sizes[slot - 1], size);
            // Thirty-round magazines are checked at 0, 3, 6 up to 30 rounds; every other size is
            // checked at each count from 0 up to its size.
            int round = size == 30 ? 3 : 1;
            for (int bullets = 0; bullets <= size; bullets += round) {
                // The count is written while the game is paused, and the test relies on resume
                // reading it back and choosing a count image for it.
                controller.pause();
                prefs.edit().putInt("bullets", bullets).commit();
                controller.resume();
                assertNotNull("slot " + slot + ", " + bullets + " rounds", controller.get().findViewById(R.id.bullets).getBackground());
            }
        }
    }

    @Test
    public void roundsAndVibrationFollowTheSlot() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // With vibration off, one shot from ten rounds leaves nine and the vibrator reports 0 ms.
        prefs.edit().putBoolean("vibrationOn", false).putInt("bullets", 10).commit();
        assertEquals(9, fire(openGame()).bullets);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // Each row holds slot, rounds before the shot, rounds after it and the buzz in ms; for
        // example slot 7 goes from 30 to 27 and buzzes 300 ms.
        int[][] slots = {{1, 10, 9, 150}, {7, 30, 27, 300}, {8, 1, 0, 2000}};
        for (int[] slot : slots) {
            prefs.edit().putBoolean("vibrationOn", true).putInt("slot", slot[0]).putInt("bullets", slot[1]).commit();
            assertEquals(slot[2], fire(openGame()).bullets);
            assertEquals(slot[3], shadowOf(vibrator).getMilliseconds());
        }
    }

    @Test
    public void savedShotCarriesTheModesWatermark() throws IOException {
        int frame = Color.rgb(90, 110, 90);
        // save mode, slot, backlight, colour at the centre, colour at a corner
        Object[][] cases = {
                {"headshot", 1, false, Color.rgb(213, 0, 0), frame},
                {"bazooka", 1, false, Color.rgb(214, 109, 22), frame},
                {"reticle", 1, false, Color.BLACK, frame},
                {"reticle", 1, true, Color.rgb(255, 23, 68), frame},
                {"reticle", 7, true, Color.BLACK, frame},
        };
        for (Object[] c : cases) {
            // Clearing first resets the file counter, so every case writes shot0001.jpg again,
            // which shoot expects.
            prefs.edit().clear().putString("save", (String) c[0]).putInt("slot", (Integer) c[1])
                    .putBoolean("backlight", (Boolean) c[2]).putInt("bullets", 30).commit();
            Bitmap shot = shoot();
            assertColor(c[0] + " centre", (Integer) c[3], shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
            // The pixel 4 px in from the top-left corner must keep the frame colour in every mode.
            assertColor(c[0] + " corner", (Integer) c[4], shot.getPixel(4, 4));
        }
    }

    @Test
    public void eggsReplaceTheWatermarkWhenAllTheirConditionsMeet() throws IOException {
        // slot, rounds before the shot, vibration, backlight, save mode, egg colour, where it lies
        Object[][] eggs = {
                {5, 1, false, true, "bullet3", Color.rgb(106, 27, 154), "right"},
                {7, 30, true, true, "auto", Color.rgb(0, 131, 143), "right"},
                {10, 1, true, false, "off", Color.rgb(173, 20, 87), "centre"},
        };
        for (Object[] egg : eggs) {
            prefs.edit().clear().putInt("slot", (Integer) egg[0]).putInt("bullets", (Integer) egg[1])
                    .putBoolean("vibrationOn", (Boolean) egg[2]).putBoolean("backlight", (Boolean) egg[3])
                    .putString("save", (String) egg[4]).commit();
            Bitmap shot = shoot();
            // An egg on the right is sampled 4 px in from the right edge and one in the centre at
            // the middle column, both 4 px above the bottom.
            int x = egg[6].equals("right") ? shot.getWidth() - 4 : shot.getWidth() / 2;
            assertColor(egg[4] + " egg", (Integer) egg[5], shot.getPixel(x, shot.getHeight() - 4));
        }

        // Slot 10 with two rounds and no save mode leaves fileName null, so no file is written.
        prefs.edit().clear().putInt("slot", 10).putInt("bullets", 2).commit();
        assertNull(fire(openGame()).fileName);
    }

    @Test
    public void cameraTakesThePictureSizeAndTheTorchWhereOffered() {
        // The flash modes are set through a camera opened and released first; the game's own
        // camera is expected to report them.
        Camera held = Camera.open();
        shadowOf(held.getParameters()).setSupportedFlashModes("off", "torch");
        held.release();
        prefs.edit().putString("pictureSizeMod", "small").putInt("small_w", 640).putInt("small_h", 480)
                .putBoolean("night_vision", true).commit();
        MainView game = openGame();
        Camera.Parameters params = game.camera.getParameters();
        assertEquals(640, params.getPictureSize().width);
        assertEquals(480, params.getPictureSize().height);
        // Torch is chosen because it is offered and night vision is on.
        assertEquals("torch", params.getFlashMode());
        game.onWindowFocusChanged(true);
        assertTrue(game.nvAnimation.isRunning());
        // Drops the first game's preview surface before a second game opens.
        Host.surfaces(game, false);

        shadowOf(params).setSupportedFlashModes("auto", "on", "off");
        params.setFlashMode("off");
        // Once torch is not offered, the second game's flash mode stays off.
        assertEquals("off", openGame().camera.getParameters().getFlashMode());
    }

    @Test
    public void cameraInUseGivesAToast() {
        // The camera is opened and never released, so the game cannot get it, keeps camera null
        // and shows the error toast.
        Camera.open();
        MainView game = openGame();
        assertNull(game.camera);
        assertEquals("Fail to connect to camera service.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSaveKeepsTheCounterAndRestartsThePreview() {
        // With the counter at 9000 the next shot would be shot9001.jpg; making that path a
        // directory makes the write fail.
        File taken = new File("/sdcard/SniperShot/shot9001.jpg");
        taken.mkdirs();
        try {
            prefs.edit().putInt("fileNumber", 9000).putString("save", "blood").putInt("bullets", 10).commit();
            MainView game = openGame();
            game.findViewById(R.id.fire).performClick();
            assertEquals("Error saving picture.", ShadowToast.getTextOfLatestToast());
            assertEquals(9000, prefs.getInt("fileNumber", 0));
            assertTrue(shadowOf(game.camera).isPreviewing());
            assertFalse(game.saving.isShowing());
        } finally {
            // The directory is removed even when an assertion fails, since /sdcard outlives the
            // test.
            taken.delete();
        }
    }

    @Test
    public void autoFocusResultReachesTheCallersHandler() {
        List<Message> received = new ArrayList<>();
        // The message is copied because the looper recycles the original once it has been handled.
        Handler handler = new Handler(Looper.getMainLooper(), message -> received.add(Message.obtain(message)));
        openGame().requestAutoFocus(handler, 42);
        // The focus result must not arrive after 1499 ms but must arrive at exactly 1500 ms,
        // carrying the caller's code 42 and TRUE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(42, received.get(0).what);
        assertEquals(Boolean.TRUE, received.get(0).obj);
    }

    /** The game as the window system shows it: created, resumed, its preview surface made. */
    private MainView openGame() {
        // Replaces the executor Host set to run at once, so each sound wait is stored in sounds
        // and never runs unless a test calls it.
        ShadowPausedAsyncTask.overrideExecutor(sounds::add);
        MainView game = Robolectric.buildActivity(MainView.class).setup().get();
        // Creating the preview surface starts the camera preview.
        Host.surfaces(game, true);
        return game;
    }

    /**
     * Fires once, then drops the preview surface as the window would when it hides.
     */
    private static MainView fire(MainView game) {
        game.findViewById(R.id.fire).performClick();
        Host.surfaces(game, false);
        return game;
    }

    /**
     * Fires from a freshly opened game, checks the shot went to the first file name and decodes
     * that JPEG for pixel checks.
     */
    private Bitmap shoot() throws IOException {
        MainView game = fire(openGame());
        assertEquals(FIRST_SHOT.getPath(), game.fileName);
        byte[] jpeg = Files.readAllBytes(FIRST_SHOT.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static void assertShows(String drawable, View view) {
        assertTrue(drawable, Host.shows(view, drawable));
    }

    /**
     * JPEG changes colours a little, so the red, green and blue differences are summed and must
     * stay under 90; for example (213,0,0) against (200,10,5) gives 13 + 10 + 5 = 28 and passes.
     */
    private static void assertColor(String what, int expected, int actual) {
        int off = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(what + ": " + Integer.toHexString(actual), off < 90);
    }
}
