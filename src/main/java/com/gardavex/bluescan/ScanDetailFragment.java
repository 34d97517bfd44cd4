/*
 * Shows one device: its title, its MAC with the vendor, and a scrolling text list of up to 101 of
 * its scans, newest first. The device row id comes from the hosting activity's "ID_TO_DETAIL"
 * extra in onCreate. onCreateView then reads everything through ScanManager using that id. The
 * options menu leads back to the main screen, the scan list or settings.
 */
package com.gardavex.bluescan;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

public class ScanDetailFragment extends Fragment {
    public static final String EXTRA_SCAN_ID = "com.gardavex.bluescan.android.scan_id";

    // Device row id to show, passed in via the intent
    private long mID;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Falls back to 99 when the extra is missing; the long is cast to int for every
        // ScanManager lookup.
        mID = getActivity().getIntent().getLongExtra("ID_TO_DETAIL", 99L);
        Log.d("zumba=", "000mid=" + mID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_scandetail, parent, false);

        Log.d("zumba=", "111mid="+mID);

        TextView nameTextView = (TextView)v.findViewById(R.id.scan_detail_nameTextView);
        nameTextView.setText(ScanManager.get(getActivity()).getTitle((int)mID));

        String mac = ScanManager.get(getActivity()).getDeviceMac((int)mID);
        String vendor = ScanManager.get(getActivity()).getVendor((int)mID);
        // Two tabs separate MAC and vendor; a null from either lookup is concatenated as the text
        // null.
        String display_text = mac + "\t\t" + vendor;

        TextView macAddrTextView = (TextView)v.findViewById(R.id.scan_detail_macAddrTextView);
        macAddrTextView.setText(display_text);

        String msg = "";
        Cursor c = null;
        c = ScanManager.get(getActivity()).getAllScansForDevice((int)mID);

        int i = 0;

        // The cursor starts before the first row, so moveToNext visits every row, and an empty
        // cursor leaves msg empty and the list blank.
        while (c.moveToNext()) {
            i = i + 1;
            Log.d("DETAIL ------------------------------------------------> ", String.valueOf(i));
            // Indexes follow scan_detail's column order, from 0 _id through 9 device_id.
            String scan_id = c.getString(0);  // Based on 0 indexed SQL table
            String timestamp = c.getString(1);  // Based on 0 indexed SQL table
            String latitude = String.valueOf(c.getDouble(2));
            String longitude = String.valueOf(c.getDouble(3));
            String altitude = String.valueOf(c.getDouble(4));
            String provider = c.getString(5);
            String granularity = c.getString(6);
            String rssi = c.getString(7);
            String scan_mode = c.getString(8);
            String device_id = c.getString(9);

            String scan_mode_description = "";
            int scan_mode_int = Integer.parseInt(scan_mode);
            // Modes 0, 1 and 2 get their own labels; any other value, e.g. 3, is shown as Dual
            // Mode Scan.
            switch (scan_mode_int) {
                case 0:
                    scan_mode_description = "Unknown Scan Mode";
                    break;
                case 1:
                    scan_mode_description = "Classic Scan";
                    break;
                case 2:
                    scan_mode_description = "Low Energy Scan";
                    break;
                default:
                    scan_mode_description = "Dual Mode Scan";
                    break;
            }

            // The stored timestamp is taken as milliseconds since the epoch; Date's string form
            // shows it in the device's local time zone.
            Date date = new Date(Long.parseLong(timestamp));

            msg = msg + "Mode: " + scan_mode_description  + "\t" + date + "\t Lat/Long: " + latitude + "/" + longitude + "\t" + "RSSI: " + rssi  + "\n";
            // Checked after appending, so scan 101 is still added before the loop stops.
            if (i > 100) {
                break;
            }

        }

        TextView scanListTextView = (TextView)v.findViewById(R.id.textView_scanlist);
        // Lets the TextView scroll its own text, since the list can be longer than the view's
        // height.
        scanListTextView.setMovementMethod(new ScrollingMovementMethod());
        scanListTextView.setText(msg);
        // Closed here, after the loop, whether it ended normally or through the break.
        if (c != null) {c.close();} // Always. Close. Your Cursor.

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Log.d("---------> ScanListFragment Menu item ID:", item.toString());
        switch (item.getItemId()) {
            case R.id.action_scanmain:
                Intent i = new Intent(getActivity(),ScanMainActivity.class);
                // Return to the existing main activity instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // SINGLE_TOP makes the surviving main activity receive the intent through
                // onNewIntent instead of being recreated.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                result = true;
                break;
            case R.id.action_scanlist:
                Intent j = new Intent(getActivity(),ScanListActivity.class);
                // No flags are set, so a new list activity is pushed on the back stack.
                startActivity(j);
                result = true;
                break;
            case R.id.action_settings:
                Intent k = new Intent(getActivity(),SettingsActivity.class);
                startActivity(k);
                result = true;
                break;
            default:
                // Unhandled items go to the superclass, which returns false for items it does not
                // consume.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
