/*
 * Shows the account application form as a local HTML page, apply_now.html from the app's assets,
 * in a web view under the open-account title.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.R;

public class OpenAccountActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		setTitle(R.string.title_open_account);
		
		final WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl("file:///android_asset/apply_now.html");
		
	}
}
