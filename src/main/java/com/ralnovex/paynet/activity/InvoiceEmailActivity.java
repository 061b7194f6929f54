/*
 * Invoice variant of the shared email screen. It adds a preview button that opens the rendered
 * invoice document.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnovex.paynet.R;

public class InvoiceEmailActivity extends InvoiceQuoteEmailActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.title_invoice_email);
        Button previewButton = (Button) findViewById(R.id.invoice_previewbtn);
        // The inherited invoiceId is passed as the "id" extra, which InvoiceQuoteDocViewActivity
        // reads to build its document URL.
        previewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("id", invoiceId);
                startActivity(InvoiceDocViewActivity.class, b);
            }
        });
    }

}
