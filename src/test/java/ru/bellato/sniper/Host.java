package ru.bellato.sniper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import host.MediaScannerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Plays the phone's part around the app, for the start runner and the tests: it launches the
 * launcher activity, taps views, follows the activities that a tap starts or finishes (with their
 * lifecycle, window focus, preview surfaces and results), lets the sound waits run out, answers as
 * the media scanner, and notes the toasts and outside intents.
 */
class Host {

    /** What System.exit becomes while a host runs: the app asked to end its process. */
    static class ProcessEnded extends SecurityException {
        ProcessEnded(int status) {
            super("process ended with status " + status);
        }
    }

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private final String packageName = RuntimeEnvironment.getApplication().getPackageName();
    private int toastsSeen;
    /** Toasts shown and outside intents started, in order. */
    final List<String> events = new ArrayList<>();

    Host() {
        // The user waits for each sound to end, as the buttons are disabled meanwhile.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaScannerStandIn.class, "media");
    }

    /** Turns System.exit into ProcessEnded until close. */
    void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ProcessEnded(status);
            }
        });
    }

    /** Lets System.exit end the process again. */
    void close() {
        System.setSecurityManager(null);
    }

    Activity launch() throws ClassNotFoundException {
        push(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName), -1);
        settle();
        return top();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Taps the view with this id name; "back" where the screen has no such view presses the back key. */
    void tap(String name) throws ClassNotFoundException {
        Activity activity = top();
        View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", packageName));
        if (view != null)
            shadowOf(view).checkedPerformClick();
        else if (name.equals("back"))
            activity.onBackPressed();
        else
            throw new IllegalArgumentException("no view " + name + " on " + activity.getLocalClassName());
        settle();
    }

    /** Runs what is due, then opens the started activities and closes the finished one. */
    private void settle() throws ClassNotFoundException {
        idle();
        List<IntentForResult> opened = new ArrayList<>();
        IntentForResult started;
        while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && packageName.equals(started.intent.getComponent().getPackageName()))
                opened.add(started);
            else
                events.add("opens " + started.intent.getAction() + " " + started.intent.getData());
        }
        if (top().isFinishing())
            finishTop(opened.isEmpty());
        for (IntentForResult open : opened)
            push(open.intent, open.requestCode);
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++)
            events.add("toast " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
    }

    static void idle() {
        for (int round = 0; round < 2; round++)
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper.getThread().isAlive())
                    shadowOf(looper).idle();
    }

    private void push(Intent intent, int requestCode) throws ClassNotFoundException {
        Entry below = stack.peek();
        if (below != null)
            below.controller.pause();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.push(new Entry(controller, requestCode));
        show(controller);
        if (below != null) {
            surfaces(below.controller.get(), false);
            below.controller.stop();
        }
        idle();
    }

    private void finishTop(boolean resumeBelow) {
        Entry top = stack.pop();
        top.controller.pause();
        surfaces(top.controller.get(), false);
        top.controller.stop().destroy();
        Entry below = stack.peek();
        if (below == null || !resumeBelow)
            return;
        below.controller.restart();
        if (top.requestCode >= 0) {
            Activity finished = top.controller.get();
            shadowOf(below.controller.get()).callOnActivityResult(top.requestCode,
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        below.controller.resume();
        show(below.controller);
    }

    private void show(ActivityController<? extends Activity> controller) {
        surfaces(controller.get(), true);
        controller.windowFocusChanged(true);
    }

    /** The window system makes each preview surface when the window shows and drops it when it hides. */
    static void surfaces(Activity activity, boolean shown) {
        View root = activity.getWindow().getDecorView();
        for (SurfaceView view : surfaceViews(root, new ArrayList<>())) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (shown) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBX_8888, root.getWidth(), root.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
    }

    private static List<SurfaceView> surfaceViews(View view, List<SurfaceView> found) {
        if (view instanceof SurfaceView)
            found.add((SurfaceView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                surfaceViews(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Whether the view's background shows the named drawable. */
    static boolean shows(View view, String drawable) {
        Context context = view.getContext();
        int id = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
        Bitmap expected = ((BitmapDrawable) context.getResources().getDrawable(id, null)).getBitmap();
        return ((BitmapDrawable) view.getBackground()).getBitmap().sameAs(expected);
    }

    /** Draws the top screen into a PNG file. */
    File screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
