/*
 * Loads a server-rendered invoice or quote page into a WebView. The page is chosen by the
 * logged-in username and the "id" extra, and any error while building the URL is shown as an
 * alert.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.util.HttpCallerThread;
import com.ralnovex.paynet.util.StringUtils;

public class InvoiceQuoteDocViewActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.webview);
        // Callers must start this activity with an "id" extra.
        String id = getIntent().getExtras().getString("id");

        WebView webview = (WebView)findViewById(R.id.webview);
        try {
            // Both values are URL-encoded so that characters like "&" or spaces cannot break the
            // query string.
            webview.loadUrl(HttpCallerThread.serverUrl("https://m.invoicing-service.example/db/view_invoice.php?Username="
                    + StringUtils.urlEncode(getPaynetApplication().getLoggedInUsername())
                    + "&id=" + StringUtils.urlEncode(id)));
        } catch (Exception ex) {
            showAlert(ex.getMessage());
        }
    }
}
