/*
 * Hosts a ScanDetailFragment through SingleFragmentActivity's createFragment hook.
 */
package com.gardavex.bluescan;

import android.support.v4.app.Fragment;

public class ScanDetailActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ScanDetailFragment();
    }
}
