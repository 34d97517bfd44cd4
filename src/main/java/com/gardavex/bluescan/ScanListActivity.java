/*
 * Supplies SingleFragmentActivity with a ScanListFragment to host and activity_scan_list as the
 * layout to inflate.
 */
package com.gardavex.bluescan;

import android.support.v4.app.Fragment;

public class ScanListActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ScanListFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_scan_list;
    }
}
