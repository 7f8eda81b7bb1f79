/*
 * Checks the armory, options, about and ad screens under Robolectric. The armory pages store the
 * chosen slot for the game, and the options screen cycles each setting and rewrites its label. It
 * probes the camera's picture sizes once and stores three of them. Ads are counted through the log
 * lines tagged AdView and InterstitialAd. Preferences persist within a test, and the probed size
 * list is static, so it is cleared before each test and before each probe case.
 */
package ru.bellato.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final Host host = new Host();

    @Before
    public void forgetProbedSizes() {
        // The list lives as long as the process, and here one process runs every test.
        OptionsView.sizesList.clear();
    }

    @Test
    public void armoryPagesSaveTheChosenWeaponForTheGame() throws Exception {
        // Choosing a weapon must reset the stored rounds to 0 and return to the menu.
        prefs.edit().putInt("bullets", 7).commit();
        host.launch();
        host.tap("armoryButton");
        host.tap("slot3");
        assertEquals("MenuView", host.top().getLocalClassName());
        assertEquals(3, prefs.getInt("slot", 0));
        assertEquals(0, prefs.getInt("bullets", -1));

        host.tap("armoryButton");
        host.tap("next");
        assertEquals("ArmoryView_page2", host.top().getLocalClassName());
        // Moving to the second armory page shows one interstitial.
        assertEquals(1, interstitialsShown());
        host.tap("back");
        assertEquals("ArmoryView", host.top().getLocalClassName());
        host.tap("next");
        host.tap("slot7");
        assertEquals(7, prefs.getInt("slot", 0));

        host.tap("armoryButton");
        host.tap("next");
        host.tap("next");
        assertEquals("ArmoryView_page3", host.top().getLocalClassName());
        host.tap("back");
        assertEquals("ArmoryView_page2", host.top().getLocalClassName());
        host.tap("next");
        host.tap("slot14");
        assertEquals(14, prefs.getInt("slot", 0));

        host.tap("startButton");
        // Slot 14, chosen on the third page, shows its icon in the game.
        assertTrue(Host.shows(host.top().findViewById(R.id.weapon), "glock_icon"));
    }

    @Test
    public void optionsChangeEachSettingAndItsLabel() throws Exception {
        prefs.edit().putInt("slot", 7).commit();
        host.launch();
        host.tap("settingsButton");
        Activity options = host.top();
        // The weapon image on the options screen follows the stored slot 7.
        assertTrue(Host.shows(options.findViewById(R.id.opt_gun), "opt_slot7"));
        assertEquals(1, interstitialsShown());
        assertEquals(Arrays.asList("Vibration: on", "Reticle backlight: off", "Picture size: default", "Save shots: off",
                "Night vision: off"), labels(options));

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The first tap turns vibration off without a buzz; the second turns it on and buzzes for
        // 200 ms.
        host.tap("buttonVibrate");
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        host.tap("buttonVibrate");
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        host.tap("buttonBacklight");
        host.tap("buttonSave");
        host.tap("buttonPNV");
        assertEquals(Arrays.asList("Vibration: on", "Reticle backlight: on", "Picture size: default", "Save shots: bazooka",
                "Night vision: on"), labels(options));
        assertTrue(prefs.getBoolean("vibrationOn", false) && prefs.getBoolean("backlight", false)
                && prefs.getBoolean("night_vision", false));

        // From default, each tap moves the size to small, medium, big, then back to default,
        // storing the same word as pictureSizeMod.
        for (String size : new String[] {"small", "medium", "big", "default"}) {
            host.tap("buttonPictureSize");
            assertEquals("Picture size: " + size, labels(options).get(2));
            assertEquals(size, prefs.getString("pictureSizeMod", null));
        }
    }

    @Test
    public void saveModeCyclesThroughEveryModeWithItsLabel() {
        // From no stored mode each tap moves one step; pairs hold the stored value and the label
        // text, ending at off.
        String[][] cycle = {{"bazooka", "bazooka"}, {"auto", "auto"}, {"headshot", "headshot"}, {"blood", "blood"},
                {"reticle", "reticle"}, {"bullet1", "bullet hole 1"}, {"bullet2", "bullet hole 2"},
                {"bullet3", "bullet hole 3"}, {"off", "off"}};
        Activity options = Robolectric.buildActivity(OptionsView.class).setup().get();
        for (String[] mode : cycle) {
            options.findViewById(R.id.buttonSave).performClick();
            assertEquals(mode[0], prefs.getString("save", null));
            assertEquals("Save shots: " + mode[1], labels(options).get(3));
        }

        // Zombie and bat are not in the tap cycle yet keep their own labels; an unknown value such
        // as laser reads as off.
        String[][] stored = {{"zombie", "zombie"}, {"bat", "bat"}, {"laser", "off"}};
        for (String[] mode : stored) {
            prefs.edit().putString("save", mode[0]).commit();
            options = Robolectric.buildActivity(OptionsView.class).setup().get();
            assertEquals("Save shots: " + mode[1], labels(options).get(3));
        }
        // After laser, a tap gives bazooka, just as it does after off.
        options.findViewById(R.id.buttonSave).performClick();
        assertEquals("bazooka", prefs.getString("save", null));
    }

    @Test
    public void sizeProbeSpreadsThreeSizesAndRunsOnce() {
        // sizes the camera offers, the widths stored as big, medium and small, whether all three are offered
        String[][] cases = {
                {"13x13,12x12,11x11,10x10,9x9,8x8,7x7,6x6,5x5,4x4,3x3,2x2,1x1", "13", "7", "1", "true"},
                {"5x5,4x4,3x3,2x2,1x1", "5", "3", "1", "true"},
                {"3x3,0x2,1x1", "3", null, "1", "false"},
                {"2x2,1x1", null, null, null, "false"},
        };
        String[] picks = {"big", "medium", "small"};
        for (String[] c : cases) {
            prefs.edit().clear().commit();
            OptionsView.sizesList.clear();
            offerPictureSizes(c[0]);
            Robolectric.buildActivity(OptionsView.class).setup();
            for (int i = 0; i < 3; i++) {
                String key = picks[i] + "_w";
                assertEquals(c[0] + " " + key, c[i + 1], prefs.contains(key) ? String.valueOf(prefs.getInt(key, 0)) : null);
            }
            assertEquals(c[0], Boolean.valueOf(c[4]), prefs.getBoolean("pic_size_supported", false));
        }

        // The preferences are left as the last case left them and only the static list is emptied,
        // so this visit stores no big width and the size button stays at default.
        offerPictureSizes("9x9,8x8,7x7");
        OptionsView.sizesList.clear();
        ActivityController<OptionsView> again = Robolectric.buildActivity(OptionsView.class).setup();
        assertFalse(prefs.contains("big_w"));
        again.get().findViewById(R.id.buttonPictureSize).performClick();
        assertEquals("default", prefs.getString("pictureSizeMod", null));

        // Another app holds the camera at the first visit, so a later visit probes.
        prefs.edit().clear().commit();
        // Opening the camera here without releasing it keeps the options screen from using it
        // during this visit.
        Camera other = Camera.open();
        Robolectric.buildActivity(OptionsView.class).setup();
        other.release();
        Robolectric.buildActivity(OptionsView.class).setup();
        assertTrue(prefs.getBoolean("pic_size_supported", false));
    }

    @Test
    public void bannerFollowsItsActivity() {
        ActivityController<AboutView> about = Robolectric.buildActivity(AboutView.class).setup();
        assertTrue(((LinearLayout) about.get().findViewById(R.id.adContainer1)).getChildAt(0) instanceof AdView);
        about.pause().stop().destroy();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView"))
            calls.add(item.msg);
        // The banner logs its load, then resume, pause and destroy as the activity goes through
        // those steps.
        assertEquals(Arrays.asList("loaded YOUR_BANNER_AD_UNIT_ID", "resume", "pause", "destroy"), calls);
    }

    @Test
    public void interstitialShowsOnlyOnceLoaded() {
        // showInt shows nothing before LoadInt, and one interstitial after it; showIntImmediately
        // shows another.
        BannerManager ads = new BannerManager(Robolectric.buildActivity(AboutView.class).setup().get());
        ads.showInt();
        assertEquals(0, interstitialsShown());
        ads.LoadInt();
        assertEquals(0, interstitialsShown());
        ads.showInt();
        assertEquals(1, interstitialsShown());
        ads.showIntImmediately();
        assertEquals(2, interstitialsShown());
    }

    private static void offerPictureSizes(String sizes) {
        Camera camera = Camera.open();
        // Robolectric's camera parameters share this value, so a camera opened later reports these
        // sizes.
        camera.getParameters().set("picture-size-values", sizes);
        camera.release();
    }

    private static int interstitialsShown() {
        // Each interstitial shown writes one log line under this tag.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    /**
     * Labels come back in the order vibration, backlight, picture size, save, night vision, so
     * index 2 is size and 3 is save.
     */
    private static List<String> labels(Activity options) {
        List<String> labels = new ArrayList<>();
        for (int id : new int[] {R.id.vibration, R.id.backlight, R.id.pictureSize, R.id.save, R.id.pnv})
            labels.add(((TextView) options.findViewById(id)).getText().toString());
        return labels;
    }
}
