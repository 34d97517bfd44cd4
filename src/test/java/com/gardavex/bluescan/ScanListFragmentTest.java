/*
 * Drives the list activity over three stored devices: one scanned twice, one scanned once and one
 * never scanned. The tests cover row order and contents, row colours, the tap that opens a
 * device's detail, and the JSON shared by the send button. They also cover the clear button, which
 * empties the database and broadcasts delete-db, and the options menu. Each test starts through
 * startList, which waits until the background load has given the list its adapter.
 */
package com.gardavex.bluescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanListFragmentTest {
    /**
     * Kept as int ids because insertScanDetail takes an int device id.
     */
    private ScanManager mScanManager;
    private int mOldId;
    private int mNewId;
    private int mUnseenId;

    @Before
    public void setUp() throws Exception {
        mScanManager = TestData.newScanManager();
        // This device has two scans, and its row must show the newer one (time 9000, RSSI -40).
        mOldId = (int) mScanManager.insertDevice(1, "60:8B:0E:00:00:01", "Apple, Inc.", "Old phone", 1000L);
        mScanManager.insertScanDetail(mOldId, 5000L, 1.5, 2.5, 3.5, "gps", (short) -70, 1);
        mScanManager.insertScanDetail(mOldId, 9000L, 1.5, 2.5, 3.5, "gps", (short) -40, 1);
        mNewId = (int) mScanManager.insertDevice(2, "7C:89:56:00:00:02", "Samsung Electronics Co.,Ltd", "Watch", 2000L);
        mScanManager.insertScanDetail(mNewId, 8000L, 0, 0, 0, "none", (short) -55, 1);
        // Never scanned and newest by date (3000, then 2000, then 1000), so this device leads the
        // list.
        mUnseenId = (int) mScanManager.insertDevice(3, "00:11:22:00:00:03", "Unknown", "Quiet", 3000L);
    }

    private ScanListActivity startList() throws Exception {
        final ScanListActivity activity =
            Robolectric.buildActivity(ScanListActivity.class).create().start().resume().visible().get();
        // The list loads in the background, so its adapter stays null until the cursor arrives.
        TestData.idleUntil(() -> fragment(activity).getListAdapter() != null);
        return activity;
    }

    private static ListFragment fragment(ScanListActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachDeviceNewestFirstAndTapOpensItsDetail() throws Exception {
        ScanListActivity activity = startList();
        ListView listView = fragment(activity).getListView();
        ListAdapter adapter = listView.getAdapter();
        assertEquals(3, adapter.getCount());

        View quiet = adapter.getView(0, null, listView);
        assertEquals("Quiet", text(quiet, R.id.desc));
        assertEquals("Dual", text(quiet, R.id.type));
        // A device without any scan shows 0 as RSSI.
        assertEquals("0", text(quiet, R.id.rssi));
        View watch = adapter.getView(1, null, listView);
        assertEquals("Watch", text(watch, R.id.desc));
        assertEquals("LE", text(watch, R.id.type));
        assertEquals("Samsung Electronics Co.,Ltd", text(watch, R.id.vendor));
        assertEquals("-55", text(watch, R.id.rssi));
        View old = adapter.getView(2, null, listView);
        assertEquals("Classic", text(old, R.id.type));
        assertEquals("-40", text(old, R.id.rssi));
        // The time column shows the newest scan's timestamp as a time of day, not the device date.
        assertEquals(android.text.format.DateUtils.formatDateTime(activity, 9000L,
            android.text.format.DateUtils.FORMAT_SHOW_TIME), text(old, R.id.time));
        int white = activity.getResources().getColor(R.color.bluescan_white);
        int gray = activity.getResources().getColor(R.color.bluescan_gray_very_light);
        // Row 0 is white and row 1 very light gray.
        assertEquals(white, ((ColorDrawable) quiet.getBackground()).getColor());
        assertEquals(gray, ((ColorDrawable) watch.getBackground()).getColor());

        // The detail screen receives the tapped row's device id as its ID_TO_DETAIL extra.
        listView.performItemClick(watch, 1, adapter.getItemId(1));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mNewId, detail.getLongExtra("ID_TO_DETAIL", -1L));
    }

    @Test
    public void sendDataSharesEveryDeviceWithItsNewestScanAsJson() throws Exception {
        // Set before the activity starts, so each exported record carries it as local_mac.
        mScanManager.setThisBlueToothAdapterMAC("AA:BB:CC:DD:EE:FF");
        ScanListActivity activity = startList();
        activity.findViewById(R.id.button_send_data).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Bluescan Scan Results", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("scan-results@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The JSON array is cut out from the first '[' on, past any text before it in the message.
        JSONArray devices = new JSONArray(text.substring(text.indexOf('[')));
        assertEquals(3, devices.length());
        // Index 2 is the oldest device, so the export keeps the list order. Its values are
        // strings, and it carries the newest scan.
        JSONObject old = devices.getJSONObject(2);
        assertEquals("AA:BB:CC:DD:EE:FF", old.getString("local_mac"));
        assertEquals("60:8B:0E:00:00:01", old.getString("mac"));
        assertEquals("9000", old.getString("timestamp"));
        assertEquals("-40", old.getString("rssi"));
        assertEquals("1.5", old.getString("latitude"));
        // The never-scanned device exports an empty timestamp.
        assertEquals("", devices.getJSONObject(0).getString("timestamp"));
    }

    @Test
    public void clearDatabaseDeletesAllBroadcastsAndReloadsEmpty() throws Exception {
        final List<Intent> broadcasts = new ArrayList<Intent>();
        ScanListActivity activity = startList();
        // Registered after startList, so only the broadcast from the clear button is counted.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("delete-db"));
        final ListFragment fragment = fragment(activity);

        activity.findViewById(R.id.button_delete_data).performClick();
        // The list reloads after the delete, so the test waits for the new adapter to be empty,
        // not just non-null.
        TestData.idleUntil(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 0);
        assertTrue(mScanManager.isDatabaseEmpty());
        Cursor scans = mScanManager.getAllScans();
        assertEquals(0, scans.getCount());
        scans.close();
        // One clear sends exactly one delete-db broadcast.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void optionsMenuOpensScanAndSettingsAndConsumesScanList() throws Exception {
        ScanListActivity activity = startList();
        Intent main = TestData.selectOption(activity, R.id.action_scanmain);
        assertEquals(ScanMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // On the list screen the list item is consumed without starting an activity, so
        // selectOption yields null.
        assertEquals(null, TestData.selectOption(activity, R.id.action_scanlist));
        assertEquals(SettingsActivity.class.getName(),
            TestData.selectOption(activity, R.id.action_settings).getComponent().getClassName());
    }
}
