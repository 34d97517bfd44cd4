package com.gardavex.bluescan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

/**
 * Shows one checkbox that mirrors the share_data flag in a private preferences file, reading it in
 * onCreate and writing it back on each click.
 */
public class SettingsActivity extends Activity {
    private static final String TAG = "SettingsActivity";
    private CheckBox mCheckBox_shareData;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);        
        mCheckBox_shareData = (CheckBox)findViewById(R.id.checkBox_shareData);

        // Restore preferences
        SharedPreferences settings = getSharedPreferences(getString(R.string.PREFERENCE_FILE_KEY), MODE_PRIVATE);
        // A missing key reads as true, so sharing stays enabled until the user unchecks it.
        Boolean shareData = settings.getBoolean("share_data", true);
        mCheckBox_shareData.setChecked(shareData);
        addListenerCheckbox();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    public void addListenerCheckbox() {
 
    	mCheckBox_shareData.setOnClickListener(new View.OnClickListener(){
		  @Override
		  public void onClick(View v) {			  
			boolean share_data;
		    // onClick runs after the checkbox has toggled, so isChecked already gives the new
		    // state.
		    if (((CheckBox) v).isChecked()) {
		    	Log.d(TAG, "is checked");
		    	share_data = true;
		    } else {
		    	Log.d(TAG, "is NOT checked");
		    	share_data = false;
		    }
            // Opens the same file name onCreate reads, so the next launch restores this value.
            SharedPreferences pref = getSharedPreferences(getString(R.string.PREFERENCE_FILE_KEY), MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("share_data", share_data);
            // commit writes synchronously and returns whether the write succeeded.
            editor.commit();
		  }
        });	    
    }	
}
