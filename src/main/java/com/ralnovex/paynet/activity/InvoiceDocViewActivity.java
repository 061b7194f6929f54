/*
 * Shows the shared invoice/quote document web view, changing only the screen title to the invoice
 * one.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;

import com.ralnovex.paynet.R;

public class InvoiceDocViewActivity extends InvoiceQuoteDocViewActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.title_invoice_document_view);
    }

}
