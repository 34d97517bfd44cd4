/*
 * Checks the database helper directly against the test application context. It covers MAC lookup,
 * the upload flag, picking the newest scan, and opening a database file left at schema versions 1
 * and 2. The upgrade tests build the old file by hand before the helper first opens it.
 */
package com.gardavex.bluescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanDatabaseHelperTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ScanDatabaseHelper mHelper = new ScanDatabaseHelper(mContext);

    @Test
    public void deviceIdAndPresenceWithOneNoAndDuplicateMac() {
        long id = mHelper.insertDevice(1, "AA:00:00:00:00:01", "Unknown", "One", 1L);
        assertEquals(id, mHelper.getDeviceId("AA:00:00:00:00:01"));
        assertTrue(mHelper.isDeviceInDb("AA:00:00:00:00:01"));

        assertEquals(-1, mHelper.getDeviceId("AA:00:00:00:00:02"));
        assertFalse(mHelper.isDeviceInDb("AA:00:00:00:00:02"));

        // A second row with the same MAC makes getDeviceId answer -1 while isDeviceInDb still
        // answers true, so callers must check presence before inserting.
        mHelper.insertDevice(1, "AA:00:00:00:00:01", "Unknown", "Again", 2L);
        assertEquals(-1, mHelper.getDeviceId("AA:00:00:00:00:01"));
        assertTrue(mHelper.isDeviceInDb("AA:00:00:00:00:01"));
    }

    @Test
    public void nonSyncedDevicesLeaveOutThoseMarkedAsUploaded() {
        long first = mHelper.insertDevice(1, "AA:00:00:00:00:01", "Unknown", "One", 1L);
        long second = mHelper.insertDevice(2, "AA:00:00:00:00:02", "Unknown", "Two", 2L);
        // markDeviceAsUploaded returns the number of rows changed, 1 for an existing id.
        assertEquals(1, mHelper.markDeviceAsUploaded((int) first));

        Cursor c = mHelper.getAllNonSyncedDevices();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Column 0 of the device cursor is the device id.
        assertEquals(second, c.getLong(0));
        c.close();
    }

    @Test
    public void mostRecentScanIsTheNewestByTimestamp() {
        int id = (int) mHelper.insertDevice(1, "AA:00:00:00:00:01", "Unknown", "One", 1L);
        // Inserted out of time order, so the test shows that the newest timestamp wins rather than
        // the last insert: 9000 beats 5000.
        mHelper.insertScanDetail(id, 9000L, 0, 0, 0, "gps", (short) -40, 1);
        mHelper.insertScanDetail(id, 5000L, 0, 0, 0, "gps", (short) -70, 1);

        Cursor c = mHelper.getMostRecentScanForDevice(id);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // In the scan row, column 1 is the timestamp and column 7 the RSSI.
        assertEquals(9000L, c.getLong(1));
        assertEquals(-40, c.getShort(7));
        c.close();
    }

    /** A database file as an older version of the app left it, with one device row. */
    private void oldDatabase(int version) {
        // The file exists before the helper opens it, so the helper finds a database at the given
        // version and takes its upgrade path.
        mContext.getDatabasePath("scan_db.sqlite").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("scan_db.sqlite"), null);
        // This old device table has no upload flag column.
        db.execSQL("create table device (_id integer primary key autoincrement, device_type integer, "
            + "macaddr string, macaddr_company string, date integer, title string)");
        db.execSQL("create table scan_detail (_id integer primary key autoincrement, timestamp integer, "
            + "latitude real, longitude real, altitude real, provider string, granularity integer, "
            + "rssi short, scan_mode int, device_id integer references device(_id))");
        db.execSQL("insert into device (device_type, macaddr, date) values (1, 'AA:00:00:00:00:01', 1)");
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFromVersion2KeepsDevicesAndAddsUploadFlag() {
        // From version 2, the one device row survives, counts as not synced, and can be marked
        // uploaded.
        oldDatabase(2);
        Cursor c = mHelper.getAllNonSyncedDevices();
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(1, mHelper.markDeviceAsUploaded(1));
    }

    @Test
    public void upgradeFromVersion1StartsWithEmptyTables() {
        // From version 1, the old rows are gone, and the first device inserted afterward gets id 1
        // and accepts the upload flag.
        oldDatabase(1);
        assertTrue(mHelper.isDatabaseEmpty());
        mHelper.insertDevice(1, "AA:00:00:00:00:01", "Unknown", "One", 1L);
        assertEquals(1, mHelper.markDeviceAsUploaded(1));
    }
}
