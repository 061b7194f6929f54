/*
 * Shows one customer, loaded by the "id" extra, and offers delete, edit and transact actions. The
 * record is reloaded in onResume, so values saved in CustomerEditActivity appear on return. Delete
 * asks for confirmation and then sends the deletion through SyncSender. The local row is removed
 * only when the sync reports no error. Edit and delete are blocked by preventOfflineModification,
 * while transact is not.
 */
package com.ralnovex.paynet.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.Customer;
import com.ralnovex.paynet.util.SyncSender;
import com.ralnovex.paynet.util.Util;

public class CustomerViewActivity extends DatabaseActivity
{
   /**
    * Null until the first onResume runs loadRec. Every button handler reads this field.
    */
   Customer customer = null;
   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.customer_view);
      setTitle(getPaynetApplication().isLoggedIn() ? R.string.title_customer_view : R.string.title_demo_customer_view);
      Button del = (Button)findViewById(R.id.customer_view_delete_btn);
      del.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View p) {
          		if (preventOfflineModification()) return;
          		showYesNo(R.string.customer_delete_confirm, new DialogInterface.OnClickListener() 
               {
                  public void onClick(DialogInterface dialog, int which) 
                  {
                     // The local delete waits for the sync result. On an error the record stays in
                     // the database and the screen stays open.
                     SyncSender ss = new SyncSender(getPaynetApplication(), getActivity(), new SyncSender.SyncListener() {
                        public BaseActivity getBaseActivity() { return getActivity(); }
                            
                        public void syncFinished(boolean didError)
                        {
                           if(!didError)
                           {
                              Util.deleteFromDB(getPaynetApplication(), customer);
                              finish();
                           }
                        }
                     });
                     // The customer is marked for deletion before sync() runs, so the sync carries
                     // the removal.
                     ss.markForDeletion(customer);
                     ss.sync();
                  }
               });
          	}
      });
      Button edit = (Button)findViewById(R.id.customer_view_edit_btn);
      edit.setOnClickListener(new View.OnClickListener() {
      	public void onClick(View p) {
      		if (preventOfflineModification()) return;
      		Bundle b = new Bundle();
            b.putString("id", customer.getId());
      		startActivity(CustomerEditActivity.class, b);
      	}
      });
      Button trans = (Button)findViewById(R.id.customer_view_transact_btn);
      trans.setOnClickListener(new View.OnClickListener() {
      	public void onClick(View p) {
      		// No offline check here. The loaded customer is passed on for a transaction.
      		resumeCartListenerActivity(customer);
      	}
      });
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      // Reloading on each resume replaces the customer field with the stored copy, discarding any
      // stale in-memory values.
      loadRec();
   }
   
   private void loadRec()
   {
      // This needs an "id" extra. When the intent carries no extras, getExtras returns null and
      // this call throws.
      customer = Util.initFromDB(getPaynetApplication(), Customer.class, getIntent().getExtras().getString("id"));
      ((TextView)findViewById(R.id.customer_view_name)).setText(customer.getLastName() + ", " + customer.getFirstName());
      ((TextView)findViewById(R.id.customer_view_address)).setText(customer.getPersonalStreet());
      ((TextView)findViewById(R.id.customer_view_city)).setText(customer.getPersonalCity());
      ((TextView)findViewById(R.id.customer_view_state)).setText(customer.getPersonalState());
      ((TextView)findViewById(R.id.customer_view_zip)).setText(customer.getPersonalZip());
      ((TextView)findViewById(R.id.customer_view_email)).setText(customer.getEmail());
      ((TextView)findViewById(R.id.customer_view_phone)).setText(customer.getHomePhone());
      ((TextView)findViewById(R.id.customer_view_mobile)).setText(customer.getMobilePhone());
      ((TextView)findViewById(R.id.customer_view_notes)).setText(customer.getNotes());
   }
}
