/*
 * Invoice variant of the shared invoice/quote editor. It sets the title, hides the paid row,
 * reports itself as an invoice, and supplies the invoice status choices.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;

import com.ralnovex.paynet.R;

import java.util.Arrays;
import java.util.List;

public class InvoiceEditActivity extends InvoiceQuoteEditActivity {

    /**
     * These are the invoice statuses, in the order they are offered.
     */
    private static final String[] statuses = {"Draft", "Approved", "Sent", "Partially Paid", "Fully Paid"};
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.title_invoice_edit);
        // The paid row from the shared layout is hidden on this screen.
        findViewById(R.id.invoice_edit_paid_row).setVisibility(View.GONE);
    }

    @Override
    public boolean isInvoice() {
        return true;
    }

    @Override
    public List<String> getStatusOptions() {
        return Arrays.asList(statuses);
    }
}
