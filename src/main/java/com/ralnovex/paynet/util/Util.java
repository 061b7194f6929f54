/*
 * Static helpers for a payment app: text parsing and formatting (XML elements, amounts, dates,
 * masked card numbers), background HTTP and pause work started behind a progress dialog, per-user
 * settings, and generic loading, saving and deleting of EntityBase rows through SQL built from
 * each entity's params map. Most queries are scoped by the application's logged-in username,
 * except DemoTransaction rows, which also get database-assigned numeric IDs instead of GUIDs.
 * getDBDate writes the stored date text that sameDay, dbDateToIso and updatePreexistingDateTime
 * read back. The migration and seeding methods at the end reuse saveToDB, the settings helpers and
 * getGUID.
 */
package com.ralnovex.paynet.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;

import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.entity.Customer;
import com.ralnovex.paynet.entity.DemoTransaction;
import com.ralnovex.paynet.entity.EntityBase;
import com.ralnovex.paynet.entity.Product;
import com.ralnovex.paynet.entity.TaxRate;
import com.ralnovex.paynet.entity.TransactionBase;
import com.ralnovex.paynet.ui.StatusListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	/**
	 * Transaction type codes compared exactly and case-sensitively by getColorForTransactionType
	 * and isCreditOrVoid.
	 */
	public static final String TRANSACTION_SALE = "SALE";
	public static final String TRANSACTION_VOID = "VOID";
	public static final String TRANSACTION_CREDIT = "CREDIT";
	
	/**
	 * Mutable static state shared by every caller in the process; it starts as null and false.
	 */
	public static String tipAmt = null;
	public static boolean transactionAutoEmailCalled = false;
		
	public static String getElementFromXML(final String elem, final String message) {
		// elem goes into the pattern unescaped. The reluctant group returns only the first
		// matching element, and since '.' does not match line breaks, content that spans lines is
		// not found and null is returned.
		Pattern ptr = Pattern.compile("<" + elem + ">(.*?)</" + elem + ">");
		Matcher mtch = ptr.matcher(message);

		String ret = null;
		if (mtch.find()) {
			ret = mtch.group(1);
			// Strips the 9-character "<![CDATA[" prefix and the 3-character "]]>" suffix, so
			// "<![CDATA[abc]]>" (15 characters) becomes substring(9, 12) = "abc".
			if (ret.startsWith("<![CDATA[")) { ret = ret.substring(9, ret.length() - 3); }
		}
		return ret;
	}

	/**
	 * NOTE: It is assumed d1 and d2 are the "time, month day, year" format, at a day resolution not time.
	 * As such, just match on the day.
	 * @return Does date 1 match date 2 in terms of date and year but NOT time?
	 */
	public static boolean sameDay(String d1, String d2) {
		boolean same = false;
		int pos1 = d1.indexOf(",");
		if (pos1 >= 0) {
			int pos2 = d2.indexOf(",");
			if (pos2 >= 0) {
				// Each substring starts at the first comma. In getDBDate output that is the comma
				// after AM/PM, so only the month, day and year part is compared. A string with no
				// comma always gives false.
				same = d1.substring(pos1).equals(d2.substring(pos2));
			}
		}
		return same;
	}
	
	public static String getApproveDenyText(final String reason) {
		// A null reason is treated as empty text, which contains no "approved" and so yields
		// "Denied".
		String parsedText = (reason != null) ? reason: "";
		parsedText = parsedText.toLowerCase();
		String res = "Approved";
		// The match is case-insensitive and accepts "approved" anywhere in the text.
		if (parsedText.indexOf("approved") < 0) {
			res = "Denied";
		}
		return res;
	}
	
	public static int getColorForTransactionReason(final String reason) {
		// The dark green used here for approvals is the same one that getColorForTransactionType
		// uses for sales.
		int ret = (getApproveDenyText(reason).equals("Approved")) ? Color.rgb(0, 100, 0): Color.RED;
		return ret;
	}
	
	public static int getColorForTransactionType(final String type) {
		int ret;

		// type must not be null, because equals is called on it; unknown types fall through to
		// white.
		if (type.equals(TRANSACTION_VOID)) {
			ret = Color.BLUE;
		} else if (type.equals(TRANSACTION_CREDIT)) {
			ret = Color.RED;
		} else if (type.equals(TRANSACTION_SALE)) {
			ret = Color.rgb(0, 100, 0);
		} else {
			ret = Color.WHITE;
		}
		return ret;
	}
	
	public static boolean isCreditOrVoid(final String transType) {
		// The constants are the receivers, so a null transType just returns false.
		return TRANSACTION_VOID.equals(transType) || TRANSACTION_CREDIT.equals(transType);
	}
	
	public static String formatSubmittionAmount(final String s) {
		String ret = s;
		int pos = s.indexOf(".");
		// Only appends ".00" when there is no dot at all: "5" becomes "5.00", but "5.5" stays
		// "5.5".
		if (pos < 0) { ret += ".00"; }
		return ret;
	}
	
	public static String formatAmountAsString(final double d) {
		// Always two decimals, with at least one integer digit: 0.5 gives "0.50" and 1234.567
		// gives "1234.57". The separator follows the default locale's symbols.
		DecimalFormat df = new DecimalFormat("#0.00");
		return df.format(d);
	}
	
	public static int parseInt(final String s) {
		int i;
		// Any failure, including null or blank input, yields 0, which the caller cannot tell apart
		// from a real "0". The same holds for parseLong and parseDouble below.
		try	{ i = Integer.parseInt(s); }
		catch (Exception ex) { i = 0; }
		return i;
	}
	public static long parseLong(final String s) {
		long l;
		try	{ l = Long.parseLong(s); }
		catch (Exception ex) { l = 0; }
		return l;
	}
	public static double parseDouble(final String s) {
		double d;
		try	{ d = Double.parseDouble(s); }
		catch (Exception ex) { d = 0.0; }
		return d;
	}
	
	public static String getDBDate() {
		Date d = new Date();

		StringBuffer buf = new StringBuffer();
		// Only the time part is uppercased, so AM/PM is upper case while the month abbreviation
		// keeps its case. The result has the form "h:mm AM, MMM dd, yyyy", which dbDateToIso
		// parses back.
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa, ");
		buf.append(sdf.format(d).toUpperCase());

		SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy");
		buf.append(sdf1.format(d));
		return buf.toString();
	}
	
	public static String dbDateToIso(final String date) {
		String s;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (date == null) {
			// A null date is replaced by the current time rather than rejected.
			s = sdf.format(new Date());
		} else {
			// Lowercase am/pm markers are uppercased before parsing so that they match the "aa"
			// field.
			String s1 = StringUtils.replace(date, " am, ", " AM, ");
			s1 = StringUtils.replace(s1, " pm, ", " PM, ");
			SimpleDateFormat format = new SimpleDateFormat("h:mm aa, MMM dd, yyyy");
			Date d;
			try { d = format.parse(s1); }
			catch (Exception e) { d = new Date(); }
			s = sdf.format(d);
		}
		
		return s;
	}
	
	public static String getStarredOutCCNum(final String ccNum) {
		String ccNumBuf = ccNum;
		// Null or empty card numbers are reported as "CASH", the same marker that
		// isCashTransaction checks for.
		if (ccNumBuf == null || ccNumBuf.length() == 0) { ccNumBuf = "CASH"; }

		if (!ccNumBuf.equals("CASH")) {
			StringBuffer retBuf = new StringBuffer();
			// Keeps the first character, then ten stars, then everything from index 12 onward. A
			// 16-digit number becomes 1 + 10 + 4 = 15 characters; a number of 12 or fewer
			// characters keeps only its first character.
			retBuf.append(ccNumBuf.substring(0, 1));
			retBuf.append("**********");
			if (ccNumBuf.length() > 12) { retBuf.append(ccNumBuf.substring(12, ccNumBuf.length())); }
			ccNumBuf = retBuf.toString();
		}
		
		return ccNumBuf;
	}
	
	/**
	 * A simple check: the address only has to contain a "." and a "@", neither at the start.
	 * @return Is this a valid email format?
	 */
	public static boolean isValidEmail(final String str) {
		return ((str.indexOf(".") > 0) && (str.indexOf("@") > 0));
	}

	public static Spanned getHtmlFromFile(final InputStream in) {
		Spanned spanned = null;

		try {
			// On an IOException the method returns null, so callers must handle a missing result.
			String s = Util.readFromInputStream(in);
			spanned = Html.fromHtml(s);
		} catch (IOException e) {}
		return spanned;
	}
		
	/**
	 * Shows a progress dialog and starts a PauseThread that later continues with the listener.
	 */
	public static void pauseAndContinue(final StatusListener listener) {
		String msg = "";
		// Empty title and message: the dialog shows only the spinner.
		ProgressDialog pb = ProgressDialog.show(listener.getActivity(), msg, msg);
		new PauseThread(pb, listener).start();
	}
	
	public static void invokeHttp(final PaynetApplication app, final String uri, final HashMap<String, Object> h, final PaynetHttpListener listener) {
		final String msg = "";
		ProgressDialog pb = null;
		try {
			// The dialog is optional. With no activity, or if showing the dialog fails, the HTTP
			// thread still starts with a null dialog.
			Activity act = listener.getActivity();
			if (act != null) {
				pb = ProgressDialog.show(act, msg, msg);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
		new HttpCallerThread(app, pb, listener, uri, h).start();
	}
	
	public static void invokeHttpFullUrl(final PaynetApplication app, final String url, final HashMap<String, Object> h, final PaynetHttpListener listener) {
		final String msg = "";
		ProgressDialog pb = null;
		try {
			// Unlike invokeHttp there is no null check on the activity; any exception from show is
			// caught and leaves pb null.
			pb = ProgressDialog.show(listener.getActivity(), msg, msg);
		} catch (Exception ex) { ex.printStackTrace(); }
		new HttpCallerThread(app, pb, listener, url, h, false).start();
	}
	
	/**
	 * Reads until read returns no more bytes, buffering 8 KB at a time into memory, so the whole
	 * stream must fit in memory.
	 */
	public static String readFromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream builder = new ByteArrayOutputStream();
		BufferedInputStream bis = new BufferedInputStream(in);
		int numRead;
		byte[] buffer = new byte[8192];
		// The bytes are decoded together with the default charset, so a character split between
		// chunks stays whole. The passed stream is closed afterwards.
		while ((numRead = bis.read(buffer)) > 0) {
			builder.write(buffer, 0, numRead);
		}
		bis.close();
		
		return builder.toString();
	}
	
	public static boolean getSettingBool(final PaynetApplication application, final String key) {
		final String s = getSetting(application, key);
		// Only the exact value "Y" counts as true; a missing setting reads as "" and so as false.
		return s.equals("Y");
	}
	public static String getSetting(final PaynetApplication application, final String key) {
		return getSettingForUser(application, key, application.getLoggedInUsername());
	}
	
	public static String getSettingForUser(final PaynetApplication application, final String key, final String user) {
		Cursor c = application.getDB().rawQuery("select Value from settings where Username = ? and Key = ?", new String[] { user, key });	
		String ret = "";
		// Without a matching row the result is "", never null.
		if (c.moveToFirst()) { ret = c.getString(0); }
		c.close();
		
		return ret;
	}
	
	public static void saveSetting(final PaynetApplication application, final String key, final boolean value) {
		// false is stored as "" rather than deleted, and it reads back as false through
		// getSettingBool.
		saveSetting(application, key, (value) ? "Y": "");
	}
	public static void saveSetting(final PaynetApplication application, final String key, final String value) {
		final String user = application.getLoggedInUsername();
		saveSettingForUser(application, key, value, user);
	}
	public static void saveSettingForUser(final PaynetApplication application, final String key, final String value, final String user) {
		// Deleting before inserting keeps at most one row per user and key, so a repeated save
		// replaces the old value.
		application.getDB().execSQL("delete from settings where Username = ? and Key = ?", new Object[] { user, key });
		application.getDB().execSQL("insert into settings (Username, Key, Value) values (?, ?, ?)", new Object[] { user, key, value });
	}
	
	public static void execSQL(final SQLiteDatabase db, final String sql) {
		// Passes an empty bind array so the statement runs without parameters.
		execSQL(db, sql, new Object[0]);
	}
	
	public static void execSQL(final SQLiteDatabase db, final String sql, final Object[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}
	
	public static <T extends EntityBase> T initFromDB(final PaynetApplication application, final Class<T> cl, final String id) {
		EntityBase eb = null;

		Cursor c = null;
		try {
			// Needs a public no-argument constructor; reflection failures, like any other
			// exception below, make the method return null.
			Object o = cl.newInstance();
			if (o instanceof EntityBase) {
				eb = (EntityBase)o;
				// With an empty id the freshly constructed entity is returned without a query.
				if (!StringUtils.isEmpty(id)) {
					HashMap<String, String> params = eb.getParams();
					Iterator<String> keys = params.keySet().iterator();
	
					StringBuffer buf = new StringBuffer();
					buf.append("select ");
					int numKeys = 0;
					while (keys.hasNext()) {
						// Selects every key in the entity's params map as a column, so those keys
						// must be real column names of getTableName().
						if (numKeys > 0) { buf.append(", "); }
						buf.append(keys.next());
						numKeys++;
					}
					buf.append(" from " + eb.getTableName());
					buf.append(" where " + eb.getIdentityColumnName());
					buf.append(" = ?");

					final List<String> bindParams = new ArrayList<String>();
					bindParams.add(id);

					// Demo transactions are shared, so their lookup is not restricted to the
					// logged-in user.
					if (!(eb instanceof DemoTransaction)) {
						buf.append(" and Username = ?");
						bindParams.add(application.getLoggedInUsername());
					}

					c = application.getDB().rawQuery(buf.toString(), bindParams.toArray(new String[0]));
					
					// When no row matches, the entity is returned with its constructor defaults
					// rather than null.
					if (c.moveToFirst()) {
						final String[] names = c.getColumnNames();
						final HashMap<String, String> values = new HashMap<String, String>();
						for (int i = 0; i < names.length; i++) {
							values.put(names[i], c.getString(i));
						}
						// Values are keyed by the cursor's column names, which match the selected
						// param keys.
						eb.updateParams(id, values);
					}
					
					c.close();
				}
			}
		} catch (Exception e) {
			return null;
		}
		finally {
			// The cursor may already be closed on the normal path; the guarded second close covers
			// early exceptions.
			if (c != null) { try { c.close(); } catch (Exception e) { } }
		}
		
		return cl.cast(eb);
	}
	
	public static void deleteFromDB(final PaynetApplication application, final EntityBase eb) {
		String id = eb.getId();

		final String sql = "delete from " + eb.getTableName() + " where " + eb.getIdentityColumnName() + " = ? and Username = ?";
		// Rows belonging to other users with the same ID are left untouched.
		application.getDB().execSQL(sql, new String[] { id, application.getLoggedInUsername() });
	}
	
	public static byte[] getBlobFromDB(final PaynetApplication application, final EntityBase eb, final String column) {
		Cursor c;
		
		if (eb instanceof DemoTransaction) {
			c = application.getDB().rawQuery("select " + column + " from " + eb.getTableName() + " where " + eb.getIdentityColumnName() + " = ?", new String[] { eb.getId() });
		} else {
			c = application.getDB().rawQuery("select " + column + " from " + eb.getTableName() + " where " + eb.getIdentityColumnName() + " = ? and Username = ?", new String[] { eb.getId(), application.getLoggedInUsername() });
		}
		// Assumes the row exists; the result of moveToFirst is not checked before getBlob.
		c.moveToFirst();
		byte[] b = c.getBlob(0);
		c.close();
		
		return b;
	}

	public static String saveToDB(final PaynetApplication application, final EntityBase eb) {
		final boolean is_auto_increment = (eb instanceof DemoTransaction);
		StringBuffer buf = new StringBuffer();
		String id = eb.getId();

		// An update needs a non-empty id. For DemoTransaction, whose IDs come from the database,
		// "0" also means the row is new: id "42" updates, while "" or "0" inserts.
		boolean isUpdate = !StringUtils.isEmpty(id) && ((!is_auto_increment) || (is_auto_increment && !"0".equals(id)));

		HashMap<String, String> params = eb.getParams();
		if (!isUpdate && !is_auto_increment) {
			// Non-demo entities get a GUID before the insert, written both to the entity and to
			// the params map so that the ID column is part of the insert.
			id = getNextId(application, eb.getTableName());
			eb.setId(id);
			params.put(eb.getIdentityColumnName(), id);
		}
		Iterator<String> keys = params.keySet().iterator();
		// Keys and values are iterated separately over the same unchanged HashMap, so their orders
		// match and each "?" lines up with its column.
		Iterator<String> values = params.values().iterator();
		
		int totElem = 0;

		if (!isUpdate) {
			buf.append("insert into " + eb.getTableName() + "(");
			while (keys.hasNext()) {
				if (totElem > 0) { buf.append(", "); }
				buf.append(keys.next());
				totElem++;
			}
			buf.append(") values (");
			
			int i = 0;
			while (i < totElem) {
				if (i > 0) { buf.append(", "); }
				buf.append("?");
				i++;
			}
			buf.append(")");
		} else {
			buf.append("update " + eb.getTableName() + " set ");
			while (keys.hasNext()) {
				if (totElem > 0) { buf.append(", "); }
				// Builds, for example, "update product set Name = ?, Amount = ? where ID = ? and
				// Username = ?", with the columns in the map's iteration order.
				buf.append(keys.next() + " = ?");
				totElem++;
			}
			buf.append(" where ");
			buf.append(eb.getIdentityColumnName() + " = ?");
			if (!is_auto_increment) {
				buf.append(" and Username = ?");
			}
		}

		ArrayList<String> arr = new ArrayList<String>();
		for (int i = 0; i < totElem; i++) {
			arr.add(values.next());
		}
		
		if (isUpdate) {
			// The where-clause arguments follow the column values in the same order as their
			// placeholders.
			arr.add(id);
			if (!is_auto_increment) {
				arr.add(application.getLoggedInUsername());
			}
		}
		application.getDB().execSQL(buf.toString(), arr.toArray());
		
		if (!isUpdate && is_auto_increment) {
			// Must run right after the insert on the same database so that it returns this row's
			// autoincrement ID.
			Cursor c = application.getDB().rawQuery("SELECT last_insert_rowid()", null);
			c.moveToFirst();
			id = Long.toString(c.getLong(0));
			eb.setId(id);
			c.close();
		}

		return id;
	}
	

	/**
	 * @return A random GUID whose first character is replaced by an underscore.
	 */
	public static String getFakeGUID() {
		String tmpGuid = Util.getGUID();
		// Keeps the length at 36 characters; only the first character is replaced.
		return "_" + tmpGuid.substring(1);
	}
	
	/**
	 * @return Random lowercase GUID.
	 */
	public static String getGUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString().toLowerCase();
	}
	public static String getNextId(final PaynetApplication application, final String table_name) {
		// The table name is ignored; every table gets a random GUID.
		return getGUID();
	}
		
	/**
	 * Sets the ID of products named Miscellaneous to MISC.
	 */
	public static void updatePreexistingMiscProduct(final PaynetApplication application) {
		try {
			// Applies to every user's rows, not just the logged-in user's.
			application.getDB().execSQL("update product set ID = 'MISC' where Name = 'Miscellaneous'");
		} catch (Exception e) {
			// Failures are ignored.
		}
	}
		
	/**
	 * Fills transDateTime of every securepay_payment row with the ISO form of its datetime column.
	 */
	public static void updatePreexistingDateTime(final PaynetApplication application) {
		String sql = "select ID, datetime from securepay_payment";
		Cursor c = application.getDB().rawQuery(sql, new String[0]);
		if (c.moveToFirst()) {
			// A null datetime becomes the current time, through dbDateToIso.
			do {
				sql = "update securepay_payment set transDateTime = ? where ID = ?";
				application.getDB().execSQL(sql, new String[] { dbDateToIso(c.getString(1)), c.getString(0) });
			} while (c.moveToNext());
			
		}
		c.close();
	}

	public static void ensureMiscProduct(final PaynetApplication application) {
		// The per-user setting makes this run once per user: after the first call the product
		// lookup is skipped, even if MISC has since been removed.
		if (!getSettingBool(application, "AddedMiscProduct")) {
			Cursor c = application.getDB().rawQuery("select ID from product where Username = ? and ID = 'MISC'", new String[] { application.getLoggedInUsername() });
			if (!c.moveToFirst()) {
				final String sql = "insert into product (Name, SKU, UPC, Amount, DefaultTaxId, Username, ID) values ('Miscellaneous', '', '', '0.00', '', ?, 'MISC')";
				application.getDB().execSQL(sql, new Object[] { application.getLoggedInUsername() });
			}
			c.close();
			saveSetting(application, "AddedMiscProduct", true);
		}
	}
		
	public static void addDefaultDemoData(final PaynetApplication application) {
		addDefaultDemoCustomer(application, "Mary", "Smith", "123 Main Street", "Anytown", "CA", "90210", "310-555-0101", "customer1@mail.example", "Wants 7 additional Jar candles shipped to home address.");
		addDefaultDemoCustomer(application, "Joe", "Davis", "789 Maple Ave", "Your Town", "GA", "30303", "770-555-0102", "customer2@mail.example", "Call Joe on Monday about custom candle order for employee gift basket.");

		// The tax rate is saved first so that its generated ID can be used as DefaultTaxId for
		// every demo product below.
		TaxRate tr = new TaxRate();
		tr.setDescription("Tax 5%");
		tr.setRate("5.0000");
		// Demo rows are given an empty username.
		tr.setUsername("");
		final String tax_id = saveToDB(application, tr);

		addDemoProduct(application, "Candle - Black", "3.99", tax_id, "7 13456 87342 5", "V7C3D5C3", "https://media.vendor.example/mobile/demo/black.jpg");
		addDemoProduct(application, "Candle - Red", "3.99", tax_id, "8 13456 87342 4", "U7C3D5C8", "https://media.vendor.example/mobile/demo/red.jpg");
		addDemoProduct(application, "Candle - Grey", "3.99", tax_id, "2 13456 87342 8", "T7C3D5C8", "https://media.vendor.example/mobile/demo/grey.jpg");
		addDemoProduct(application, "Candle - Blue", "3.99", tax_id, "6 13456 87342 1", "P7C3D5C5", "https://media.vendor.example/mobile/demo/blue.jpg");
		addDemoProduct(application, "Candle - Violet", "3.99", tax_id, "6 13456 87342 2", "O7C3D5C6", "https://media.vendor.example/mobile/demo/violet.jpg");
		addDemoProduct(application, "Candle - Orange", "3.99", tax_id, "5 13456 87342 0", "R7C3D5C3", "https://media.vendor.example/mobile/demo/orange.jpg");
		addDemoProduct(application, "Candle - Green", "3.99", tax_id, "7 13456 87342 5", "L7C3D5C3", "https://media.vendor.example/mobile/demo/green.jpg");
		addDemoProduct(application, "Candle - White", "3.99", tax_id, "4 13456 87342 4", "H7C3D5C3", "https://media.vendor.example/mobile/demo/white.jpg");
	}
	
	private static void addDemoProduct(final PaynetApplication application, final String description, final String price, final String tax_id, final String upc, final String sku, final String imageUrl) {
		Product p = new Product();
		p.setUsername("");
		p.setAmount(price);
		p.setUpc(upc);
		p.setSku(sku);
		p.setDefaultTaxId(tax_id);
		p.setName(description);
		p.setImageUrl(imageUrl);
		saveToDB(application, p);
	}
		
	/**
	 * Rebuilds the table with a (Username, ID) primary key and a varchar ID column, lowercases
	 * the usernames and gives every row a new GUID, updating the references to the old IDs
	 * in product.DefaultTaxId and trans_products.TransID.
	 */
	public static void addUsernameToPrimaryKey(final PaynetApplication application, final String table_name) {
		SQLiteDatabase db = application.getDB();
		// table_info returns one row per column, with the name in column 1 and the declared type
		// in column 2. The do-while assumes the table has at least one column, and the new primary
		// key needs Username and ID columns.
		Cursor c = db.rawQuery("pragma table_info(" + table_name + ")", null);
		c.moveToFirst();
		StringBuilder sql = new StringBuilder();
		// "if not exists" means a leftover table with the "2" suffix is reused and receives the
		// copied rows.
		sql.append("create table if not exists '" + table_name + "2" + "' (");

		String type;
		List<String> columnNames = new ArrayList<String>();
		do {
			type = c.getString(2);
			// ID columns, and product.DefaultTaxId, become varchar so that they can hold the GUIDs
			// assigned below.
			if (c.getString(1).toLowerCase().equals("id")) { type = "varchar"; }
			else if (table_name.equals("product") && c.getString(1).toLowerCase().equals("defaulttaxid")) { type = "varchar"; }
			sql.append("'" + c.getString(1) + "' " + type + ", ");
			columnNames.add(c.getString(1));
		} while (c.moveToNext());
		c.close();
		sql.append("primary key (Username, ID))");
		execSQL(db, sql.toString());
		
		sql = new StringBuilder("insert into '" + table_name + "2" + "' (");
		boolean added = false;
		for (String columnName : columnNames) {
			if (added) { sql.append(", "); }
			sql.append(columnName);
			added = true;
		}
		sql.append(") select ");
		added = false;
		for (String columnName : columnNames) {
			if (added) { sql.append(", "); }
			sql.append(columnName);
			added = true;
		}
		sql.append(" from '" + table_name + "'");
		execSQL(db, sql.toString());
		
		execSQL(db, "drop table " + table_name);
		// Dropping and renaming replaces the original table with the copy that has the new key.
		execSQL(db, "alter table " + table_name + "2 rename to " + table_name);

        // Usernames are lowercased before the IDs are regenerated, so the reference updates below
        // match on the lowercased name. They only reach product or trans_products rows whose
        // Username is already lowercase.
        execSQL(db, "update " + table_name + " set Username = lower(Username)");

		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> usernames = new ArrayList<String>();
		c = db.rawQuery("select ID, Username from " + table_name, null);
		if (c.moveToFirst()) {
			do {
				// All old IDs are collected before any update, because the updates change the ID
				// values being read.
				ids.add(c.getString(0));
				usernames.add(c.getString(1));
			} while (c.moveToNext());
			
			for (int i = 0; i < ids.size(); i++) {
				String guid = getGUID();
				final String update_sql = "update " + table_name + " set ID = ? where ID = ? and Username = ?";
				db.execSQL(update_sql, new String[] { guid, ids.get(i), usernames.get(i) });

				if (table_name.equals("tax_rates")) {
					// Keeps product.DefaultTaxId pointing at the new GUID of the tax rate it
					// referenced.
					db.execSQL("update product set DefaultTaxId = ? where DefaultTaxId = ? and Username = ?", new String[] { guid, ids.get(i), usernames.get(i) });
				} else if (table_name.equals("securepay_payment")) {
					// Keeps trans_products.TransID pointing at the renamed payment.
					db.execSQL("update trans_products set TransID = ? where TransID = ? and Username = ?", new String[] { guid, ids.get(i), usernames.get(i) });
				}
			}
		}
		c.close();
	}
	
	private static void addDefaultDemoCustomer(final PaynetApplication application, final String first, final String last, final String street, final String city, final String state, final String zip, final String phone, final String email, final String notes) {
		Customer c = new Customer();
		c.setFirstName(first);
		c.setLastName(last);
		c.setPersonalStreet(street);
		c.setPersonalCity(city);
		c.setPersonalState(state);
		c.setPersonalZip(zip);
		c.setHomePhone(phone);
		c.setEmail(email);
		c.setNotes(notes);
		c.setUsername("");
		saveToDB(application, c);
	}

	public static boolean isCashTransaction(final TransactionBase trans) {
		// Exact, case-sensitive match against the placeholder that getStarredOutCCNum uses for
		// empty card numbers; a null card number throws.
		return trans.getCreditCard().equals("CASH");
	}
	
}
