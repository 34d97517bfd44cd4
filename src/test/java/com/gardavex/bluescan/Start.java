package com.gardavex.bluescan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's launcher activity on Robolectric, the phone's stand-in, and prints the texts
 * that its screen shows. Run by the README's start command; the default test run leaves it out.
 * With -Dapi.url=URL the upload goes to that URL (the "api_url" setting).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String url = System.getProperty("api.url");
        if (url != null) {
            // This is written before the activity is built, so the activity starts with this URL.
            RuntimeEnvironment.getApplication()
                .getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
                .edit().putString("api_url", url).commit();
            System.out.println("Upload URL: " + url);
        }
        // visible() attaches the window, without which isShown() below would be false for every
        // view.
        ScanMainActivity activity =
            Robolectric.buildActivity(ScanMainActivity.class).create().start().resume().visible().get();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ", action bar: "
            + activity.getActionBar().isShowing() + ", title: " + activity.getTitle());
        // The walk starts at the decor view, so text outside the layout, such as the action bar
        // title, is printed too.
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or empty text view prints nothing. Any other view that is not a group is
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
