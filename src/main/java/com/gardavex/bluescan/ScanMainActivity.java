/*
 * Hosts ScanMainFragment as the single fragment on its screen.
 */
package com.gardavex.bluescan;

import android.support.v4.app.Fragment;

public class ScanMainActivity extends SingleFragmentActivity {
  
    @Override
    protected Fragment createFragment() {
        return new ScanMainFragment();
    }
	
}
