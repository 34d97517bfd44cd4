/*
 * Shows every stored Bluetooth device in a list fed by a cursor loader, and wires two buttons that
 * live in the hosting activity's layout. onCreate starts loader 0, and each finished load installs
 * a fresh ScanCursorAdapter whose bindView looks up each row's latest scan and details through
 * ScanManager. The send button turns all devices, each joined with its most recent scan, into a
 * JSON array and hands it to a share intent as plain text. The delete button clears the devices,
 * broadcasts a local "delete-db" event and restarts loader 0 so the list queries again.
 */
package com.gardavex.bluescan;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanListFragment extends ListFragment
	implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "ScanListFragment";
    private ScanDatabaseHelper mScanDatabaseHelper;
    private Cursor mScanCursor;
    private Button mSendDataButton;
    private Button mDeleteDataButton;
    
    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);        
        // Registers for menu callbacks so onOptionsItemSelected is called; the initLoader call
        // below starts loader 0, whose result arrives in onLoadFinished.
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.scan_list_title);
                // force LoaderManager to select & display cursor
                getLoaderManager().initLoader(0, null, this);
    }
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	
    	// Both buttons are looked up in the activity's view hierarchy, not in this fragment's
    	// view, so the activity layout must already hold these ids when this runs; otherwise
    	// findViewById returns null and setting the listener throws.
    	mSendDataButton = (Button)getActivity().findViewById(R.id.button_send_data);
        mSendDataButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                	Toast.makeText(getActivity(), "CLICK", Toast.LENGTH_SHORT).show();  
                	// Builds one JSON object per device row on the UI thread during the click,
                	// with one extra scan query per device.
                	JSONArray jsonArray = new JSONArray();
                    String local_mac = ScanManager.get(getActivity()).getThisBlueToothAdapterMAC();
                	Cursor devices = ScanManager.get(getActivity()).getAllDevices();
                    // Device columns are read by position, 0 to 5 becoming id through title, so a
                    // change in the device query's column order shifts every key.
                    while (devices.moveToNext()){
                    	String id = devices.getString(0);
                    	String device_type = devices.getString(1);
                    	String mac = devices.getString(2);
                    	String company = devices.getString(3);
                    	String date_seconds = devices.getString(4);
                    	String title = devices.getString(5);
                    	// Scan fields default to empty strings, so a device with no recorded scan
                    	// still gets these keys, just blank.
                    	String timestamp = "";
                    	String latitude = "";
                    	String longitude = "";
                    	String altitude = "";
                    	String provider = "";
                    	String granularity = "";
                    	String rssi = "";
                    	
            			// id must parse as an integer, or NumberFormatException ends the whole
            			// click. Only the first row is read, columns 1 to 7 giving timestamp
            			// through rssi; doubles pass through String.valueOf, so 12.5 becomes
            			// "12.5".
            			Cursor cscan = ScanManager.get(getActivity()).getMostRecentScanForDevice(Integer.parseInt(id));
            			if (cscan.moveToFirst()) {
            				timestamp = cscan.getString(1);
            				latitude = String.valueOf(cscan.getDouble(2));
            				longitude = String.valueOf(cscan.getDouble(3));
            				altitude = String.valueOf(cscan.getDouble(4));
            				provider = cscan.getString(5); 
            				granularity = cscan.getString(6);
            				rssi = cscan.getString(7);
            			}
            			// Closed once per device, so the loop does not leave one open cursor per
            			// iteration.
            			cscan.close();
            			
            			// create JSON object
            			JSONObject json = new JSONObject();
            			// A failure while filling this object is logged and only this device is
            			// left out of the array; the loop goes on.
            			try {
            				// If the adapter MAC was never set it is null, and org.json's put then
            				// removes the local_mac key instead of storing a null.
            				json.put("local_mac", local_mac);
            				json.put("device_type", device_type);
            				json.put("id", id);
    						json.put("mac", mac);
    						json.put("company", company);
    						json.put("date_seconds", date_seconds);
    						json.put("title", title);
    						json.put("timestamp", timestamp);
    						json.put("latitude", latitude);
    						json.put("longitude", longitude);
    						json.put("altitude", altitude);
    						json.put("provider", provider);
    						json.put("granularity", granularity);
    						json.put("rssi", rssi);
    						
    						jsonArray.put(json);
    					} catch (Exception e) {
    						Log.e(TAG, "Exception creating JSON Object: ", e);
    					}

                    }
                    devices.close();
                    
					String emailAddr = "scan-results@mail.example";
					String emailSubject = "Bluescan Scan Results";
					String emailBody = "JSON Formatted Scan Results: \n";
					try {
						// toString(4) pretty-prints with four-space indentation; if it throws, the
						// whole body is replaced by a fixed notice rather than a partial array.
						emailBody += jsonArray.toString(4);
					} catch (JSONException e) {
						Log.e(TAG, "Exception creating JSON Object: ", e);
						emailBody = "JSON Formatted Scan Results:  Unable to include data.\n";
					}

					// ACTION_SEND with text/plain lets the user pick any app that accepts shared
					// text; EXTRA_EMAIL takes a String array, hence the one-element array.
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);			       
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddr});
					startActivity(sendIntent);
                }
            }      
        );
        
        mDeleteDataButton = (Button)getActivity().findViewById(R.id.button_delete_data);
        mDeleteDataButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                	Toast.makeText(getActivity(), "Clear Database", Toast.LENGTH_SHORT).show();  
                	// The delete runs first, then the broadcast tells local listeners, and only
                	// then does restartLoader drop the old cursor and query the now-empty table.
                	ScanManager.get(getActivity()).deleteAllDevices();
                	notifyDatabaseClear();
                	getLoaderManager().restartLoader(0, null, ScanListFragment.this);
                }
            }      
        );
                
		// The ListFragment default view is returned unchanged; the buttons above belong to the
		// activity, not to this view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public void notifyDatabaseClear() {
		// Sent through LocalBroadcastManager, so only receivers registered in this app's process
		// for the "delete-db" action get it.
		Intent intent = new Intent("delete-db");
		intent.putExtra("message", "yeah bro, this is a message from scanlistfrag");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		
            // CLEAR_TOP with SINGLE_TOP finishes activities above an existing ScanMainActivity and
            // hands the intent to that instance instead of creating a new one.
            case R.id.action_scanmain:
            	Intent mainIntent = new Intent(getActivity(), ScanMainActivity.class);
            	mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);        
            	startActivity(mainIntent);
                return true;            
            // This screen is already showing, so the item is consumed with no action.
            case R.id.action_scanlist:
                return true;   
            case R.id.action_settings:
            	Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
				startActivity(settingsIntent);
                return true;   
            default:
                return super.onOptionsItemSelected(item);
    	}
    }
    	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// id is the row id CursorAdapter takes from the cursor's _id column, passed on as a long
    	// extra.
    	Intent i = new Intent(getActivity(), ScanDetailActivity.class);
    	i.putExtra("ID_TO_DETAIL", id);
    	startActivity(i);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The id and args are ignored, as loader 0 is the only one this fragment starts.
            return new ScanListCursorLoader(getActivity());
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each delivered cursor gets a new adapter; flag 0 turns off the adapter's own requery and
		// observers, so the list refreshes only through the loader.
		ScanCursorAdapter adapter = new ScanCursorAdapter(getActivity(), 
				cursor);
		setListAdapter(adapter);
	}

	/**
	 * Detaching the adapter keeps the list from reading the cursor after the loader has released
	 * it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Stop using the cursor (via the adapter).
		setListAdapter(null);
	}
	
	/**
	 * Static, so the loader holds no fragment reference; it reaches ScanManager through its own
	 * context.
	 */
	private static class ScanListCursorLoader extends SQLiteCursorLoader {        
		public ScanListCursorLoader(Context context) {
			super(context);
        }

		@Override
        protected Cursor loadCursor() {
    		return ScanManager.get(getContext()).getAllDevices();
        }
    }
    
    /**
     * Renders one device row per cursor position, pulling extra details and the latest scan
     * through ScanManager for every bind.
     */
    private static class ScanCursorAdapter extends CursorAdapter {
		private Cursor mScanCursor;

        public ScanCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
            mScanCursor = cursor;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Use layout inflater to inflate the view
    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
            // attachToRoot is false because ListView attaches each row view itself.
            return inflater.inflate(R.layout.list_item_scan_new2, parent, false);
     	}

        @Override
        public void bindView(View view, Context context, Cursor cursor) {            
        		// Only id is used below; title, vendor and type are fetched again by id, so each
        		// bound row costs several queries.
        		String id = cursor.getString(0);
        		String device_type = cursor.getString(1);
        		String mac = cursor.getString(2);
        		String company = cursor.getString(3);
        		String date_seconds = cursor.getString(4);
        		String title = cursor.getString(5);
        		Date date_dt = new Date(Long.parseLong(date_seconds));
        		
        		// device_type must parse as an integer; every value reaches default, so all types
        		// render alike.
        		switch(Integer.parseInt(device_type)) {
				default:
			        int myDatabaseId = Integer.parseInt(id);
	        		String myTitle = ScanManager.get(context).getTitle(myDatabaseId);
	        		String myVendor = ScanManager.get(context).getVendor(myDatabaseId);	
	        		String myType = ScanManager.get(context).getType(myDatabaseId);	
	        		// The stored type must be numeric text for the short description lookup.
	        		String myTypeDesc = BtUtil.getDeviceTypeDescriptionShort(Integer.parseInt(myType));
			     	// Defaults for a device with no scan: rssi shows "0", and timestamp 0 is
			     	// formatted as the epoch's time of day in the local zone.
			     	String myRssi = "0";
			     	String myTimestamp = "0";
	
					Cursor cscan = ScanManager.get(context).getMostRecentScanForDevice(myDatabaseId);
					if (cscan.moveToFirst()) {
						myTimestamp = cscan.getString(1);
						myRssi = cscan.getString(7);
					}
					cscan.close();
					
					// The timestamp is read as milliseconds; FORMAT_SHOW_TIME shows only the time
					// of day, such as 14:05 or 2:05 PM depending on locale.
					String formattedTime = DateUtils.formatDateTime(context,
					        Long.parseLong(myTimestamp), DateUtils.FORMAT_SHOW_TIME);
					TextView time = (TextView) view.findViewById(R.id.time);
					time.setText(formattedTime);
					
					TextView type = (TextView) view.findViewById(R.id.type);
					type.setText(myTypeDesc);

					TextView vendor = (TextView) view.findViewById(R.id.vendor);
					vendor.setText(myVendor);
	
					TextView rssi = (TextView) view.findViewById(R.id.rssi);
					rssi.setText(myRssi);
	
					TextView desc = (TextView) view.findViewById(R.id.desc);
					desc.setText(myTitle);
								      
					// Rows 0, 2, 4 get white and rows 1, 3, 5 very light gray; set on every bind
					// because row views are reused.
					if(cursor.getPosition() % 2 == 0)
				    {
				      view.setBackgroundColor(context.getResources().getColor(R.color.bluescan_white));				      
				    }
				    else
				    {
				      view.setBackgroundColor(context.getResources().getColor(R.color.bluescan_gray_very_light));
				    }
					
					break;	
				}
     	}        
    }// end class
    
}// end class
