/*
 * Refund screen built on TransactionEditActivity. On submit it stops if offline modification is
 * blocked or validation fails. It then fills a request with the shared transaction fields, marks
 * it as a CREDIT tied to the earlier transaction's record number and approval code, and posts it
 * to process.php. ProcessCardHttpListener handles the reply.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnovex.paynet.R;
import com.ralnovex.paynet.TransactionEditActivity;
import com.ralnovex.paynet.entity.Transaction;
import com.ralnovex.paynet.ui.ProcessCardHttpListener;
import com.ralnovex.paynet.util.Util;

import java.util.HashMap;

public class RefundActivity extends TransactionEditActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_refund);

        Button refundSubmitBtn = (Button)findViewById(R.id.refund_submit_btn);
        refundSubmitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (preventOfflineModification()) return;

                if (!validate()) return;

                HashMap<String,Object> h = new HashMap<String,Object>();
                // populateProcessHash runs first, so the fixed keys written after it replace any
                // entries with the same names.
                populateProcessHash(h);
                h.put("id", "1");
                h.put("Tr_Type", "CREDIT");
                Transaction previousTrans = getPreviousTrans();
                // These two values from the earlier transaction are what link this credit to the
                // sale being refunded.
                h.put("recordNumber", previousTrans.getRecordNumber());
                h.put("approvNum", previousTrans.getAuthCode());

                Util.invokeHttp(getPaynetApplication(),
                        "process.php",
                        h,
                        new ProcessCardHttpListener(RefundActivity.this, "CREDIT", false, false));
            }
        });
    }

	@Override
	protected boolean hasTransactionId() {
		return true;
	}

	@Override
	protected int getContentView() {
		return R.layout.refund;
	}

}
