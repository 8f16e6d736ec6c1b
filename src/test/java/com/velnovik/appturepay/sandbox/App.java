/*
 * Test harness that owns one live MainActivity and plays the user and the system around it. A
 * constructor call builds the activity through setup and takes its Cordova web view, which exec
 * uses to hand a call straight to a named plugin with a callback that records each answer. await
 * then pumps the main looper and, through runScreens, turns every activity MainActivity asked to
 * start into a running controller and tears down the ones that finished, putting MainActivity back
 * in front. Tests read main, screens and webView directly and call exec, then await, on the test
 * thread.
 */
package com.velnovik.appturepay.sandbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app under Robolectric as its launcher starts it: MainActivity loads config.xml, and the page's
 * cordova.exec calls go through Cordova's plugin manager. Each activity that the app starts runs as
 * the system runs it, in front of MainActivity.
 */
public final class App {
    /**
     * Taken through create, start and resume when the App is constructed, so the fields below can
     * read from it at once.
     */
    public final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Oldest first; a finished screen stays listed after it is destroyed, so the last entry is
     * always the newest screen.
     */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** CordovaActivity gives its web view the id 100. */
    public final CordovaWebView webView = ((SystemWebView) main.get().findViewById(100)).getCordovaWebView();

    /** The user allows every permission that the manifest asks for. */
    public void allowAll() throws PackageManager.NameNotFoundException {
        // The list comes from the installed package info with GET_PERMISSIONS, so it follows the
        // manifest rather than a fixed set.
        shadowOf(main.get().getApplication()).grantPermissions(main.get().getPackageManager()
                .getPackageInfo(main.get().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    public void bluetoothOn() {
        // Sets the shadow adapter's enabled flag, which the plugin then sees through isEnabled.
        shadowOf(main.get().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    /** What PluginManager.exec does with a call from the page, but with a callback that keeps the answers. */
    public Call exec(String service, String action, String rawArgs) throws Exception {
        Call call = new Call(service + " " + action);
        // Goes straight to the plugin's execute with the raw JSON text; false means no such
        // action, answered with INVALID_ACTION as Cordova answers it.
        if (!webView.getPluginManager().getPlugin(service).execute(action, rawArgs, call)) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        // One round without moving the clock: done is true at once, so due posts run and new
        // screens start, then it returns.
        await(() -> true, 0);
        return call;
    }

    /**
     * Runs the main looper, and the activities that the app starts, until done or 5 s pass. The
     * looper's clock moves on by tickMillis each round.
     */
    public boolean await(BooleanSupplier done, long tickMillis) throws InterruptedException {
        // Wall-clock deadline of 5000 ms; the 2 ms sleep between rounds gives other threads time
        // to post their work.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(2)) {
            // With tickMillis 0 only tasks already due run; with 10, as Start uses, each round
            // moves the looper clock 10 ms, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMillis));
            runScreens();
            if (done.getAsBoolean()) return true;
            // Checked after done, so a condition met in the final round still returns true.
            if (System.currentTimeMillis() > end) return false;
        }
    }

    private void runScreens() {
        // Each started Intent is taken from the shadow once, so one round handles every start
        // since the last round.
        for (Intent next; (next = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            // A permission request: its dialog's answer is the user's, or the test's.
            if (next.getComponent() == null) continue;
            // MainActivity pauses before the new screen is set up and stops after it, the order
            // Android uses when one activity covers another.
            main.pause();
            try {
                screens.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup());
            } catch (ClassNotFoundException e) {
                // A component that names no class on the test classpath is a harness error, not a
                // plugin answer, so it escapes await.
                throw new IllegalStateException(e);
            }
            main.stop();
        }
        for (ActivityController<? extends Activity> screen : screens) {
            // Finishing but not yet destroyed: the screen called finish and is closed once here;
            // screens already destroyed are skipped in later rounds.
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause();
                // MainActivity resumes before the screen stops, and only if it is below RESUMED,
                // so two screens finishing in one round resume it once.
                if (!main.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) main.restart().resume();
                screen.stop().destroy();
            }
        }
    }

    /** A callback of the page: each answer as its status and message, such as OK {"cancelled":true}. */
    public final class Call extends CallbackContext {
        /**
         * One entry per result, in send order; a plugin that keeps its callback for several
         * results adds one entry for each.
         */
        public final List<String> answers = new ArrayList<>();

        Call(String name) {
            super(name, webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // The status index maps back to its enum name, and getMessage gives JSON text, so a
            // string result shows quoted, as in OK "OK".
            answers.add(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
            // Cordova still gets the result and routes it to the page under this callback's id.
            super.sendPluginResult(result);
        }

        public String last() {
            // null until the first answer, which await conditions read as not answered yet.
            return answers.isEmpty() ? null : answers.get(answers.size() - 1);
        }
    }
}
