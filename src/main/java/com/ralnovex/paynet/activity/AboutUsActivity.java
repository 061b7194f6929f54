/*
 * Shows the about page by loading a bundled HTML file from the app's assets into the webview
 * layout, under the about-us title.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.R;

public class AboutUsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		setTitle(R.string.title_about_us);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl("file:///android_asset/about_us.html");
	}

}
