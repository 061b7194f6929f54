/*
 * Handles sign-in. The login button checks both fields and posts them to the server;
 * processResponse reads the reply text and, on success, remembers the user and stores a salted
 * hash of the password under a per-user preference. When the request fails instead, processFailure
 * offers offline mode, but only if this user has synced before and the typed password matches that
 * stored hash.
 */
package com.ralnovex.paynet.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.util.StringUtils;
import com.ralnovex.paynet.util.Util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class LoginActivity extends BaseActivity implements PaynetHttpListener {
	EditText usernameText = null;
	EditText passwordText = null;
	CheckBox rememberMe = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTitle(R.string.title_login);
		
		((Button) findViewById(R.id.login_forgot_password)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ForgotPasswordActivity.class);
			}
		});
		
		Button loginButton = (Button) findViewById(R.id.login_loginbtn);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text fields are assigned at the end of onCreate; that works because they are
				// read only when a click arrives.
				if (usernameText.getText().length() == 0) {
					showAlert("Please enter your Username");
				} else if (passwordText.getText().length() == 0) {
					showAlert("Please enter your Password");
				} else {
					HashMap<String,Object> h = new HashMap<String, Object>();
					h.put("u", usernameText.getText().toString());
					h.put("p", passwordText.getText().toString());
					Util.invokeHttp(getPaynetApplication(), "login.php", h, LoginActivity.this);
				}
			}			
		});
		
		usernameText = (EditText) findViewById(R.id.login_username);
		passwordText = (EditText) findViewById(R.id.login_password);
		rememberMe = (CheckBox) findViewById(R.id.login_remember_me);
	}

	@Override
    public void processFailure(String error) {
    	// We made a request to the server but failed.  Ask user if they wish to enter offline mode.
    	
    	// But first, set the username as logged, so that we can check the private
    	// local sqlite db.
    	getPaynetApplication().setLoggedInUsername(usernameText.getText().toString());
    	// The setting and passwordKey are both read while the typed username is set, since
    	// passwordKey builds its key from the logged-in username.
    	String ts = Util.getSetting(getPaynetApplication(), "last_sync_time");
    	// Offline mode is offered only for the password that last logged this user in online.
    	String stored = getPaynetApplication().getPreference(passwordKey());
    	// Now set it back to null until they actually login in offline mode
		getPaynetApplication().setLoggedInUsername(null);
    	// The stored value is "salt:hash"; its salt is reused to hash the typed password so the
    	// two strings can match, and a missing sync time or stored hash skips the offer entirely.
    	if (!StringUtils.isEmpty(ts) && !StringUtils.isEmpty(stored)
    			&& MessageDigest.isEqual(stored.getBytes(), hashPassword(passwordText.getText().toString(), stored.split(":")[0]).getBytes())) {
	    	showYesNo(R.string.enter_offline_mode, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			getPaynetApplication().setOfflineMode(true);
	    			getPaynetApplication().setLoggedInUsername(usernameText.getText().toString());
	    			getPaynetApplication().handlePostLoginLaunch(LoginActivity.this);
	    		}
	    	});
    	}
    }
	
	@Override
	public void processResponse(String message) {
	    	// Checks run in order on substrings of the reply, so the first phrase found decides;
	    	// any reply matching none of them shows the generic error.
	    	if (message.indexOf("mismatched") >= 0) {
	    		showAlert("User not found");
	    	} else  if (message.indexOf("invalid or expired password") >= 0) {
	    		showAlert("Invalid or expired password");
	    	} else  if (message.indexOf("change your password") >= 0) {
	    		passwordText.setText("");
	    		Bundle b = new Bundle();
	    		b.putString("username", usernameText.getText().toString());
	    		startActivity(ChangePasswordActivity.class,b);
	    	} else  if (message.indexOf("sucess") >= 0) {
	    		if (rememberMe.isChecked()) 
	    			getPaynetApplication().setPreference("username", usernameText.getText().toString());
	    		else
	    			getPaynetApplication().setPreference("username", null);

				// The username must be set before passwordKey is called, otherwise the key the
				// hash is stored under would not carry this user's name.
				getPaynetApplication().setLoggedInUsername(usernameText.getText().toString());
				// A null salt makes a fresh salt on each successful login, so the stored value
				// changes every time even for the same password.
				getPaynetApplication().setPreference(passwordKey(), hashPassword(passwordText.getText().toString(), null));
	    		getPaynetApplication().handlePostLoginLaunch(LoginActivity.this);
	    	} else {
	    		showAlert("An unknown error occurred");
	    	}	    	
	}	

	/** The preference that keeps the logged-in user's password hash. */
	private String passwordKey() {
		return "password_hash:" + getPaynetApplication().getLoggedInUsername();
	}

	/**
	 * A salted PBKDF2 hash of the password, as "salt:hash" in Base64. A null salt makes a new
	 * random one; a stored value's salt gives the value to compare with it.
	 */
	private static String hashPassword(String password, String salt) {
		try {
			if (salt == null) {
				byte[] b = new byte[16];
				new SecureRandom().nextBytes(b);
				salt = Base64.encodeToString(b, Base64.NO_WRAP);
			}
			// 16 random bytes encode to 24 Base64 characters and the 256-bit key to 32 bytes, 44
			// characters, so a new value is 69 characters long; Base64 never uses ':', which keeps
			// split(":")[0] returning the whole salt.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException ex) {
			// Rethrown unchecked and not caught by the callers, so a missing PBKDF2 algorithm
			// propagates out of the click or response handler.
			throw new RuntimeException(ex);
		}
	}
}
