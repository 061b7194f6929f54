/*
 * Edits app-wide preferences. onCreate loads each stored value into its checkbox or text field,
 * and the save button writes all of them back through Util.saveSetting and then closes the screen.
 * Either email field may be left empty, but a non-empty one must pass Util.isValidEmail before
 * anything is saved. A bad address therefore leaves every setting unchanged. The Facebook feedback
 * option is always shown but can only be changed when the user is logged in.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.util.Util;

public class SettingsActivity extends BaseActivity {
	
	/**
	 * These view fields are assigned after the save listener is registered, but they are only read
	 * inside onClick, which runs after onCreate has finished, so they are already set by then.
	 */
	CheckBox addToDbCheck = null;
	CheckBox enableTips = null;
	CheckBox hideManualTransactionWarning = null;
	TextView autoEmailReceipt = null;
	TextView eprintEmailReceipt = null;
	CheckBox enableFacebookFeedback = null;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.settings);

        setTitle(getPaynetApplication().isLoggedIn() ? R.string.title_settings : R.string.title_demo_settings);
        
        Button saveButton = (Button)findViewById(R.id.settings_save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	if (preventOfflineModification()) return;
            	
            	String email = autoEmailReceipt.getText().toString();
        		// The auto-email address is checked first. If it fails, the ePrint address is not
        		// checked, and both failures show the same message.
        		if(email.length() > 0 && !Util.isValidEmail(email)) {
        			showAlert("Please enter a valid email address.");
        		} else {
        			String eprintEmail = eprintEmailReceipt.getText().toString();
        			if(eprintEmail.length() > 0 && !Util.isValidEmail(eprintEmail)) {
        				showAlert("Please enter a valid email address.");
        			} else {
        				// All six settings are written only after both addresses pass. The keys
        				// must match the ones read back below, or a saved value would not
        				// reappear.
        				Util.saveSetting(getPaynetApplication(), "AutoSaveNewCustomersToDB", addToDbCheck.isChecked());
        				Util.saveSetting(getPaynetApplication(), "EnableTips", enableTips.isChecked());
        				Util.saveSetting(getPaynetApplication(), "HideManualTransactionWarning", hideManualTransactionWarning.isChecked());
        				Util.saveSetting(getPaynetApplication(), "AutoEmailReceiptsTo", email);
        				Util.saveSetting(getPaynetApplication(), "ePrintReceiptsTo", eprintEmail);
        				Util.saveSetting(getPaynetApplication(), "EnableFacebookFeedback", enableFacebookFeedback.isChecked());
        				finish();
        			}
        		}
            }
        });
        
        addToDbCheck = (CheckBox)findViewById(R.id.settings_add_to_db);
        addToDbCheck.setChecked(Util.getSettingBool(getPaynetApplication(), "AutoSaveNewCustomersToDB"));
        
        enableTips = (CheckBox)findViewById(R.id.settings_enable_tips);
        enableTips.setChecked(Util.getSettingBool(getPaynetApplication(), "EnableTips"));
        
        hideManualTransactionWarning = (CheckBox)findViewById(R.id.settings_hide_manual_transaction_warning);
        hideManualTransactionWarning.setChecked(Util.getSettingBool(getPaynetApplication(), "HideManualTransactionWarning"));
        
        autoEmailReceipt = (TextView)findViewById(R.id.settings_email_receipt_txt);
        autoEmailReceipt.setText(Util.getSetting(getPaynetApplication(), "AutoEmailReceiptsTo"));
        
        eprintEmailReceipt = (TextView)findViewById(R.id.settings_eprint_receipt_txt);
        eprintEmailReceipt.setText(Util.getSetting(getPaynetApplication(), "ePrintReceiptsTo"));
        
        enableFacebookFeedback = (CheckBox)findViewById(R.id.settings_enable_facebook_feedback);
        enableFacebookFeedback.setChecked(Util.getSettingBool(getPaynetApplication(), "EnableFacebookFeedback"));
        // When logged out, the checkbox still shows its stored value and the save button still
        // writes that value back, but the user cannot toggle it.
        enableFacebookFeedback.setEnabled(getPaynetApplication().isLoggedIn());
        
        // This is the same view id as the checkbox. A CheckBox is a TextView, so this reads and
        // edits the checkbox's own label.
        TextView fb_lbl = (TextView)findViewById(R.id.settings_enable_facebook_feedback); 
        
        String fb_str = fb_lbl.getText().toString();
        
        // When logged in, drop the parenthesized note from the label
        int fb_pos = fb_str.indexOf('(');
        // fb_pos-1 also drops the space before the parenthesis. For example, with "Enable feedback
        // (login required)" the '(' is at index 16, and substring(0, 15) gives "Enable feedback".
        if(fb_pos >= 0 && getPaynetApplication().isLoggedIn()) { 
        	fb_lbl.setText(fb_str.substring(0, fb_pos-1));
        }
    }
}
