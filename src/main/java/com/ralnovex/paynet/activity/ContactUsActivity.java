/*
 * Lists four contact options, each drawn as an icon and a label from resources through a custom
 * adapter. A tap is dispatched by row position. The first three rows open a map query, a mail
 * address or a phone call through implicit intents, and the fourth starts nothing. The switch
 * positions must match the order in which onCreate adds the options.
 */
package com.ralnovex.paynet.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.R;

import java.util.ArrayList;

public class ContactUsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_list);
        setTitle(R.string.title_contact_us);

        // This order fixes the positions that onItemClick switches on, so reordering these lines
        // means changing the cases too.
        ArrayList<ContactUsOption> m_options = new ArrayList<ContactUsOption>(4);
        m_options.add(new ContactUsOption(R.drawable.contact_us_map_icon, R.string.contact_us_address));
        m_options.add(new ContactUsOption(R.drawable.contact_us_mail_icon, R.string.contact_us_email));
        m_options.add(new ContactUsOption(R.drawable.contact_us_phone_icon, R.string.contact_us_phone));
        m_options.add(new ContactUsOption(R.drawable.contact_us_fax_icon, R.string.contact_us_fax));
        ContactUsAdapter adapter = new ContactUsAdapter(this, R.layout.image_row, m_options);
        
        ListView lv = (ListView)findViewById(R.id.list);
        lv.setOnItemClickListener(this);        
        lv.setAdapter(adapter);
	}
    
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		Intent intent;
		switch(position) {
		case 0: // Address
			// ACTION_VIEW on a web URI lets the system choose an app that can show the map query.
			intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://maps.google.com/maps?q=100+Example+Street+Suite+1+Springfield+XX+00000"));
			startActivity(intent);
			break;
		case 1: // Email
			intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse("mailto:info@company.example"));
			startActivity(intent);
			break;
		case 2: // Phone
			// ACTION_CALL places the call directly rather than only opening the dialer as
			// ACTION_DIAL would.
			intent = new Intent(android.content.Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:18005550100"));
			startActivity(intent);
			break;
		case 3: // Fax
			break;
		}
	}

	private class ContactUsAdapter extends ArrayAdapter<ContactUsOption> {
        /**
         * The adapter keeps its own reference so getView can look up the option for each row.
         */
        private ArrayList<ContactUsOption> items;
        public ContactUsAdapter(Context context, int textViewResourceId, ArrayList<ContactUsOption> items) {
        	super(context, textViewResourceId, items);
                this.items = items;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused when offered; otherwise image_row is inflated. Either
                // way, the icon and label are set on every call, so a reused row never shows the
                // previous option.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.image_row, null);
                }
                ContactUsOption o = items.get(position);
                if (o != null) {
                        ImageView img = (ImageView)v.findViewById(R.id.icon);
                        img.setImageDrawable(getResources().getDrawable(o.getImageRef()));
                        TextView tt = (TextView)v.findViewById(R.id.toptext);
                        tt.setText(getResources().getString(o.getText()));
                }
                return v;
        }
	}
	
	
	/**
	 * Helper class holding the data necessary to render one 'contact option' within the 
	 * simple one-line list for the phone number, address, e-mail, etc.
	 */
	private class ContactUsOption {
		/**
		 * These are resource IDs, resolved to a drawable and a string only in getView.
		 */
		private int imageRef = 0,
					text = 0;
		
		/**
		 * Constructor 
		 * @param imageRef drawable resource of the icon
		 * @param text string resource of the label
		 */
		public ContactUsOption(int imageRef, int text) {
			this.imageRef = imageRef;
			this.text = text;
		}
		
		public int getImageRef() {
			return imageRef;
		}
		
		public int getText() {
			return text;
		}
		
	}
	
	
}
