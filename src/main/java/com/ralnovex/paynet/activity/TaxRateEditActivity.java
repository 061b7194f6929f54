/*
 * Creates or edits one tax rate. The record is loaded using the optional "id" extra and shown in
 * two fields. On save it is validated, written to the local database and queued with SyncSender.
 * Only a sync that finishes without error opens TaxRateViewActivity for that id and closes this
 * screen.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.TaxRate;
import com.ralnovex.paynet.util.SyncSender;
import com.ralnovex.paynet.util.Util;

public class TaxRateEditActivity extends DatabaseActivity {
	TaxRate tax_rate = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tax_rate_edit);
        setTitle(getPaynetApplication().isLoggedIn() ? R.string.title_tax_rate_edit : R.string.title_demo_tax_rate_edit);

        // With no extras or no "id" key, id stays null when passed to Util.initFromDB. The list's
        // New button starts this screen without extras, while the view screen's Edit button passes
        // the id.
        String id = null;
        Bundle extras = getIntent().getExtras();
        if ( (extras != null) && (extras.containsKey("id")) ) {
            id = extras.getString("id");
        }
        
        tax_rate = Util.initFromDB(getPaynetApplication(), TaxRate.class, id);

        ((TextView)findViewById(R.id.tax_rate_edit_description)).setText(tax_rate.getDescription());
        ((TextView)findViewById(R.id.tax_rate_edit_rate)).setText(tax_rate.getRate());
        
        Button saveButton = (Button)findViewById(R.id.tax_rate_edit_save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (preventOfflineModification()) return;
            	
            	// Only emptiness is checked for both fields; the rate text is stored exactly as
            	// typed.
            	if (((TextView)findViewById(R.id.tax_rate_edit_description)).getText().length() == 0) {
            		showAlert("Please enter the description");
            		return;
            	}
            	
            	String rate = ((TextView)findViewById(R.id.tax_rate_edit_rate)).getText().toString();
            	if (rate.length() == 0) {
            		showAlert("Please enter the rate");
            		return;
            	}
            	
            	tax_rate.setDescription(((TextView)findViewById(R.id.tax_rate_edit_description)).getText().toString());
            	tax_rate.setRate(((TextView)findViewById(R.id.tax_rate_edit_rate)).getText().toString());
            	// Stamping the username matters because the list and view screens filter tax rates
            	// by Username.
            	tax_rate.setUsername(getPaynetApplication().getLoggedInUsername());
            	
            	// The record is saved locally before syncing, so it stays stored even if the sync
            	// reports an error; in that case the screen stays open.
            	Util.saveToDB(getPaynetApplication(), tax_rate);
            	
            	SyncSender ss = new SyncSender(getPaynetApplication(), getActivity(), new SyncSender.SyncListener() {
					@Override
					public BaseActivity getBaseActivity() {
						return TaxRateEditActivity.this.getActivity();
					}
					
					@Override
					public void syncFinished(boolean didError) {
						if(!didError) {
							Bundle b = new Bundle();
							// The id is read from tax_rate after saveToDB, and it is passed to the
							// view screen, which loads the record by it.
							b.putString("id", tax_rate.getId());
			    			reloadActivity(TaxRateViewActivity.class, b);
			    			finish();
						}
					}
				});
            	ss.addToSync(tax_rate);
            	ss.sync();
            }
        });
    }

}
