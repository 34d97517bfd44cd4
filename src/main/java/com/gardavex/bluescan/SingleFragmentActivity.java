package com.gardavex.bluescan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;

/**
 * An activity that shows one fragment, created by the subclass, in R.id.fragmentContainer.
 */
public abstract class SingleFragmentActivity extends FragmentActivity {

    /**
     * Called only when the container is empty, so a restored fragment is not duplicated.
     */
    protected abstract Fragment createFragment();

    /**
     * A subclass may return another layout, but that layout must still hold
     * R.id.fragmentContainer.
     */
    protected int getLayoutResId() {
        return R.layout.activity_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager has the fragment back already.
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            // commit() schedules the add. The fragment attaches on a later main-thread pass, not
            // inside this call.
            fm.beginTransaction()
                .add(R.id.fragmentContainer, createFragment())
                .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The hosted fragments handle the items.
        getMenuInflater().inflate(R.menu.options, menu);
        // Returning true makes the menu show.
        return true;
    }
}
