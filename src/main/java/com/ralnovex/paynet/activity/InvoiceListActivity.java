/*
 * Lists invoices. Tapping a row opens that invoice, and the new button opens a blank editor.
 * Records are reloaded on every resume.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralnovex.paynet.R;

public class InvoiceListActivity extends InvoiceQuoteListActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.simple_list_with_new);
        setTitle(R.string.title_invoice_list);
        ListView lv = (ListView)findViewById(R.id.list);
        // The row position indexes the inherited ids list, so ids must stay in the same order as
        // the list rows.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                Bundle b = new Bundle();
                b.putString("id", ids.get(position));
                startActivity(InvoiceViewActivity.class, b);
            }
        });
        Button newButton = (Button) findViewById(R.id.list_new_button);
        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Creating a new invoice is blocked whenever preventOfflineModification returns
                // true.
                if (!preventOfflineModification()) {
                    startActivity(InvoiceEditActivity.class);
                }
            }
        });
    }

    public void onResume() {
        super.onResume();
        // Reloading here, rather than once in onCreate, means changes made in screens opened from
        // this list appear on return.
        loadRecs(true);
    }
}
