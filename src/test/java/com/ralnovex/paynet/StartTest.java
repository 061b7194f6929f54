package com.ralnovex.paynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.ralnovex.paynet.activity.MainMenuActivity;
import com.ralnovex.paynet.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

	@Test
	public void olderDatabaseIsUpgradedInOneLaunchThenWhatsNewIsShown() {
		PaynetApplication app = Screens.app();
		app.getDB().close();
		app.deleteDatabase("paynet");
		SQLiteDatabase db = app.openOrCreateDatabase("paynet", 0, null);
		db.execSQL("CREATE TABLE settings (Username VARCHAR, Key VARCHAR, Value VARCHAR, primary key (Username, Key))");
		db.execSQL("insert into settings values ('', 'DBVersion', '2')");
		db.execSQL("CREATE TABLE securepay_payment_Demo (TransID INTEGER PRIMARY KEY AUTOINCREMENT, AuthCode VARCHAR, Type VARCHAR, Status VARCHAR, DateTime VARCHAR, AvsResponse VARCHAR, Reason VARCHAR, Amount VARCHAR, CreditCard VARCHAR, Name VARCHAR, Address VARCHAR, Zip VARCHAR, City VARCHAR, State VARCHAR, Email VARCHAR, SignatureImage BLOB DEFAULT '', MAPImage BLOB DEFAULT '', count INTEGER DEFAULT '')");
		db.execSQL("CREATE TABLE securepay_payment (ID INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR, Name VARCHAR, City VARCHAR, Street VARCHAR, State VARCHAR, Zip VARCHAR, Email VARCHAR, returnCode VARCHAR, approvNum VARCHAR, cardResponse VARCHAR, recordNumber VARCHAR, Status VARCHAR, Type VARCHAR, Amount VARCHAR, CC_Number VARCHAR, Month VARCHAR, Year VARCHAR, datetime VARCHAR, avsResponse VARCHAR, TRANSKEY VARCHAR, Merchant varchar, CVV VARCHAR, SignatureImage BLOB, MAPImage BLOB, Reason BLOB DEFAULT '', count INTEGER DEFAULT '')");
		db.execSQL("CREATE TABLE product (ID INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR, Name VARCHAR, UPC VARCHAR, SKU VARCHAR, Amount VARCHAR)");
		db.execSQL("CREATE TABLE customer (ID INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR, LastName VARCHAR, FirstName VARCHAR, PersonalCity VARCHAR, PersonalStreet VARCHAR, PersonalState VARCHAR, PersonalZip VARCHAR, Email VARCHAR, OfficePhone VARCHAR, HomePhone VARCHAR, MobilePhone VARCHAR, Company VARCHAR, Title VARCHAR)");
		db.execSQL("insert into customer (Username, LastName, FirstName) values ('Bob', 'Old', 'Customer')");
		db.execSQL("insert into product (Username, Name, Amount) values ('Bob', 'Soap', '2.00')");
		db.execSQL("insert into securepay_payment (Username, Type, Amount, datetime) values ('Bob', 'SALE', '5.00', '3:15 PM, Jan 05, 2012')");
		db.close();
		app.setPreference("username", "bob");

		app.onCreate();
		Activity menu = Launch.start();

		assertTrue(menu instanceof MainMenuActivity);
		assertEquals("What's New", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("", app.getPreference("username"));
		assertEquals("9", Util.getSetting(app, "DBVersion"));
		assertEquals(1, count(app, "select count(*) from customer where Username = 'bob' and LastName = 'Old'"));
		assertEquals(2, count(app, "select count(*) from customer where Username = ''"));
		assertEquals("2012-01-05 15:15:00", scalar(app, "select transDateTime from securepay_payment where Username = 'bob'"));
		assertEquals(1, count(app, "select count(*) from product where Username = 'bob' and Name = 'Soap' and length(ID) = 36"));
		assertEquals(0, count(app, "select count(*) from invoice"));
	}

	static String scalar(PaynetApplication app, String sql) {
		Cursor c = app.getDB().rawQuery(sql, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	static int count(PaynetApplication app, String sql) {
		return Integer.parseInt(scalar(app, sql));
	}
}
