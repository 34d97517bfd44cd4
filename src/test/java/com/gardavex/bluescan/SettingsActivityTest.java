/*
 * Checks that the share-data checkbox of SettingsActivity shows the "share_data" preference and
 * that each click flips it and stores the new value, so a newly built SettingsActivity shows what
 * was stored.
 */
package com.gardavex.bluescan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void checkboxShowsShareDataAndEachClickStoresIt() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox checkBox = (CheckBox) activity.findViewById(R.id.checkBox_shareData);
        // Never written: sharing counts as on.
        assertTrue(checkBox.isChecked());

        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE);
        checkBox.performClick();
        // The default here is true, so reading false proves the click wrote false rather than
        // leaving the key unset.
        assertFalse(prefs.getBoolean("share_data", true));
        CheckBox reopened = (CheckBox) Robolectric.buildActivity(SettingsActivity.class).setup().get()
            .findViewById(R.id.checkBox_shareData);
        assertFalse(reopened.isChecked());

        reopened.performClick();
        // The default here is false, so reading true proves the second click wrote true.
        assertTrue(prefs.getBoolean("share_data", false));
    }
}
