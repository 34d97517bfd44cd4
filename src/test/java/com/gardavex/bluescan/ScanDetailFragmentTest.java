/*
 * Opens the detail activity for one device through the ID_TO_DETAIL extra. It checks the title,
 * the MAC-and-vendor line, the per-scan lines newest first, and the activity each options item
 * starts.
 */
package com.gardavex.bluescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanDetailFragmentTest {

    @Test
    public void detailShowsTitleMacVendorAndEachScanNewestFirst() throws Exception {
        ScanManager scanManager = TestData.newScanManager();
        // A second device is stored first, so the screen must pick its rows by id rather than show
        // everything.
        scanManager.insertDevice(1, "00:00:00:00:00:09", "Unknown", "Other", 500L);
        long id = scanManager.insertDevice(1, "60:8B:0E:00:00:01", "Apple, Inc.", "Phone", 1000L);
        scanManager.insertScanDetail((int) id, 5000L, 1.5, 2.5, 3.5, "gps", (short) -70, 1);
        // The later scan (9000) is inserted last but must be listed first. Scan mode 2 shows as
        // Low Energy Scan and mode 1 as Classic Scan.
        scanManager.insertScanDetail((int) id, 9000L, 4.5, 5.5, 6.5, "network", (short) -40, 2);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanDetailActivity.class)
            .putExtra("ID_TO_DETAIL", id);
        ScanDetailActivity activity =
            Robolectric.buildActivity(ScanDetailActivity.class, intent).create().start().resume().visible().get();

        assertEquals("Phone", ((TextView) activity.findViewById(R.id.scan_detail_nameTextView)).getText().toString());
        // MAC and vendor share one view, joined by two tabs.
        assertEquals("60:8B:0E:00:00:01\t\tApple, Inc.",
            ((TextView) activity.findViewById(R.id.scan_detail_macAddrTextView)).getText().toString());
        String[] lines = ((TextView) activity.findViewById(R.id.textView_scanlist)).getText().toString().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].startsWith("Mode: Low Energy Scan\t"));
        assertTrue(lines[0], lines[0].endsWith("Lat/Long: 4.5/5.5\tRSSI: -40"));
        assertTrue(lines[1], lines[1].startsWith("Mode: Classic Scan\t"));
        assertTrue(lines[1], lines[1].endsWith("Lat/Long: 1.5/2.5\tRSSI: -70"));

        // From the detail screen, the scan item returns to the main activity with
        // FLAG_ACTIVITY_CLEAR_TOP, so the activities above it are dropped.
        Intent main = TestData.selectOption(activity, R.id.action_scanmain);
        assertEquals(ScanMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(ScanListActivity.class.getName(),
            TestData.selectOption(activity, R.id.action_scanlist).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(),
            TestData.selectOption(activity, R.id.action_settings).getComponent().getClassName());
    }
}
