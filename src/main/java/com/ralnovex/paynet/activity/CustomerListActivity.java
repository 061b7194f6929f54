/*
 * Lists the logged-in user's customers as "Last, First", grouped under section headers by the
 * upper-cased first letter of the last name. onResume rebuilds the list on every resume, so
 * additions and edits show up on return. Tapping a row opens the view screen for that customer.
 * The new button opens an empty edit screen unless preventOfflineModification blocks it.
 */
package com.ralnovex.paynet.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.adapter.TextHeaderAdapter;

import java.util.ArrayList;

public class CustomerListActivity extends DatabaseActivity
{
   /**
    * Kept parallel to the list positions. Each section header takes an empty "" entry, and each
    * customer row takes its ID.
    */
   ArrayList<String> ids = null;
   
   @Override
   public void onCreate(Bundle icicle)
   {   
      super.onCreate(icicle);
      setContentView(R.layout.simple_list_with_new);
      setTitle(getPaynetApplication().isLoggedIn() ? R.string.title_customer_list : R.string.title_demo_customer_list);
      ListView lv = (ListView)findViewById(R.id.list);
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
      {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            Bundle b = new Bundle();
            // The list position indexes ids directly, which only works because header rows were
            // given placeholder entries.
            b.putString("id", ids.get(position));
            startActivity(CustomerViewActivity.class, b);
         }  
      });
      Button newButton = (Button)findViewById(R.id.list_new_button);
      newButton.setOnClickListener(new View.OnClickListener() 
      {
         public void onClick(View p) 
         {
        	 if (preventOfflineModification()) return;
        	 startActivity(CustomerEditActivity.class);
         }
      });
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      TextHeaderAdapter adapter = new TextHeaderAdapter(getLayoutInflater()); 

      ids = new ArrayList<String>();

      String lastCh = null;
      ArrayList<String> arr = null;
      String[] emptyArr = new String[0];
      // ch is the upper-cased first letter of LastName. Sorting by ch first keeps all rows for one
      // letter together, and then by the upper-cased full name within the letter.
      Cursor c = getPaynetApplication().getDB().rawQuery("select upper(substr(LastName, 1, 1)) as ch, ID, LastName || ', ' || FirstName as nm from customer where Username = ? order by ch, upper(nm)", 
              new String[] { getPaynetApplication().getLoggedInUsername() });
      if(c.moveToFirst())
      {
         do 
         {
            // A new letter closes the previous group. The collected names are added as a section
            // under the old letter before a new group starts.
            if(lastCh == null || !lastCh.equals(c.getString(0)))
            {
               if(arr != null) adapter.addSection(lastCh, new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arr.toArray(emptyArr)));
               // For example, rows Adams, Allen and Baker give ids ["", a1, a2, "", b1], with the
               // headers at positions 0 and 3.
               ids.add("");
               arr = new ArrayList<String>();
               lastCh = c.getString(0);
            }
            arr.add(c.getString(2));
            ids.add(c.getString(1));
         } while(c.moveToNext());
      }
      // The last group is flushed after the loop. With no rows, arr stays null and no section is
      // added.
      if(arr != null) adapter.addSection(lastCh, new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arr.toArray(emptyArr)));
      c.close();
      ListView lv = (ListView)findViewById(R.id.list);
      lv.setAdapter(adapter);
      adapter.notifyDataSetChanged();
   }

}
