/*
 * Shows one tax rate and offers Edit and Delete. The record is reloaded in onResume, so changes
 * appear after returning from the edit screen. Delete asks for confirmation and marks the record
 * for deletion with SyncSender. Only when the sync reports no error does it remove the local row,
 * clear DefaultTaxId on this user's products that pointed to it, and close.
 */
package com.ralnovex.paynet.activity;

import android.content.DialogInterface;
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

public class TaxRateViewActivity extends DatabaseActivity {
	/**
	 * Set by loadRec on every resume. The button handlers read it, and they can only run after
	 * that has happened.
	 */
	TaxRate tax_rate = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tax_rate_view);
        setTitle(getPaynetApplication().isLoggedIn() ? R.string.title_tax_rate_view : R.string.title_demo_tax_rate_view);

        Button deleteButton = (Button)findViewById(R.id.tax_rate_view_delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (preventOfflineModification()) return;
            	
            	showYesNo(R.string.tax_rate_delete_confirm, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	SyncSender ss = new SyncSender(getPaynetApplication(), getActivity(), new SyncSender.SyncListener() {
							@Override
							public BaseActivity getBaseActivity() {
								return TaxRateViewActivity.this.getActivity();
							}

							@Override
							public void syncFinished(boolean didError) {
								if(!didError) {
									// Local removal waits for the sync result, so on error the
									// rate stays in the database and the screen stays open.
									Util.deleteFromDB(getPaynetApplication(), tax_rate);
									// Products whose default tax was the deleted rate get an empty
									// DefaultTaxId, limited to the current user's rows.
									Util.execSQL(getPaynetApplication().getDB(), 
											"update product set DefaultTaxId = '' where Username = ? and DefaultTaxId = ?", 
											new Object[] { getPaynetApplication().getLoggedInUsername(), tax_rate.getId() });
									
									finish();
								}
							} 
		            	});
		                ss.markForDeletion(tax_rate);
		        	    ss.sync(); 
		            }
		        });
            }
        });
        
        Button editButton = (Button)findViewById(R.id.tax_rate_view_edit_btn);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (preventOfflineModification()) return;
            	
            	Bundle b = new Bundle();
            	b.putString("id", tax_rate.getId());
            	startActivity(TaxRateEditActivity.class, b);
            }
        });
    }
    
    public void onResume() {
    	super.onResume();
    	loadRec();
    }
    private void loadRec() {
    	// Expects the launching intent to carry the "id" extra, as both TaxRateListActivity and
    	// TaxRateEditActivity provide.
    	tax_rate = Util.initFromDB(getPaynetApplication(), TaxRate.class, getIntent().getExtras().getString("id"));
        ((TextView)findViewById(R.id.tax_rate_view_description)).setText(tax_rate.getDescription());
        ((TextView)findViewById(R.id.tax_rate_view_rate)).setText(tax_rate.getRate());
    }
}
