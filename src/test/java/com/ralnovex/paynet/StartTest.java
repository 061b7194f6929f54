package com.ralnovex.paynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ListView;

import com.ralnovex.paynet.activity.MainMenuActivity;
import com.ralnovex.paynet.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void freshInstallStartsOnTheLoggedOutMainMenuWithTheDemoData() {
		Activity menu = Launch.start();

		assertTrue(menu instanceof MainMenuActivity);
		ListView list = (ListView) menu.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i).toString());
		}
		assertEquals(Arrays.asList("Get Started", "About Us", "Business Info", "Demo", "Open an Account",
				"Paynet Mobile", "Activate Account", "Settings", "Tax Rates", "Login", "Transaction Log", "Customers", "Products",
				"Support", "Reference Guide", "Feedback", "Contact Us"), rows);

		PaynetApplication app = (PaynetApplication) menu.getApplication();
		assertEquals("9", Util.getSetting(app, "DBVersion"));
		assertEquals(2, count(app, "select count(*) from customer where Username = ''"));
		assertEquals(1, count(app, "select count(*) from tax_rates where Username = ''"));
		assertEquals(8, count(app, "select count(*) from product p, tax_rates t where p.Username = '' and p.DefaultTaxId = t.ID"));
	}

	static String scalar(PaynetApplication app, String sql) {
		Cursor c = app.getDB().rawQuery(sql, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	static int count(PaynetApplication app, String sql) {
		Cursor c = app.getDB().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
