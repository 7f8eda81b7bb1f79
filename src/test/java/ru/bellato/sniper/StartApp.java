package ru.bellato.sniper;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: runs the app in Robolectric, its host here. It launches the launcher activity, taps
 * the views named in -Dtaps in order (view id names; "back" is the back key where the screen has
 * no back button), prints the toasts and outside intents, and writes a PNG of each screen to
 * target/screens/. The README's start command runs it; surefire's plain run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.trapExit();
        try {
            host.launch();
            shot(host, 0, "launch");
            String[] taps = System.getProperty("taps", "").trim().split("\\s+");
            for (int i = 0; i < taps.length && !taps[i].isEmpty(); i++) {
                System.out.println("tap " + taps[i]);
                try {
                    host.tap(taps[i]);
                } catch (Host.ProcessEnded ended) {
                    System.out.println("the app ended: " + ended.getMessage());
                    return;
                } finally {
                    for (String event : host.events)
                        System.out.println("  " + event);
                    host.events.clear();
                }
                if (host.top() == null) {
                    System.out.println("the app closed");
                    return;
                }
                shot(host, i + 1, taps[i]);
            }
        } finally {
            host.close();
        }
    }

    private static void shot(Host host, int step, String tap) throws Exception {
        Activity top = host.top();
        File file = host.screenshot(new File("target/screens", String.format("%02d-%s-%s.png", step, tap, top.getLocalClassName())));
        System.out.println("  screen " + top.getLocalClassName() + ": " + file);
    }
}
