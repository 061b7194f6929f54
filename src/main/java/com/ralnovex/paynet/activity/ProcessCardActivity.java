package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnovex.paynet.ProcessEditActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.Transaction;
import com.ralnovex.paynet.ui.ProcessCardHttpListener;
import com.ralnovex.paynet.util.Util;

import java.util.HashMap;

/**
 * Card-processing screen. A blank card number is treated as a cash sale, which is never posted to
 * the server.
 */
public class ProcessCardActivity extends ProcessEditActivity
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_process_card);

		// add refund button listener
		((Button) findViewById(R.id.transaction_edit_refund_btn))
				.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startActivity(RefundActivity.class); } });

		// add void button listener
		((Button) findViewById(R.id.transaction_edit_void_btn))
				.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startActivity(VoidActivity.class); } });
	}

	@Override
	protected int getContentView()
	{
		return R.layout.process;
	}

	/**
	 * The card number is optional so that cash sales, entered with a blank number, can be
	 * submitted.
	 */
	@Override protected boolean requireCCNum() { return false; }

	@Override protected void submitProcessTransaction()
	{
		// get the transaction data and POST it
		HashMap<String,Object> h = new HashMap<String,Object>();
		populateProcessHash(h);

		// Cash path: the result is built locally and passed to the same listener with a null
		// response, so no HTTP request is made.
		if (ccNum.getText().length() == 0)
		{
			// if there is no cc number, it's a cash transaction
			Transaction trans = new Transaction();
			trans.setAuthCode("CASH");
			trans.setStatus("Transaction Approved");
			trans.setDateTime(Util.getDBDate());
			trans.setAvsResponse("Transaction was approved");
			trans.setReason("Approved");
			trans.setRecordNumber("0");
			trans.setUsername(getPaynetApplication().getLoggedInUsername());
			trans.setAmount((String) h.get("Amount"));
			trans.setCreditCard((String) h.get("CC_Number"));
			trans.setName((String) h.get("Name"));
			trans.setAddress((String) h.get("Street"));
			trans.setCity((String) h.get("City"));
			trans.setState((String) h.get("State"));
			trans.setZip((String) h.get("Zip"));
			trans.setEmail((String) h.get("Email"));
			trans.setTip((String) h.get("Tip"));

			// Uses the same "SALE" listener as the card path, so cash and card results go through
			// one response handler.
			ProcessCardHttpListener ph = new ProcessCardHttpListener(this, "SALE", false, true);
			ph.setCashTransaction(trans);
			ph.processResponse(null);
		}
		else
		{
			// Card path: posts the populated hash to process.php, and the listener handles the
			// reply.
			Util.invokeHttp(getPaynetApplication(), "process.php", h, new ProcessCardHttpListener(this, "SALE", true, true));
		}

	}

	/**
	 * The warning is shown only for keyed-in card entries: never when mag data is present, never
	 * for cash, and never when the setting hides it.
	 */
	@Override
	protected boolean hasManualTransactionWarningEnabled()
	{
		// if no magdata exists, and the CC number is not blank (so that cash payments do not have the warning), and the warning is not disabled in settings
		return (!hasMagData() && ccNum.getText().length() != 0 && !Util.getSettingBool(getPaynetApplication(), "HideManualTransactionWarning"));
	}


}
