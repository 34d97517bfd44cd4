/*
 * Stores scanned devices and their sightings in SQLite: one device row per MAC address, and
 * scan_detail rows that point back to it through device_id. Callers insert rows and look them up
 * by id or MAC. syncRemoteDatabase uploads, in a background task, each device whose upload_flag is
 * NULL as its own JSON post, then sets the flag for every id the server lists under recordIDs.
 * upload_flag is the only upload state: NULL means pending and 1 means confirmed. Single-value
 * lookups open and close their own cursors, while methods that return a Cursor leave closing it to
 * the caller.
 */
package com.gardavex.bluescan;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Kept for the helper's lifetime and used for preferences, the connectivity service and
     * ScanManager, both here and inside the background upload task.
     */
    private Context appContext;
    /**
     * Set at the start of each upload run, after the pending query, and sent as local_mac in every
     * record of that run.
     */
    private String mLocalMac;
    private static final String TAG = "ScanDatabaseHelper";
    private static final String DB_NAME = "scan_db.sqlite";
    /**
     * Schema version passed to SQLiteOpenHelper. A database created at a lower number goes through
     * onUpgrade when first opened, and a new one goes through onCreate.
     */
    private static final int VERSION = 3;
    private static final String TABLE_DEVICE = "device";
    private static final String COLUMN_FOREIGN_DEVICE_ID = "device_id";
    private static final String TABLE_SCAN_DETAIL = "scan_detail";
    /**
     * Key of the array in the server's JSON reply; each int in it is treated as a device _id to
     * mark uploaded.
     */
    private static final String JSON_RECORD_ID = "recordIDs";

    /**
     * Column name shared by both tables: NULL means not yet confirmed by the server, 1 means
     * confirmed. Only the device table's copy is ever set by this class.
     */
    private static final String UPLOAD_FLAG = "upload_flag";

    private static final String COLUMN_DEVICE_TYPE = "device_type";

    private static final String COLUMN_MACADDR = "macaddr";
    private static final String COLUMN_MACADDR_COMPANY = "macaddr_company";
    private static final String COLUMN_DATE = "date";
    /**
     * Primary key of the device table; SCAN_ID below names the scan_detail key, which has the same
     * column name.
     */
    private static final String DEVICE_ID = "_id";

    private static final String COLUMN_TITLE = "title";

    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_ALTITUDE = "altitude";
    private static final String COLUMN_PROVIDER = "provider";
    private static final String COLUMN_GRANULARITY = "granularity";
    private static final String COLUMN_RSSI = "rssi";
    private static final String COLUMN_SCAN_MODE = "scan_mode";
    private static final String SCAN_ID = "_id";


    /**
     * The database file is not opened here. SQLiteOpenHelper opens or creates it on the first
     * getReadableDatabase or getWritableDatabase call, running onCreate or onUpgrade at that
     * moment.
     */
    public ScanDatabaseHelper(Context context) {
        // context, dbname, factory, version
        super(context, DB_NAME, null, VERSION);
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG,"onCreate()");
        // Column order here fixes the positional indexes read elsewhere. device is 0 _id, 1
        // device_type, 2 macaddr, 3 macaddr_company, 4 date, 5 title, 6 upload_flag. scan_detail
        // is 0 _id, 1 timestamp through 7 rssi, 8 scan_mode, 9 device_id, 10 upload_flag.
        // Reordering columns would shift every one of those reads.
        db.execSQL("create table device (" +
                "_id integer primary key autoincrement, " +
                "device_type integer, " +
                "macaddr string, " +
                "macaddr_company string, " +
                "date integer, " +
                "title string, " +
                "upload_flag short" +
                ")");

        // Secondary table: one row per sighting of a device.
        db.execSQL("create table scan_detail (" +
                "_id integer primary key autoincrement, " +
                "timestamp integer, " +
                "latitude real, " +
                "longitude real, " +
                "altitude real, " +
                "provider string, " +
                "granularity integer, " +
                "rssi short, " +
                "scan_mode int, " +
                "device_id integer references device(_id), " +
                "upload_flag short" + // Has this entry been uploaded to the server ?
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG,"Upgrading:   oldVersion: " + oldVersion + " newVersion: " + newVersion);
        // Only oldVersion is examined, and each case assumes the target is the current version.
        // From 1 the tables are rebuilt, from 2 columns are added, and from 3 to 5 the code only
        // logs; any other value does nothing.
        switch(oldVersion) {
            case 1:
                //upgrade logic from version 1 to 2
                Log.d(TAG,"Upgrading: V1 --> V2; Drop tables. This will destroy old data.");
                db.execSQL("DROP TABLE IF EXISTS device");
                db.execSQL("DROP TABLE IF EXISTS scan_detail");
                // onCreate builds the current schema with upload_flag included, so the version 2
                // to 3 step is not needed after it; every old device and scan row is gone.
                onCreate(db);
                break;
            case 2:
                //upgrade logic from version 2 to 3
                Log.d(TAG,"Upgrading: V2 --> V3; Add columns");
                // ADD COLUMN appends, so upload_flag lands at index 6 in device and 10 in
                // scan_detail, matching onCreate's order. Existing rows get NULL, so all of them
                // count as not uploaded at the next sync.
                db.execSQL("ALTER TABLE device ADD COLUMN " + UPLOAD_FLAG + " short");
                db.execSQL("ALTER TABLE scan_detail ADD COLUMN " + UPLOAD_FLAG + " short");
                break;
            // Cases 3 and 4 have no break: oldVersion 3 logs the V3, V4 and V5 messages, then
            // stops at the break after case 5.
            case 3:
                //upgrade logic from version 3 to 4
                Log.d(TAG,"Upgrading: V3 --> V4; stub, do nothing");
            case 4:
                //upgrade logic from version 4 to 5
                Log.d(TAG,"Upgrading: V4 --> V5; stub, do nothing");
            case 5:
                //upgrade logic from version 5 to 6
                Log.d(TAG,"Upgrading: V5 --> V6; stub, do nothing");
                break;

            default:
        }
    }

    public void syncRemoteDatabase() {

        // share_data defaults to true when it was never stored, so uploads run unless the
        // preference holds false.
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE);

        Boolean shareData = settings.getBoolean("share_data",true);

        if (shareData) {

            // Returns at once; the network check, posting and flagging happen later on the task's
            // threads. A new task is created on each call because an AsyncTask instance can
            // execute only once.
            new AsyncHttpUpload().execute("yo");

        }  // End of if (shareData)
    }


    /**
     * doInBackground reads and posts on a worker thread. onProgressUpdate then runs on the main
     * thread and writes the upload flag for each confirmed id as it is published.
     */
    private class AsyncHttpUpload extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            ConnectivityManager connMgr = (ConnectivityManager)
                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            String result = null;

            // With no connected network nothing is read or posted; rows keep a NULL flag and are
            // picked up by a later sync.
            if (networkInfo != null && networkInfo.isConnected()) {

                int row_counter = 0;
                Cursor c = getAllNonSyncedDevices();
                Log.d(TAG, "getAllNonSyncedDevices. Count=" + c.getCount());
                // Fetched once per run and reused for every record.
                mLocalMac = ScanManager.get(appContext).getThisBlueToothAdapterMAC();

                while (c.moveToNext()) {
                    row_counter = row_counter + 1;

                    // Indexes follow the device table's column order from onCreate.
                    String id = c.getString(0);
                    String device_type = c.getString(1);
                    String mac = c.getString(2);
                    String company = c.getString(3);
                    String date_seconds = c.getString(4);
                    String title;

                    // A NULL title becomes "None" because URLEncoder.encode below throws on a null
                    // string.
                    if (c.isNull(5) ) {
                        title = "None";
                    } else {
                        title = c.getString(5);
                    }


                    // These defaults are kept when the device has no scan rows, so its record is
                    // still posted with empty location fields.
                    String timestamp = "";
                    String latitude = "";
                    String longitude = "";
                    String altitude = "";
                    String provider = "";
                    String granularity = "";
                    String rssi = "";

                    // The scan query sorts newest first with a limit of one, so moveToFirst lands
                    // on the latest sighting, or returns false on an empty cursor.
                    Cursor cscan = ScanManager.get(appContext).getMostRecentScanForDevice(Integer.parseInt(id));
                    if (cscan.moveToFirst()) {
                        timestamp = cscan.getString(1);
                        // Indexes follow scan_detail's column order. REAL columns are read as
                        // doubles and turned into strings, e.g. 51.5 becomes "51.5".
                        latitude = String.valueOf(cscan.getDouble(2));  // Based on 0 indexed SQL table
                        longitude = String.valueOf(cscan.getDouble(3));  // Based on 0 indexed SQL table
                        altitude = String.valueOf(cscan.getDouble(4));  // Based on 0 indexed SQL table
                        provider = cscan.getString(5);  // Based on 0 indexed SQL table
                        granularity = cscan.getString(6);  // Based on 0 indexed SQL table
                        rssi = cscan.getString(7);
                    }
                    if (cscan != null) {cscan.close();} // Always. Close. Your Cursor.


                    // Each device is wrapped in its own one-element array, so the loop makes one
                    // HTTP request per pending device: three pending devices mean three posts.
                    JSONObject json = new JSONObject();
                    String json_array_to_post = null;
                    try {
                        json.put("local_mac",mLocalMac);
                        json.put("device_type",device_type);
                        json.put("id",id);
                        json.put("mac",mac);
                        json.put("company", company);
                        json.put("date_seconds",date_seconds);

                        // Must URLencode any user supplied string and handle
                        // UTF characters correctly.
                        String titleEnc = URLEncoder.encode(title, "utf-8");
                        // URL encoding turns spaces into '+' and non-ASCII characters into
                        // percent-escaped UTF-8 bytes, e.g. a title of My Phone is sent as
                        // My+Phone.
                        json.put("title",titleEnc);

                        json.put("timestamp", timestamp);
                        json.put("latitude", latitude);
                        json.put("longitude", longitude);
                        json.put("altitude", altitude);
                        json.put("provider", provider);
                        json.put("granularity", granularity);
                        json.put("rssi", rssi);

                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(json);

                        json_array_to_post = jsonArray.toString();

                    } catch (Exception e) {
                        // Catches the JSONException from put and the encoder's checked exception;
                        // the failure is logged and the loop carries on.
                        Log.e(TAG, "Exception creating JSON Object: ", e);
                    }


                    String serverResponseString = null;
                    // -------- http ---------


                    try {
                        HttpUtil http = new HttpUtil();
                        // The "api_url" setting can point the upload at another server.
                        String url = appContext.getSharedPreferences(appContext.getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
                                .getString("api_url", "https://api.devicelog.example/bluescan/api/v1.0/devices");
                        // The URL preference is read again for each device, so a change to api_url
                        // applies from the next record on.
                        serverResponseString = http.postDevicesToApi(url, json_array_to_post);
                    } catch (IOException e) {
                        // A failed post is only logged; serverResponseString stays null, no id is
                        // flagged, and the device stays pending for the next sync.
                        Log.d(TAG,"Unable to post to API. URL may be invalid. " + e.getMessage());
                    }

                    Log.d(TAG,"-------------------------------------------------");
                    // A null response means the post failed. Non 200/201 Status Code
                    if (serverResponseString == null) {
                        Log.d(TAG,"postDevicesToApi responded with NULL. Non 200/201 HTTP Status Code");
                    } else {
                        try {
                            // The reply must be a JSON object holding a recordIDs array, e.g.
                            // {"recordIDs":[4,7]} publishes 4 then 7 and flags devices 4 and 7. A
                            // missing key or bad JSON throws, is logged below and flags nothing.
                            JSONObject obj = new JSONObject(serverResponseString);  // serverResponseString is JSON string at this point
                            JSONArray recordIdsArray = obj.getJSONArray(JSON_RECORD_ID);  // ids of the records the server stored


                            // The ids are used as device _id values, so a row leaves the pending
                            // set only if the server returns the id that was sent for it.
                            for (int n = 0; n < recordIdsArray.length(); n++) {
                                // Marks the record as uploaded on the UI thread.
                                publishProgress(recordIdsArray.getInt(n));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "API TEST JSON  ARRAY Parser. Error parsing data " + e.toString());
                        }
                    }
                    // ---------- http --------

                } // end of while

                // Closed only after every row is processed; the values needed were copied out as
                // strings inside the loop.
                if (c != null) {c.close();} // ALWAYS close your cursor.

                result = "We don't do anything with this return string.";



            } else{
                Log.d(TAG,"HTTP Error networkInfo.No connectivity");
                result = "No network connectivity, so just quietly fail. We'll try again later.";
            }
            return result;
        } // end of doInBackground


        @Override
        protected void onProgressUpdate(Integer... progress) {

            // Each publishProgress call above passes one id, but the loop handles however many
            // arrive. An id with no matching device row updates nothing.
            for (int device_id : progress) {
                // The server confirmed this record.
                markDeviceAsUploaded(device_id);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

    }


    //
    // Device Table
    //
    public long insertDevice(int device_type, String mac, String company, String title, long date) {
        // upload_flag is left unset, so a new device starts as NULL and is sent on the next sync.
        // Nothing here checks for an existing row with this MAC. Returns the new _id, or -1 when
        // the insert fails.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DEVICE_TYPE, device_type);
        cv.put(COLUMN_MACADDR, mac);
        cv.put(COLUMN_MACADDR_COMPANY, company);
        cv.put(COLUMN_TITLE, title);
        cv.put(COLUMN_DATE, date);
        return getWritableDatabase().insert(TABLE_DEVICE, null, cv);
    }

    public Cursor getAllDevices() {
        // Newest date first; the caller owns the returned cursor and must close it.
        String sortOrder = COLUMN_DATE + " DESC";
        Cursor c = getReadableDatabase().query(TABLE_DEVICE,
                null,
                null,
                null,
                null,
                null,
                // order by
                sortOrder);
        return c;
    }


    public boolean isDatabaseEmpty() {
        // Only the device table is checked: returns true when it has no rows, even if scan_detail
        // still has rows.
        Cursor c = getReadableDatabase().query(TABLE_DEVICE,
                null,
                null,
                null,
                null,
                null,
                null);
        try {
            if(c.moveToFirst()){
                return false;
            }else{
                return true;
            }
        } finally {
            if (c != null) {c.close();}
        }
    }




    // Only give me devices that do not have the upload_flag set.
    public Cursor getAllNonSyncedDevices() {
        SQLiteDatabase db = getReadableDatabase();

        // Returns all columns in onCreate's order, which the upload task's positional reads depend
        // on. IS NULL excludes any row whose flag holds a value, 1 or otherwise. The caller closes
        // the cursor.
        Cursor c = db.query(TABLE_DEVICE,
                null,
                UPLOAD_FLAG + " IS NULL",    // where_clause
                null,
                null,
                null,
                null);

        return c;
    }

    // Update one table row to indicate that we
    // sent it up okay to the REST API
    public int markDeviceAsUploaded(int device_id) {
        // Returns the number of rows changed: 1 when a device has this _id, 0 when none does.
        // Setting the flag to 1 removes the row from getAllNonSyncedDevices; scan_detail flags are
        // not touched.
        ContentValues cv = new ContentValues();

        cv.put(UPLOAD_FLAG, 1);  // short
        String where_clause = DEVICE_ID + "=?";

        int rows_affected = getWritableDatabase().update(TABLE_DEVICE,
                cv,
                where_clause,
                new String[] {Integer.toString(device_id)});

        return rows_affected;
    }




    /**
     * Exact match on macaddr through a bound argument. Returns true for one or more matches:
     * duplicates are logged but still count as present.
     */
    public boolean isDeviceInDb(String mac) {

        Cursor c = null;
        String table = TABLE_DEVICE;
        String[] columns = {DEVICE_ID};   // only need _id column
        String where_clause = COLUMN_MACADDR + "=?";
        String[] whereArgs = {mac};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            c = db.query(table, columns, where_clause, whereArgs, groupBy, having, orderBy);
            if ( c.getCount() == 1) {
                return true;
            } else if (c.getCount() > 1) {
                Log.d(" <----- DB, hmmm, there should only be one MAC in DB ----> ", "getCount() = " + c.getCount());
                return true;
            } else {
                return false;
            }
        } finally {
            if (c != null) {c.close();}
        }
    }

    /**
     * Removes every row from both tables but keeps the schema. Because the keys use AUTOINCREMENT,
     * SQLite does not reuse old _id values afterwards. Always returns true.
     */
    public boolean deleteAllDevices(){
        SQLiteDatabase db = getReadableDatabase();
        db.delete(TABLE_DEVICE, null, null);
        db.delete(TABLE_SCAN_DETAIL, null, null);
        return true;
    }

    /**
     * An unknown MAC and a duplicated MAC both return -1, so a caller cannot tell them apart.
     */
    public int getDeviceId(String mac) {

        // Expects exactly one row per MAC; duplicates yield -1.

        Cursor c = null;

        String table = TABLE_DEVICE;
        String[] columns = {DEVICE_ID};   // only need _id column
        String where_clause = COLUMN_MACADDR + "=?";
        String[] whereArgs = {mac};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            c = db.query(table, columns, where_clause, whereArgs, groupBy, having, orderBy);
            if ( c.getCount() == 1) {
                c.moveToFirst();
                // _id is read as text and parsed back, e.g. "12" becomes 12.
                return Integer.parseInt(c.getString(0));  // first column (only) _id
            } else if (c.getCount() > 1) {
                Log.d(" <----- DB, hmmm, there should only be one MAC in DB ----> ", "getCount() = " + c.getCount());
                return -1;
            } else {
                return -1;
            }
        } finally {
            if (c != null) {c.close();}
        }
    }

    /**
     * _id is the primary key, so more than one match cannot occur and null means no device has
     * this id.
     */
    public String getDeviceMac(int id) {

        Cursor c = null;
        String table = TABLE_DEVICE;
        String[] columns = {COLUMN_MACADDR};   // only need macaddr column
        String where_clause = DEVICE_ID + "=?";
        String[] whereArgs = {Integer.toString(id)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            c = db.query(table, columns, where_clause, whereArgs, groupBy, having, orderBy);
            if ( c.getCount() == 1) {
                c.moveToFirst();
                return c.getString(0);  // first column (only) macaddr
            } else if (c.getCount() > 1) {
                Log.d(" <----- DB, hmmm, there should only be one MAC in DB ----> ", "getCount() = " + c.getCount());
                return null;
            } else {
                return null;
            }
        } finally {
            if (c != null) {c.close();}
        }
    }

    /**
     * Same id lookup as getDeviceMac; null also comes back when the row exists but its title is
     * NULL.
     */
    public String getTitle(int id) {
        Cursor c = null;
        String table = TABLE_DEVICE;
        String[] columns = {COLUMN_TITLE};   // only need title column
        String where_clause = DEVICE_ID + "=?";
        String[] whereArgs = {Integer.toString(id)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            c = db.query(table, columns, where_clause, whereArgs, groupBy, having, orderBy);
            if ( c.getCount() == 1) {
                c.moveToFirst();
                return c.getString(0);  // first column (only) title
            } else if (c.getCount() > 1) {
                Log.d(" <----- DB, hmmm, there should only be one MAC in DB ----> ", "getCount() = " + c.getCount());
                return null;
            } else {
                return null;
            }
        } finally {
            if (c != null) {c.close();}
        }
    }

    /**
     * Returns macaddr_company for the id, or null for an unknown id or a NULL company.
     */
    public String getVendor(int id) {
        Cursor c = null;
        String table = TABLE_DEVICE;
        String[] columns = {COLUMN_MACADDR_COMPANY};   // only need macaddr_company column
        String where_clause = DEVICE_ID + "=?";
        String[] whereArgs = {Integer.toString(id)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            c = db.query(table, columns, where_clause, whereArgs, groupBy, having, orderBy);
            if ( c.getCount() == 1) {
                c.moveToFirst();
                return c.getString(0);  // first column (only) macaddr_company
            } else if (c.getCount() > 1) {
                Log.d(" <----- DB, hmmm, there should only be one MAC in DB ----> ", "getCount() = " + c.getCount());
                return null;
            } else {
                return null;
            }
        } finally {
            if (c != null) {c.close();}
        }
    }

    /**
     * device_type is stored as an integer but returned as text, e.g. 2 comes back as "2". Returns
     * null for an unknown id.
     */
    public String getType(int id) {
        Cursor c = null;
        String table = TABLE_DEVICE;
        String[] columns = {COLUMN_DEVICE_TYPE};   // only need device_type column
        String where_clause = DEVICE_ID + "=?";
        String[] whereArgs = {Integer.toString(id)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            c = db.query(table, columns, where_clause, whereArgs, groupBy, having, orderBy);
            if ( c.getCount() == 1) {
                c.moveToFirst();
                return c.getString(0);  // first column (only) device_type
            } else if (c.getCount() > 1) {
                Log.d(" <----- DB, hmmm, there should only be one MAC in DB ----> ", "getCount() = " + c.getCount());
                return null;
            } else {
                return null;
            }
        } finally {
            if (c != null) {c.close();}
        }
    }



    //
    // Scan detail table
    //
    public long insertScanDetail(int device_id, long timestamp, double lat, double lng,
                                 double alt, String provider, short rssi, int scan_mode) {
        // granularity and upload_flag are not written and stay NULL. device_id is stored as given,
        // without checking the device table. Returns the new scan _id, or -1 when the insert
        // fails.
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_FOREIGN_DEVICE_ID, device_id);
        cv.put(COLUMN_TIMESTAMP, timestamp);
        cv.put(COLUMN_LATITUDE, lat);
        cv.put(COLUMN_LONGITUDE, lng);
        cv.put(COLUMN_ALTITUDE, alt);
        cv.put(COLUMN_PROVIDER, provider);
        cv.put(COLUMN_RSSI, rssi);
        cv.put(COLUMN_SCAN_MODE, scan_mode);

        return getWritableDatabase().insert(TABLE_SCAN_DETAIL, null, cv);
    }

    public Cursor getAllScans() {
        // Returns every scan across all devices, newest timestamp first; the caller closes the
        // cursor.
        String sortOrder = COLUMN_TIMESTAMP + " DESC";
        Cursor c = getReadableDatabase().query(TABLE_SCAN_DETAIL,
                null,
                null,
                null,
                null,
                null,
                // order by
                sortOrder);
        return c;
    }


    public Cursor getAllScansForDevice(int device_id) {

        String sortOrder = COLUMN_TIMESTAMP + " DESC";

        // Returns all columns in onCreate's order, newest first, since the detail screen reads
        // them by position. The caller closes the cursor.
        Cursor c = getReadableDatabase().query(TABLE_SCAN_DETAIL,
                null, // all fields
                COLUMN_FOREIGN_DEVICE_ID + "=?",
                new String[] { Integer.toString(device_id) },
                null,  // group by columns
                null, // filter of group
                sortOrder);        // order by
        return c;
    }


    public Cursor getMostRecentScanForDevice(int device_id) {
        // LIMIT is appended to the ORDER BY text, so the query returns at most the single newest
        // row, or an empty cursor when the device has no scans.
        String sortOrder = COLUMN_TIMESTAMP + " DESC LIMIT 1";

        Cursor c = getReadableDatabase().query(TABLE_SCAN_DETAIL,
                null, // all fields
                COLUMN_FOREIGN_DEVICE_ID + "=?",
                new String[] { Integer.toString(device_id) },
                null,  // group by columns
                null, // filter of group
                sortOrder);        // order by
        return c;
    }



    /**
     * Returns a header row holding the query's column names, which is just name, followed by one
     * single-element row per table in sqlite_master. These include internal tables such as
     * sqlite_sequence and android_metadata.
     */
    public ArrayList<String[]> getDbTableDetails() {
        Cursor c = null;
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String[]> result;

        try {
            // fetch all table names from the sqlite_master table
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            result = new ArrayList<String[]>();
            result.add(c.getColumnNames());

            // The outer loop runs once per column of the cursor. With one column selected it runs
            // once, and moveToFirst rewinds before each pass, so each table is listed once.
            for (int j = 0; j < c.getColumnNames().length; j++) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // one row per table
                    String[] temp = new String[c.getColumnCount()];
                    for (int i = 0; i < temp.length; i++) {
                        temp[i] = c.getString(i);
                    }
                    result.add(temp);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {c.close();}
        }
        return result;
    }

    /**
     * Logs every table's name and its column names, for debugging.
     */
    public void printdb() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cc=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);
        cc.moveToFirst();
        while ( !cc.isAfterLast() )
        {
            // Index 1 of a sqlite_master row is its name column.
            String table_name = cc.getString(1);
            Log.d(TAG, "database: TABLE NAME -------------------> " + table_name);

            // A full select used only to learn the column names; each cursor is closed before
            // moving to the next table.
            Cursor c = db.query(table_name,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            String[] columnNames = c.getColumnNames();

            for (int i=0; i < columnNames.length; i++) {
                Log.d(TAG, "database:        COLUMN "+ columnNames[i]);
            }
            c.close();

            cc.moveToNext();
        }
        if (cc != null ) { cc.close();}
    }



}
