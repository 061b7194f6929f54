/*
 * Shows a stored demo transaction through the getters that TransactionDetailCommonActivity reads.
 * Each getter reads the demo record loaded from the "id" extra. Voiding saves a copy of the shown
 * record as a new "VOID" entry. It then opens that entry and closes this screen. Cash transactions
 * hide the void button.
 */
package com.ralnovex.paynet.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ralnovex.paynet.R;
import com.ralnovex.paynet.TransactionDetailCommonActivity;
import com.ralnovex.paynet.entity.DemoTransaction;
import com.ralnovex.paynet.entity.TransactionBase;
import com.ralnovex.paynet.util.Util;

public class DemoTransactionDetailActivity extends TransactionDetailCommonActivity
{
   /**
    * Loaded in onCreate before setup() runs. All getters below read it, so it must be set first.
    */
   DemoTransaction demo = null;
   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      setTitle(R.string.title_demo_transaction_details);
      Bundle extras = getIntent().getExtras();
      demo = Util.initFromDB(getPaynetApplication(), DemoTransaction.class, extras.getString("id"));
      // setup() comes after the load because it reads the getters, which use demo.
      setup();
      if(Util.isCashTransaction(demo))
      {
         this.findViewById(R.id.transaction_details_void_btn).setVisibility(View.GONE);
      }
   }
   
   @Override
   protected void handleVoid()
   {
      showYesNo("Would you like to Void this Transaction?", new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which) 
         {
            // The displayed object itself is changed: its id is cleared and its type and time
            // replaced. The id that saveToDB returns is the one opened afterwards.
            demo.clearId();
            demo.setType("VOID");
            demo.setDateTime(Util.getDBDate());
            final String voidId = Util.saveToDB(getPaynetApplication(), demo);
            showAlert("Void approved", new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which) 
               {
                  Bundle b = new Bundle();
                  b.putString("id", voidId);
                  startActivity(DemoTransactionDetailActivity.class, b);
                  // This screen finishes after the void's detail screen opens, because its
                  // in-memory record now holds the VOID values.
                  finish();
               }
            });
         }
      });
   }

   @Override
   public String getStatus() { return demo.getStatus(); }

   @Override
   public String getTransId() { return demo.getId(); }

   @Override
   public String getDateTime() { return demo.getDateTime();  }

   @Override
   public String getType() { return demo.getType(); }
   
   @Override
   public String getCreditCard() { return demo.getCreditCard(); }

   @Override
   public String getAvsResponse() { return demo.getAvsResponse(); }

   @Override
   public String getReason() { return demo.getReason(); }

   @Override
   public String getName() { return demo.getName(); }

   @Override
   public String getEmail() { return demo.getEmail(); }

   @Override
   public String getAddress() { return demo.getAddress(); }

   @Override
   public String getCity() { return demo.getCity(); }

   /**
    * The base class's state/province field maps to the record's state.
    */
   @Override
   public String getStateProvince() { return demo.getState(); }

   @Override
   public String getZip() { return demo.getZip(); }

   @Override
   public String getAmount() { return demo.getAmount(); }

   @Override
   public String getAuthCode() { return demo.getAuthCode(); }

   @Override
   public String getTip()
   {
      return demo.getTip();
   }

   @Override
   public TransactionBase getRawTrans()
   {
      // Returns the loaded record itself, not a copy.
      return demo;
   }
   
   @Override
   protected void handlePrint() 
   { 
      // Printing here is just printReceipt, with nothing specific to the demo.
      printReceipt(); 
   }
}
