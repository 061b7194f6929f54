/*
 * A demo refund screen. After the inherited validate() passes, submission goes through
 * Util.pauseAndContinue. onStatusComplete saves an approved "CREDIT" DemoTransaction built from
 * fixed values plus populateDemoObj. It then opens the detail screen for the new id and clears the
 * form.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnovex.paynet.R;
import com.ralnovex.paynet.TransactionEditActivity;
import com.ralnovex.paynet.entity.DemoTransaction;
import com.ralnovex.paynet.ui.StatusListener;
import com.ralnovex.paynet.util.Util;

public class DemoRefundActivity extends TransactionEditActivity implements StatusListener
{
   @Override
   protected boolean hasTransactionId() { return true; }
   
   @Override
   protected int getContentView()
   {
      return R.layout.refund;
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      setTitle(R.string.title_demo_refund);
      Button submit = (Button)findViewById(R.id.refund_submit_btn);
      submit.setOnClickListener(new View.OnClickListener()  
      {
         public void onClick(View p) 
         {
            // Nothing happens on the tap unless validate() returns true.
            if(validate())
            {
               Util.pauseAndContinue(DemoRefundActivity.this);
            }
         }
      });
   }

   /**
    * retVal is unused. Every call stores a new approved credit.
    */
   public void onStatusComplete(Object retVal)
   {
      DemoTransaction trans = new DemoTransaction();
      trans.setAuthCode("W517");
      trans.setType("CREDIT");
      trans.setStatus("Transaction Approved");
      trans.setDateTime(Util.getDBDate());
      trans.setAvsResponse("Approved");
      trans.setReason("Transaction was approved");
      populateDemoObj(trans);
      String id = Util.saveToDB(getPaynetApplication(), trans);
      Bundle b = new Bundle();
      b.putString("id", id);
      startActivity(DemoTransactionDetailActivity.class, b);
      // The form is cleared after the detail screen is started, so returning here shows empty
      // fields.
      clearAll();
   }

}
