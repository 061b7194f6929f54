/*
 * Loads one customer into an editable form, checks the entries on save, copies them back into the
 * same object, stores it locally and then syncs it. The id extra stays null when the intent has no
 * extras or no "id" key, and that value goes straight to Util.initFromDB. onCreate fills the
 * shared customer field, and the save listener later changes it. The sync callback reads its id to
 * open the view screen. The edit screen closes only after a sync with no error.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.Customer;
import com.ralnovex.paynet.util.SyncSender;
import com.ralnovex.paynet.util.Util;

public class CustomerEditActivity extends DatabaseActivity
{
   /**
    * Holds the record shown in the form. onCreate sets it, the save click fills it from the
    * fields, and the sync callback reads its id.
    */
   Customer customer = null;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.customer_edit);
      // The title depends on the login state, so the same screen serves both logged-in and demo
      // use.
      setTitle(getPaynetApplication().isLoggedIn() ? R.string.title_customer_edit : R.string.title_demo_customer_edit);
      String id = null;
      Bundle extras = getIntent().getExtras();
	   if(extras != null)
	   {
		   if(extras.containsKey("id"))
		   {
		      id = extras.getString("id");
		   }
	   }
	   
	   // id may still be null here when the screen was started without an "id" extra.
	   customer = Util.initFromDB(getPaynetApplication(), Customer.class, id);
	   ((TextView)findViewById(R.id.customer_edit_firstname)).setText(customer.getFirstName());
	   ((TextView)findViewById(R.id.customer_edit_lastname)).setText(customer.getLastName());
      ((TextView)findViewById(R.id.customer_edit_address)).setText(customer.getPersonalStreet());
      ((TextView)findViewById(R.id.customer_edit_city)).setText(customer.getPersonalCity());
      ((TextView)findViewById(R.id.customer_edit_state)).setText(customer.getPersonalState());
      ((TextView)findViewById(R.id.customer_edit_zip)).setText(customer.getPersonalZip());
      ((TextView)findViewById(R.id.customer_edit_email)).setText(customer.getEmail());
      ((TextView)findViewById(R.id.customer_edit_phone)).setText(customer.getHomePhone());
      ((TextView)findViewById(R.id.customer_edit_mobile)).setText(customer.getMobilePhone());
      ((TextView)findViewById(R.id.customer_edit_notes)).setText(customer.getNotes());
      TextView tf = (TextView)findViewById(R.id.top_title);
      // The layout text is parsed as HTML. Any links in it only respond to taps because of the
      // movement method set on the next line.
      tf.setText(Html.fromHtml(tf.getText().toString()));
      tf.setMovementMethod(LinkMovementMethod.getInstance());
      Button btn = (Button)findViewById(R.id.customer_edit_save_btn);
	   btn.setOnClickListener(new View.OnClickListener()  
      {
         public void onClick(View p) 
         {
        	   // The save stops here whenever preventOfflineModification returns true, so no
        	   // validation or changes happen.
        	   if (preventOfflineModification()) return;
        	   // Last name is checked before first name. When both are empty, only the last-name
        	   // alert appears.
        	   if(((TextView)findViewById(R.id.customer_edit_lastname)).getText().length() == 0)
        	   {
        	      showAlert("Please enter the last name");
        	   }
        	   else if(((TextView)findViewById(R.id.customer_edit_firstname)).getText().length() == 0)
               {
        		   showAlert("Please enter the first name");
               }
        	   else
        	   {
        	      String email = ((TextView)findViewById(R.id.customer_edit_email)).getText().toString();
        	      // An empty email is accepted. Only non-empty text goes through
        	      // Util.isValidEmail, so "" passes straight to the save branch.
        	      if(email.length() > 0 && !Util.isValidEmail(email))
        	      {
        	         showAlert("Invalid email format.");
        	      }
        	      else
        	      {
        	         // Fields are copied only after every check has passed. A failed check leaves
        	         // the customer object exactly as loaded.
        	         customer.setLastName(((TextView)findViewById(R.id.customer_edit_lastname)).getText().toString());
                  customer.setFirstName(((TextView)findViewById(R.id.customer_edit_firstname)).getText().toString());
                  customer.setPersonalStreet(((TextView)findViewById(R.id.customer_edit_address)).getText().toString());
                  customer.setPersonalCity(((TextView)findViewById(R.id.customer_edit_city)).getText().toString());
                  customer.setPersonalState(((TextView)findViewById(R.id.customer_edit_state)).getText().toString());
                  customer.setPersonalZip(((TextView)findViewById(R.id.customer_edit_zip)).getText().toString());
                  customer.setEmail(email);
                  customer.setHomePhone(((TextView)findViewById(R.id.customer_edit_phone)).getText().toString());
                  customer.setMobilePhone(((TextView)findViewById(R.id.customer_edit_mobile)).getText().toString());
                  customer.setNotes(((TextView)findViewById(R.id.customer_edit_notes)).getText().toString());
                  // The record is stamped with the logged-in username, which is the value
                  // CustomerListActivity filters on.
                  customer.setUsername(getPaynetApplication().getLoggedInUsername());
                  // The local save happens before the sync starts, so the edited record stays in
                  // the database even if the sync reports an error.
                  Util.saveToDB(getPaynetApplication(), customer);
                  SyncSender ss = new SyncSender(getPaynetApplication(), getActivity(), new SyncSender.SyncListener() {
                     public BaseActivity getBaseActivity() { return getActivity(); }
            
                     public void syncFinished(boolean didError)
                     {
                        // On a sync error nothing happens here, and the user stays on the edit
                        // screen with the entered values.
                        if(!didError)
                        {
                           Bundle b = new Bundle();
                           b.putString("id", customer.getId());
                           // The customer is reopened in the view screen by its id, and this edit
                           // screen is then finished.
                           reloadActivity(CustomerViewActivity.class, b);
                           finish();
                        }
                     }
                  });
                  // The record must be queued with addToSync before sync() runs, or there is
                  // nothing to send.
                  ss.addToSync(customer);
                  ss.sync();
        	      }
        	   }
         }
      });
   }
}
