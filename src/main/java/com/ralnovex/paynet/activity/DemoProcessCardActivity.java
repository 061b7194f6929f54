/*
 * A demo version of the card processing screen that never contacts a payment service. On submit it
 * builds an approved "SALE" DemoTransaction with fixed values and stores it locally. It then saves
 * the cart info and, in that callback, opens DemoTransactionDetailActivity for the new record. The
 * refund button opens DemoRefundActivity, and the void button is hidden. A features dialog may
 * show on first entry.
 */
package com.ralnovex.paynet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ralnovex.paynet.CartListenerActivity;
import com.ralnovex.paynet.ProcessEditActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.DemoTransaction;
import com.ralnovex.paynet.ui.StatusListener;
import com.ralnovex.paynet.util.GenericCallbackListener;
import com.ralnovex.paynet.util.Util;

public class DemoProcessCardActivity extends ProcessEditActivity implements StatusListener, CartListenerActivity
{
   @Override
   protected boolean showCCHint()
   {
      return true;
   }
   
   @Override
   protected boolean requireCCNum() { return false; }
   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      setTitle(R.string.title_demo_process_card);
      Button refundBtn = (Button)findViewById(R.id.transaction_edit_refund_btn);
      refundBtn.setOnClickListener(new Button.OnClickListener() {
         public void onClick(View p) {
            startActivity(DemoRefundActivity.class);
         }
      });
      Button voidBtn = (Button)findViewById(R.id.transaction_edit_void_btn); 
      // GONE hides the void button and also removes its space from the layout.
      voidBtn.setVisibility(View.GONE);
      Bundle extras = getIntent().getExtras();
      // getBoolean returns false when the key is missing. The splash therefore needs an explicit
      // true extra and an unset SuppressDemoSplash setting.
      if(extras != null && extras.getBoolean("init_demo_splash") && !Util.getSettingBool(getPaynetApplication(), "SuppressDemoSplash"))
      {
         try
         {
            View content = getLayoutInflater().inflate(R.layout.demo_features, null);
            CheckBox cb = (CheckBox)content.findViewById(R.id.demo_features_do_not_show);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
               {
                  // The choice is saved on every check change, not when OK is pressed, so closing
                  // the dialog any way keeps it.
                  Util.saveSetting(getPaynetApplication(), "SuppressDemoSplash", isChecked);
               }
            });
            WebView wv = (WebView)content.findViewById(R.id.demo_features_webview);
            // The page is loaded from the app's bundled assets.
            wv.loadUrl("file:///android_asset/reference_demo_features.html");
            new AlertDialog.Builder(this)
               .setTitle("Demo Features")
               .setView(content)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which)  { } })
              .show();
         }
         catch(Exception ex) { ex.printStackTrace(); }
      }
   }

   @Override
   protected int getContentView()
   {
      return R.layout.process;
   }
   
   /**
    * retVal is ignored. Every call produces the same approved sale, whatever triggered it.
    */
   public void onStatusComplete(Object retVal)
   {
      DemoTransaction trans = new DemoTransaction();
      // Fixed demo values. The other fields are filled in by populateDemoObj before the save.
      trans.setAuthCode("W517");
      trans.setType("SALE");
      trans.setStatus("Transaction Approved");
      trans.setDateTime(Util.getDBDate());
      trans.setAvsResponse("Transaction was approved");
      trans.setReason("Approved");
      populateDemoObj(trans);
      // Final so the cart callback below can put this id into the detail screen's extras.
      final String id = Util.saveToDB(getPaynetApplication(), trans);

      // The detail screen opens only after the cart info is saved under the new transaction id.
      saveShoppingCartInfo(trans, this, id, new GenericCallbackListener() {
         public void callback()
         {
            Bundle b = new Bundle();
            b.putString("id", id);
            startActivity(DemoTransactionDetailActivity.class, b);

            // Completion work is triggered with a callback that does nothing.
            postTransactionComplete(new GenericCallbackListener() { public void callback() {} });
         }
      });
   }

   
   @Override
   protected void submitProcessTransaction()
   {
      // With no card number the sale completes at once. Otherwise control goes to
      // Util.pauseAndContinue with this screen.
      if(ccNum.getText().length() == 0)
      {
         onStatusComplete(null);
      }
      else Util.pauseAndContinue(this);
   }
   
   @Override
  protected boolean hasManualTransactionWarningEnabled() {
    return false;
  }
}
