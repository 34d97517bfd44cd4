/*
 * Turns system Bluetooth discovery broadcasts into database rows and screen lines. onCreate
 * registers one receiver for found-device and discovery-finished events and a local one for the
 * delete-db action, and onDestroy unregisters both. The scan button starts discovery only once
 * fine-location permission is granted. Each found event adds a device row the first time its MAC
 * is seen, then a sighting row with the last known location and RSSI, and appends a line to
 * mFoundTextView. The finished event hands off to the remote sync in ScanManager.
 */
package com.gardavex.bluescan;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The scan screen: discovers Bluetooth devices and stores each device and sighting.
 */
public class ScanMainFragment extends Fragment {
    public static final String TAG = "ScanMainFragment";
    private static final int REQUEST_LOCATION = 1;
    /**
     * Set in onCreateView; both receivers write to it.
     */
    private TextView mFoundTextView;

    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // The upload checks the share_data setting itself.
                ScanManager.get(getActivity()).syncRemoteDatabase();
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing RSSI extra is read as 0.
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
            String mac = device.getAddress();
            long now = System.currentTimeMillis();
            ScanManager scanManager = ScanManager.get(getActivity());

            // Only a MAC not yet stored gets a device row, so repeat sightings keep the first
            // name, type and vendor, while the sighting below is stored every time.
            if (!scanManager.isDeviceInDb(mac)) {
                String company = BtUtil.getCompany(getActivity(), mac);
                scanManager.insertDevice(device.getType(), mac, company, device.getName(), now);
            }

            // GPS is tried first and the network provider only as a fallback. With neither, the
            // sighting is stored with 0/0/0 coordinates and provider "none".
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null) {
                // getDeviceId is looked up after the possible insert above, so a first sighting
                // already links to its new row. The final 1 is the scan mode, which the detail
                // screen shows as Classic Scan.
                scanManager.insertScanDetail(scanManager.getDeviceId(mac), now, 0, 0, 0, "none", rssi, 1);
            } else {
                scanManager.insertScanDetail(scanManager.getDeviceId(mac), now, location.getLatitude(),
                        location.getLongitude(), location.getAltitude(), location.getProvider(), rssi, 1);
            }
            Log.d(TAG, "Found " + mac + " RSSI " + rssi);
            // One tab-separated line per sighting, so a device seen twice appears twice.
            mFoundTextView.append(device.getName() + "\t" + mac + "\tRSSI: " + rssi + "\n");
        }
    };

    // ScanListFragment sends "delete-db" after it cleared the database.
    private final BroadcastReceiver mDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mFoundTextView.setText("");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onOptionsItemSelected receive the items of the host's options menu.
        setHasOptionsMenu(true);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Sent as local_mac in the JSON exports.
            ScanManager.get(getActivity()).setThisBlueToothAdapterMAC(adapter.getAddress());
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the activity for the fragment's whole life, not just while its view
        // exists, and removed in onDestroy.
        getActivity().registerReceiver(mBluetoothReceiver, filter);
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mDeleteReceiver, new IntentFilter("delete-db"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scanmain, parent, false);
        mFoundTextView = (TextView) v.findViewById(R.id.textView_found);
        mFoundTextView.setMovementMethod(new ScrollingMovementMethod());

        Button scanButton = (Button) v.findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without the location permission discovery finds nothing.
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    getActivity().requestPermissions(
                            new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                    return;
                }
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // startDiscovery returns false when discovery cannot begin. That case and a device
                // with no Bluetooth adapter both show the scan_not_started toast.
                if (adapter == null || !adapter.startDiscovery()) {
                    Toast.makeText(getActivity(), R.string.scan_not_started, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, while getActivity still returns the host.
        getActivity().unregisterReceiver(mBluetoothReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeleteReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Already on this screen, so the item is only consumed.
            case R.id.action_scanmain:
                return true;
            case R.id.action_scanlist:
                startActivity(new Intent(getActivity(), ScanListActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
