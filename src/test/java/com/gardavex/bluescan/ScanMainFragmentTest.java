/*
 * Runs the main scan screen and feeds it fake system broadcasts. The tests check discovery start,
 * device and sighting storage, the on-screen log, the delete-db reset, the upload when discovery
 * finishes, and the options menu. found builds a shadow device, sends ACTION_FOUND with its RSSI,
 * and idles the main looper so the fragment's receiver has run before the test reads the database.
 * Permissions, adapter and location shadows are set before startMain where the fragment reads them
 * during creation.
 */
package com.gardavex.bluescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import devicelog.DeviceLogApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanMainFragmentTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The tests read back through this what the fragment stored.
     */
    private ScanManager mScanManager;

    @Before
    public void setUp() throws Exception {
        mScanManager = TestData.newScanManager();
    }

    private ScanMainActivity startMain() {
        // setup runs create, start, resume and visible in one call.
        return Robolectric.buildActivity(ScanMainActivity.class).setup().get();
    }

    private void found(String mac, String name, int type, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        // sendBroadcast only queues delivery, and idling the main looper runs the receiver before
        // the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String screen(ScanMainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView_found)).getText().toString();
    }

    @Test
    public void scanStoresEachFoundDeviceOnceAndEverySighting() {
        // Granted before the click, so the button goes straight to startDiscovery instead of
        // asking for permission.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Set before startMain because onCreate copies the adapter address into ScanManager.
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.25);
        location.setAltitude(20);
        // Only the GPS provider has a location, so every sighting takes the GPS branch with these
        // coordinates.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        ScanMainActivity activity = startMain();
        assertEquals("AA:BB:CC:DD:EE:FF", mScanManager.getThisBlueToothAdapterMAC());
        activity.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());

        found("60:8B:0E:00:00:01", "Phone", BluetoothDevice.DEVICE_TYPE_CLASSIC, -40);
        found("12:34:56:00:00:02", "Thing", BluetoothDevice.DEVICE_TYPE_LE, -70);
        // The first MAC is found again with a new RSSI, so the device table must still hold 2 rows
        // while the scan table gets 3.
        found("60:8B:0E:00:00:01", "Phone", BluetoothDevice.DEVICE_TYPE_CLASSIC, -45);

        Cursor devices = mScanManager.getAllDevices();
        assertEquals(2, devices.getCount());
        devices.close();
        int phone = mScanManager.getDeviceId("60:8B:0E:00:00:01");
        int thing = mScanManager.getDeviceId("12:34:56:00:00:02");
        // The vendor comes from the OUI table lookup on the MAC prefix, and the second MAC matches
        // no entry, giving Unknown.
        assertEquals("Apple, Inc.", mScanManager.getVendor(phone));
        assertEquals("Phone", mScanManager.getTitle(phone));
        // The type reads back as a string, and 1 is DEVICE_TYPE_CLASSIC.
        assertEquals("1", mScanManager.getType(phone));
        assertEquals("Unknown", mScanManager.getVendor(thing));

        Cursor scans = mScanManager.getAllScansForDevice(thing);
        assertEquals(1, scans.getCount());
        scans.moveToFirst();
        // Columns 2 to 5 are latitude, longitude, altitude and provider, column 7 is the RSSI, and
        // column 8 is the scan mode, which the receiver sets to 1.
        assertEquals(51.5, scans.getDouble(2), 0);
        assertEquals(-0.25, scans.getDouble(3), 0);
        assertEquals(20, scans.getDouble(4), 0);
        assertEquals("gps", scans.getString(5));
        assertEquals(-70, scans.getShort(7));
        assertEquals(1, scans.getInt(8));
        scans.close();
        scans = mScanManager.getAllScans();
        assertEquals(3, scans.getCount());
        scans.close();

        // One tab-separated line per sighting in arrival order, repeats included.
        assertEquals("Phone\t60:8B:0E:00:00:01\tRSSI: -40\nThing\t12:34:56:00:00:02\tRSSI: -70\n"
            + "Phone\t60:8B:0E:00:00:01\tRSSI: -45\n", screen(activity));
    }

    @Test
    public void scanAsksForLocationFirstAndSaysWhenBluetoothIsMissing() {
        ScanMainActivity activity = startMain();
        // Without the permission the click only requests it, so there is no discovery and no
        // toast.
        activity.findViewById(R.id.button_scan).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(null, ShadowToast.getLatestToast());

        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but Bluetooth unsupported, the scan cannot start and the
        // scan_not_started toast appears.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity.findViewById(R.id.button_scan).performClick();
        assertEquals(activity.getString(R.string.scan_not_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteDbBroadcastClearsTheScreenList() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanMainActivity activity = startMain();
        found("60:8B:0E:00:00:01", "Phone", BluetoothDevice.DEVICE_TYPE_CLASSIC, -40);
        assertFalse(screen(activity).isEmpty());

        // Sent through LocalBroadcastManager, the channel the fragment registered on for
        // delete-db.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("delete-db"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", screen(activity));
    }

    @Test
    public void discoveryFinishedUploadsWhenShareDataIsOn() throws Exception {
        // api.records collects the uploads the server receives, and stop runs in finally whatever
        // the outcome.
        DeviceLogApi api = new DeviceLogApi(0);
        try {
            TestData.setting("api_url", api.getUrl());
            TestData.setting("share_data", false);
            // One stored device gives the upload something to send.
            mScanManager.insertDevice(1, "60:8B:0E:00:00:01", "Apple, Inc.", "Phone", 1000L);
            startMain();

            mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(Looper.getMainLooper()).idle();
            // The upload is still pending after the looper idles, so runAsyncTasks runs it before
            // the count.
            TestData.runAsyncTasks();
            // With share_data off, the finished broadcast still reaches the fragment but nothing
            // is sent.
            assertEquals(0, api.records.size());

            TestData.setting("share_data", true);
            mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(Looper.getMainLooper()).idle();
            TestData.runAsyncTasks();
            // The same broadcast after share_data is switched on delivers one record.
            assertEquals(1, api.records.size());
        } finally {
            api.stop();
        }
    }

    @Test
    public void optionsMenuOpensListAndSettings() {
        ScanMainActivity activity = startMain();
        // The scan item is consumed on its own screen without starting any activity.
        assertEquals(null, TestData.selectOption(activity, R.id.action_scanmain));
        assertEquals(ScanListActivity.class.getName(),
            TestData.selectOption(activity, R.id.action_scanlist).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(),
            TestData.selectOption(activity, R.id.action_settings).getComponent().getClassName());
    }
}
