package com.gardavex.bluescan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helpers: a new ScanManager for each test's application, and waiting on background work. */
class TestData {

    private static PausedExecutorService sAsyncTasks;

    /** ScanManager is a process-wide singleton; each test has a new application and database. */
    static ScanManager newScanManager() throws Exception {
        // Reflection on this private field name means that renaming it breaks every test using
        // this helper. Clearing it makes get() below build a new instance on this test's
        // application, instead of keeping an earlier test's context and database.
        Field instance = ScanManager.class.getDeclaredField("sScanManager");
        instance.setAccessible(true);
        instance.set(null, null);
        // A paused executor holds AsyncTasks until runAsyncTasks(), so the test decides when
        // background work runs. A new one each time keeps an earlier test's queued tasks from
        // running here.
        sAsyncTasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(sAsyncTasks);
        return ScanManager.get(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until done is true, for at most five seconds. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // done is checked before any idling, so a condition that is already true returns at once.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep lets other threads progress, and idling then runs what they posted to the
            // main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Creates the options menu as the window does, selects the item with this id, and returns the
     * activity intent that it started (null for none). Fails when the item isn't handled.
     */
    static Intent selectOption(Activity activity, int itemId) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId)));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the framework AsyncTasks queued so far, then what they posted to the main thread. */
    static void runAsyncTasks() {
        // sAsyncTasks is set only by newScanManager(), so calling this before it throws
        // NullPointerException.
        sAsyncTasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a setting into the app's preferences file. */
    static void setting(String key, Object value) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor =
            context.getSharedPreferences(context.getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Anything that is not a Boolean is cast to String, so another type throws
            // ClassCastException. A null goes through putString, which removes the key.
            editor.putString(key, (String) value);
        }
        // commit() writes synchronously, so the code under test reads the new value.
        editor.commit();
    }
}
