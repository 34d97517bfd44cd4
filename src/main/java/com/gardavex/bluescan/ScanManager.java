package com.gardavex.bluescan;

import android.content.Context;
import android.database.Cursor;

/**
 * Keeps one process-wide instance that forwards each device and scan call to a single
 * ScanDatabaseHelper, so every caller shares that helper. It also carries the local Bluetooth
 * adapter MAC, which callers set and later read back.
 */
public class ScanManager {
    /**
     * Created on the first get call and kept for the life of the process.
     */
    private static ScanManager sScanManager;
    private ScanDatabaseHelper mScanDatabaseHelper;
    /**
     * Stays null until setThisBlueToothAdapterMAC is called; readers see whatever was last set.
     */
    public String mThisBlueToothAdapterMAC;
    public String mThisBlueToothAdapterMAC_ble;
    
    public String getThisBlueToothAdapterMAC() {
		return mThisBlueToothAdapterMAC;
	}

	public void setThisBlueToothAdapterMAC(String mac_addr) {
		mThisBlueToothAdapterMAC = mac_addr;
	}

	/**
	 * Private, so get is the only way to obtain an instance.
	 */
	private ScanManager(Context appContext) {		
        // Create the SQLiteOpenHelper and set up the databases
        mScanDatabaseHelper = new ScanDatabaseHelper(appContext);
    }

	public static ScanManager get(Context context) {
        // The application context is kept because the instance outlives any activity; later calls
        // ignore their context and return the first instance.
        if (sScanManager == null) {
            // Always pass in the Application Context
            sScanManager = new ScanManager(context.getApplicationContext());
        }
        return sScanManager;
    } 
	
	public void syncRemoteDatabase() {
		mScanDatabaseHelper.syncRemoteDatabase();
	}
	
	public Cursor getAllDevices() {
		return mScanDatabaseHelper.getAllDevices();
	}
	
	public Cursor getAllNonSyncedDevices() {
		return mScanDatabaseHelper.getAllNonSyncedDevices();
	}

	public boolean deleteAllDevices() {
		return mScanDatabaseHelper.deleteAllDevices();
	}
	
	public Cursor getAllScansForDevice(int device_id) {
		return mScanDatabaseHelper.getAllScansForDevice(device_id);
	}
	
	/**
	 * Returns an open cursor; the list fragment closes it after reading the first row.
	 */
	public Cursor getMostRecentScanForDevice(int device_id) {
		return mScanDatabaseHelper.getMostRecentScanForDevice(device_id);
	}
		
	public Cursor getAllScans() {
		return mScanDatabaseHelper.getAllScans();
	}
	
	public boolean isDeviceInDb(String mac) {
		return mScanDatabaseHelper.isDeviceInDb(mac); 
	}
	
	/**
	 * Returns the helper's insert result, the new row id (or -1 on error), passed through unchanged.
	 */
	public long insertDevice(int device_type, String mac, String company, String title, long date) {
		return mScanDatabaseHelper.insertDevice(device_type, mac, company, title, date);
	}
	
	public long insertScanDetail(int device_id, long timestamp, double latitude, double longitude, double altitude, String provider, short rssi, int scan_mode) {
		return mScanDatabaseHelper.insertScanDetail(device_id, timestamp, latitude, longitude, altitude, provider, rssi, scan_mode);
	}
		
	public int getDeviceId(String mac) {
		return mScanDatabaseHelper.getDeviceId(mac);
	}	
	
	public String getDeviceMac(int id) {
		return mScanDatabaseHelper.getDeviceMac(id);
	}		
	
	public String getVendor(int id) {
		return mScanDatabaseHelper.getVendor(id);
	}	
	
	public String getType(int id) {
		return mScanDatabaseHelper.getType(id);
	}	
	
	public String getTitle(int id) {
		return mScanDatabaseHelper.getTitle(id);
	}	
			
	public boolean isDatabaseEmpty() {
		return mScanDatabaseHelper.isDatabaseEmpty();
	}
	
}
