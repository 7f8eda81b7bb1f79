/*
 * Checks the main menu through Host: the title animation and banner, each screen its buttons open
 * and the back key returning to the menu, the market link and its failure toast, and the exit
 * button. Each test launches from the launcher intent, and Host logs toasts and outside intents in
 * events.
 */
package ru.bellato.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final Host host = new Host();

    @Test
    public void menuAnimatesItsTitleAndOpensEachScreen() throws Exception {
        MenuView menu = (MenuView) host.launch();
        ImageView title = menu.findViewById(R.id.title);
        assertTrue(((AnimationDrawable) title.getBackground()).isRunning());
        assertTrue(((LinearLayout) menu.findViewById(R.id.adContainer1)).getChildAt(0) instanceof AdView);

        // Pairs of the view tapped and the activity it must open; the title image opens the about
        // screen.
        String[][] screens = {{"armoryButton", "ArmoryView"}, {"storyButton", "StoryView"},
                {"settingsButton", "OptionsView"}, {"title", "AboutView"}, {"startButton", "MainView"}};
        for (String[] screen : screens) {
            host.tap(screen[0]);
            assertEquals(screen[1], host.top().getLocalClassName());
            // The game and options screens are not checked for a banner; every other screen must
            // hold an AdView.
            if (!screen[1].equals("MainView") && !screen[1].equals("OptionsView"))
                assertTrue(((LinearLayout) host.top().findViewById(R.id.adContainer1)).getChildAt(0) instanceof AdView);
            host.tap("back");
            assertEquals(menu, host.top());
        }
        // The whole round trip logs exactly one event, the loading toast, and starts no outside
        // intent.
        assertEquals(Arrays.asList("toast Loading…"), host.events);
        // After returning from the game, the start button reads Continue.
        assertEquals("Continue", ((Button) menu.findViewById(R.id.startButton)).getText().toString());
    }

    @Test
    public void moreOpensTheMarketOrSaysThatNoneIsThere() throws Exception {
        host.launch();
        host.tap("more");
        assertEquals("opens android.intent.action.VIEW market://search?q=pub:Sample Studio", host.events.get(0));

        // From here Robolectric refuses intents that no activity can take, so the second tap fails
        // to open the market and shows the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.tap("more");
        assertEquals("toast Play Store required", host.events.get(1));
    }

    @Test
    public void exitClearsBulletsAndEndsTheProcess() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("bullets", 7).commit();
        host.launch();
        // Exit is trapped only after launch, and close in finally restores it even if an assertion
        // fails.
        host.trapExit();
        try {
            host.tap("exitButton");
            // Reached only if the tap returns without the app ending its process.
            fail("the process did not end");
        } catch (Host.ProcessEnded ended) {
            // The rounds stored before launch are reset to 0 before the process ends.
            assertEquals(0, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("bullets", -1));
        } finally {
            host.close();
        }
    }
}
