/*
 * Builds the main menu as a sectioned list whose entries depend on whether a user is logged in,
 * and dispatches taps by list position to the matching screen, web page or action. reloadData
 * rebuilds the list on every resume, so logging in or out elsewhere changes the menu when the user
 * comes back. onItemClick checks the login state again and must follow the same layout as
 * reloadData, because it decodes taps purely by position. When started with show_whats_new set, it
 * also shows a dialog rendered from an HTML asset.
 */
package com.ralnovex.paynet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.adapter.TextHeaderAdapter;
import com.ralnovex.paynet.util.Util;

public class MainMenuActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        
        setContentView(R.layout.simple_list);
        setTitle(R.string.title_main_menu);
        
        ListView lv = (ListView) findViewById(R.id.list);
        // Taps are handled by this activity's onItemClick, registered once here, while the adapter
        // behind the list is replaced on each resume.
        lv.setOnItemClickListener(this);
        
        Bundle extras = getIntent().getExtras();
        // Extras may be absent; the dialog is shown only when the flag is present and true.
        if (extras != null && extras.getBoolean("show_whats_new") == true) {
        	try {
	        	TextView message = new TextView(this);
	        	message.setTextColor(Color.WHITE);
	        	message.setPadding(10,10,10,10);
	        	// Reads whats_new.html from the app's assets and renders it as HTML;
	        	// LinkMovementMethod makes links in it respond to taps.
	        	message.setText(Util.getHtmlFromFile(getAssets().open("whats_new.html")));
	        	message.setMovementMethod(LinkMovementMethod.getInstance());
	        	new AlertDialog.Builder(this)
	            .setTitle("What's New")
	            .setView(message)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// do nothing
	                }
	            })
	            .show();
        	} catch (Exception ex) {
        		// Any failure, such as a missing or unreadable asset, is only printed and the menu
        		// opens without the dialog.
        		ex.printStackTrace();
        	}
        }
    }	
    
	@Override 
	public void onResume() {
		super.onResume();
		// Rebuilt on each resume rather than once in onCreate so the sections reflect the current
		// login state.
		reloadData();
	}
	    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
   			// Back exits the whole app, and the key is still passed to the default handling
   			// afterwards.
   			getPaynetApplication().exitApp();
    	}
    	return super.onKeyDown(keyCode, event);
    }    
    
    private void reloadData() {
        ListView lv = (ListView) findViewById(R.id.list);
        // Each section's items start one position after the slot following the previous section's
        // last item, as the case numbers in onItemClick show; the order of sections and strings
        // here fixes those numbers.
        TextHeaderAdapter adapter = new TextHeaderAdapter(getLayoutInflater());        
        
        if (this.getPaynetApplication().isLoggedIn()) {
            adapter.addSection(getResources().getString(R.string.main_menu_get_started), 
                    new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, 
                            new String [] {
                    		getResources().getString(R.string.main_menu_about_us),
                    		getResources().getString(R.string.main_menu_business_info),
                            }));
                 
            
            // Logged-in layout: positions 1-2 above, then 4-13 here from Change Password to
            // Quotes, then 15-17 for support; 0, 3 and 14 are not handled.
            adapter.addSection(getResources().getString(R.string.main_menu_paynet_mobile), 
                            new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, 
                                    new String[] {
                                    		getResources().getString(R.string.main_menu_change_password),
                                    		getResources().getString(R.string.main_menu_process_card),
                                    		getResources().getString(R.string.main_menu_settings),
                                    		getResources().getString(R.string.main_menu_tax_rates),
                                    		getResources().getString(R.string.main_menu_logout),
                                    		getResources().getString(R.string.main_menu_logs),
                            				getResources().getString(R.string.main_menu_customers),
                            				getResources().getString(R.string.main_menu_products),
                            				getResources().getString(R.string.main_menu_invoices),
                            				getResources().getString(R.string.main_menu_quotes)}));
                            
            adapter.addSection(getResources().getString(R.string.main_menu_support), 
                            new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, 
                                    new String[] {
                                    		getResources().getString(R.string.main_menu_reference_guide),
                                    		getResources().getString(R.string.main_menu_feedback),
                                    		getResources().getString(R.string.main_menu_contact_us)}));
        } else {
            // Logged-out layout: 1-4 get started, 6-12 from Activate to Products, 14-16 support;
            // 0, 5 and 13 are not handled. Invoices, quotes, change password and logout appear
            // only when logged in.
            adapter.addSection(getResources().getString(R.string.main_menu_get_started), 
                    new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, 
                            new String [] {
                    		getResources().getString(R.string.main_menu_about_us),
                    		getResources().getString(R.string.main_menu_business_info),
                    		getResources().getString(R.string.main_menu_demo),
                    		getResources().getString(R.string.main_menu_open_account),
                            }));
            
            adapter.addSection(getResources().getString(R.string.main_menu_paynet_mobile), 
                    new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, 
                            new String[] {
                            		getResources().getString(R.string.main_menu_activate),
                            		getResources().getString(R.string.main_menu_settings),
                            		getResources().getString(R.string.main_menu_tax_rates),
                            		getResources().getString(R.string.main_menu_login),
                            		getResources().getString(R.string.main_menu_logs),
                    				getResources().getString(R.string.main_menu_customers),
                    				getResources().getString(R.string.main_menu_products)}));
            
            adapter.addSection(getResources().getString(R.string.main_menu_support), 
                    new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, 
                            new String[] {
                            		getResources().getString(R.string.main_menu_reference_guide),
                            		getResources().getString(R.string.main_menu_feedback),
                            		getResources().getString(R.string.main_menu_contact_us)}));
        }
            
        // The fresh adapter replaces the previous one, so no list state carries over between
        // resumes.
        lv.setAdapter(adapter);   
        adapter.notifyDataSetChanged();
	}
	

    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    	// Decoded against whichever layout reloadData built for the same login state; any menu
    	// string inserted or removed there shifts every case after it.
    	if (getPaynetApplication().isLoggedIn()) {
	        
	            // Example: Settings is the third entry after slot 3, so 3 + 3 = 6 opens
	            // SettingsActivity; logged out it is the second entry after slot 5, so it is
	            // handled as 7 below.
	            switch (position) {
	            
	            	case 1: startActivity(AboutUsActivity.class);break;
	            	case 2: startActivity(BusinessInfoActivity.class);break;
	            	case 4: {
	            		Bundle b = new Bundle();
	            		b.putString("username", getPaynetApplication().getLoggedInUsername());
	            		startActivity(ChangePasswordActivity.class,b);
	            		break;
	            	}
	                // Process Card and the transaction log go through reloadActivityFromRoot, not
	                // startActivity like most entries.
	                case 5: reloadActivityFromRoot(ProcessCardActivity.class);break;
	                case 6: startActivity(SettingsActivity.class);break;
	                case 7: startActivity(TaxRateListActivity.class); break;
	                case 8: getPaynetApplication().logoff(MainMenuActivity.this); break;
	                // The log entry passes the application's transaction activity along with
	                // TransactionLogActivity.
	                case 9: reloadActivityFromRoot(getPaynetApplication().getTransactionActivity(),TransactionLogActivity.class);break;
	                case 10: startActivity(CustomerListActivity.class); break;
	                case 11: startActivity(ProductListActivity.class); break;
	                case 12: startActivity(InvoiceListActivity.class); break;
	                case 13: startActivity(QuoteListActivity.class); break;
	                case 15: {
	        			// The reference guide is not a screen here: it opens the support web page
	        			// in whatever app handles ACTION_VIEW.
	        			Intent intent = new Intent(Intent.ACTION_VIEW);
	        			intent.setData(Uri.parse("http://vendor.example/mobile/android-support"));
	        			startActivity(intent);	                	
	                    break;
	                }
	                case 16: startActivity(FeedbackActivity.class);break;
	                case 17: startActivity(ContactUsActivity.class); break;
	            }
    	} else {
            switch (position) {
            	case 1: startActivity(AboutUsActivity.class);break;
            	case 2: startActivity(BusinessInfoActivity.class);break;
                case 3: {
            		Bundle b = new Bundle();
            		// The demo screen is reached from the root with init_demo_splash set to true
            		// in its extras.
            		b.putBoolean("init_demo_splash", true);
                    reloadActivityFromRoot(DemoProcessCardActivity.class,b); 
                    break;
                }
            	case 4: startActivity(OpenAccountActivity.class);break;
            	case 6: startActivity(ActivateAccountActivity.class);break;
                case 7: startActivity(SettingsActivity.class);break;
                case 8: startActivity(TaxRateListActivity.class); break;
                case 9: startActivity(LoginActivity.class);break;
                case 10: reloadActivityFromRoot(getPaynetApplication().getTransactionActivity(),TransactionLogActivity.class);break;
                case 11: startActivity(CustomerListActivity.class); break;
                case 12: startActivity(ProductListActivity.class); break;
                case 14: {
        			Intent intent = new Intent(Intent.ACTION_VIEW);
        			intent.setData(Uri.parse("http://vendor.example/mobile/android-support"));
        			startActivity(intent);
                	break;
                }
                case 15: startActivity(FeedbackActivity.class);break;
                case 16: startActivity(ContactUsActivity.class); break;
            }    		
    	}
    }    
}
