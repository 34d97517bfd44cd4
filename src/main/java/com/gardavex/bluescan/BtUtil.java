package com.gardavex.bluescan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BtUtil {

    /**
     * A short word for a device_type code, as BluetoothDevice.getType() gives it.
     */
    public static String getDeviceTypeDescriptionShort(int device_type) {
        switch (device_type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "Classic";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "Dual";
            default:
                return "Unknown";
        }
    }

    /**
     * The vendor that owns the MAC's first three bytes (the OUI), from R.array.oui_companies.
     */
    public static String getCompany(Context context, String mac) {
        // Colons are stripped so the MAC can be compared with each entry's bare hex prefix. For
        // example, "60:8B:0E:00:00:01" becomes "608B0E000001". The compare is case-sensitive.
        String oui = mac.replace(":", "");
        for (String entry : context.getResources().getStringArray(R.array.oui_companies)) {
            // Each entry holds six hex digits, one separator character, then the vendor name.
            // substring(7) skips that separator.
            if (oui.startsWith(entry.substring(0, 6))) {
                return entry.substring(7);
            }
        }
        return "Unknown";
    }
}
