/*
 * Lists the logged-in user's tax rates, sorted case-insensitively by description. Tapping a row
 * opens TaxRateViewActivity with that row's id, and New opens the edit screen unless offline
 * modification is blocked. The list is rebuilt in onResume, so coming back from an edit or a
 * delete shows current data.
 */
package com.ralnovex.paynet.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.TaxRate;

import java.util.ArrayList;

public class TaxRateListActivity extends DatabaseActivity {
	/**
	 * Parallel to the displayed strings: ids.get(i) is the record shown at row i. Both lists are
	 * filled in the same loop and rebuilt together in onResume.
	 */
	ArrayList<String> ids = null;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.simple_list_with_new);
        setTitle(getPaynetApplication().isLoggedIn() ? R.string.title_tax_rate_list : R.string.title_demo_tax_rate_list);

        final ListView lv = (ListView)findViewById(R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle b = new Bundle();
                b.putString("id", ids.get(position));
                startActivity(TaxRateViewActivity.class, b);
            }
        });
        
        Button newButton = (Button)findViewById(R.id.list_new_button);
        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (preventOfflineModification()) return;
            	
            	startActivity(TaxRateEditActivity.class);
            }
        });
    }
    
    public void onResume() {
    	super.onResume();

        ids = new ArrayList<String>();
        
        ArrayList<String> arr = new ArrayList<String>();
        Cursor c = getPaynetApplication().getDB().rawQuery("select ID, Description, Rate from tax_rates where Username = ? order by upper(Description)", 
				new String[] { getPaynetApplication().getLoggedInUsername() } );
		// moveToFirst returns false when the query finds no rows. The lists then stay empty and
		// the ListView shows nothing.
		if(c.moveToFirst()) {
			do {
				// Columns follow the select order: 0 is ID, 1 is Description and 2 is Rate.
				arr.add(TaxRate.getTaxRateForDisplay(c.getString(1), c.getString(2)));
				ids.add(c.getString(0));
			} while(c.moveToNext());
		}
		// The cursor is closed once its rows are copied into the two lists, since the adapter uses
		// only the copied strings.
		c.close();
        
        final ListView lv = (ListView)findViewById(R.id.list);
        
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arr.toArray(new String[] { })));


    }


}
