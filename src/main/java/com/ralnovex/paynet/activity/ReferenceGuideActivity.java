/*
 * Shows a list of help topics and, when one is tapped, loads the HTML asset named after the row's
 * position into a dialog titled with that row's text. Row 0 opens reference_0.html and row 18
 * opens reference_18.html, so the asset numbering must follow the order of m_options. Inside the
 * page, links that start with http: or https: keep their normal URLSpan behavior. Every other link
 * is swapped for a TextViewReplaceSpan, which reads the named asset into the same TextView instead
 * of leaving the dialog.
 */
package com.ralnovex.paynet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.util.Util;

import java.io.IOException;
import java.util.ArrayList;

public class ReferenceGuideActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Topic titles in display order. onItemClick uses the same index for the asset file name and
	 * the dialog title, so inserting or reordering an entry moves every later topic onto a
	 * different page.
	 */
	ArrayList<String> m_options = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_list);
        setTitle(R.string.title_reference_guide);
        
        m_options = new ArrayList<String>();
        m_options.add(getResources().getString(R.string.reference_guide_open_account));
        m_options.add(getResources().getString(R.string.reference_guide_activate_account));
        m_options.add(getResources().getString(R.string.reference_guide_login));
        m_options.add(getResources().getString(R.string.reference_guide_demo));
        m_options.add(getResources().getString(R.string.reference_guide_business_info));
        m_options.add(getResources().getString(R.string.reference_guide_settings));
        m_options.add(getResources().getString(R.string.reference_guide_change_password));
        m_options.add(getResources().getString(R.string.reference_guide_log));
        m_options.add(getResources().getString(R.string.reference_guide_pairing));
        m_options.add(getResources().getString(R.string.reference_guide_process_card));
        m_options.add(getResources().getString(R.string.reference_guide_detail_receipt_page));
        m_options.add(getResources().getString(R.string.reference_guide_void));
        m_options.add(getResources().getString(R.string.reference_guide_refund));
        m_options.add(getResources().getString(R.string.reference_guide_email_receipt));
        m_options.add(getResources().getString(R.string.reference_guide_tax_rates));
        m_options.add(getResources().getString(R.string.reference_guide_products_database));
        m_options.add(getResources().getString(R.string.reference_guide_customer_database));
        m_options.add(getResources().getString(R.string.reference_guide_online_database_management));
        m_options.add(getResources().getString(R.string.reference_guide_eprint));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,m_options);
        
        final ListView lv = (ListView)findViewById(R.id.list);
        lv.setOnItemClickListener(this);
        lv.setAdapter(adapter); 
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		TextView message;
		try {
			message = new TextView(this);
			message.setTextColor(Color.WHITE);
			message.setPadding(10, 10, 10, 10);
			
			// The cast lets the code below use getSpans, removeSpan and setSpan on the text. If
			// the asset cannot be opened, open throws IOException, control jumps to the catch and
			// no dialog appears.
			Spannable span = (Spannable)Util.getHtmlFromFile(getAssets().open("reference_" + position + ".html"));
			
			URLSpan[] urlspans = span.getSpans(0, span.length(), URLSpan.class);
			
			// Links to local asset pages are replaced by spans that load the page into the same view
			for(URLSpan urlspan : urlspans) {
				if(!urlspan.getURL().startsWith("http:") && !urlspan.getURL().startsWith("https:")) {
					
					// Start, end and flags are read before removeSpan, because a span that has
					// been removed no longer reports its position, and the replacement must cover
					// the same text range.
					int start = span.getSpanStart(urlspan);
					int end = span.getSpanEnd(urlspan);
					int flags = span.getSpanFlags(urlspan);

					span.removeSpan(urlspan);
					span.setSpan(new TextViewReplaceSpan(urlspan.getURL()), start, end, flags); 
				} 
			} 
			  
			message.setText(span);
			// Without LinkMovementMethod, taps on the text are not passed to the spans, so neither
			// kind of link would respond.
			message.setMovementMethod(LinkMovementMethod.getInstance()); 
	
			new AlertDialog.Builder(this)
			.setTitle(m_options.get(position))
			.setView(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		} catch (IOException e) {
		}
	}

	/**
	 * A clickable span that holds an asset path. Clicking it replaces the text of the TextView it
	 * sits in, so the dialog keeps its title while the body changes. Links in the page loaded this
	 * way do not go through the conversion in onItemClick.
	 */
	private class TextViewReplaceSpan extends ClickableSpan {
		String file = null;
		
		public TextViewReplaceSpan(String file) {
			this.file = file;
		}
		
        @Override 
        public void onClick(View widget) { 
                // The widget is the TextView that the span is attached to, here the dialog's
                // message view, so the cast holds.
                TextView tv = (TextView) widget;
                			
				try {
					tv.setText(Util.getHtmlFromFile(getAssets().open(file)));
				} catch (Exception e) {
				}
        } 
	}
}
