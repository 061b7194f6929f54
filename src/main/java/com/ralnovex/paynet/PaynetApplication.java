/*
 * Application object holding app-wide state: it opens the local SQLite database and upgrades its
 * schema on start, tracks the foreground activity, holds the card-reader handlers, polls a server
 * for notifications and applies server sync data. onCreate reads DBVersion and runs a chain of
 * independent if blocks, each of which saves the next version, so one start can climb from empty
 * all the way to 9. Activities report themselves through setCurrentActivity, which also keeps the
 * transaction and cart references. After login, handlePostLoginLaunch either uploads the whole
 * database gzipped or asks for an incremental sync. handleSyncData applies upsert and remove sets
 * from a JSON reply to the current user's rows.
 */
package com.ralnovex.paynet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ralnovex.paynet.activity.CartListActivity;
import com.ralnovex.paynet.activity.MainMenuActivity;
import com.ralnovex.paynet.activity.ProcessCardActivity;
import com.ralnovex.paynet.util.IDTechBTDeviceHandler;
import com.ralnovex.paynet.util.PostLoginHandler;
import com.ralnovex.paynet.util.StringUtils;
import com.ralnovex.paynet.util.UnimagDeviceHandler;
import com.ralnovex.paynet.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("DefaultLocale")
public class PaynetApplication extends Application {
	/**
	 * Default shared preferences, assigned in onCreate and used by getPreference and
	 * setPreference.
	 */
	private SharedPreferences preferences;
	
	/**
	 * Null means logged out; getLoggedInUsername turns null into "", and a non-empty value is
	 * stored lowercased.
	 */
	private String loggedInUsername = null;
	
	private Boolean isOfflineMode = false;
	/**
	 * True only when the database file did not exist before onCreate opened it; used with
	 * didUpgrade to tell fresh installs from upgrades.
	 */
	private Boolean isNewUser = false;
	/**
	 * Set only when the 8 to 9 schema step runs during this start.
	 */
	private Boolean didUpgrade = false;
	
	private SQLiteDatabase db = null;
	/**
	 * A non-null ccDeviceHandler alone counts as both a connected swiper and a connected printer.
	 */
	private CCDeviceHandler ccDeviceHandler = null;
	private UnimagDeviceHandler unimagDeviceHandler = null;
	private IDTechBTDeviceHandler idtechBTDeviceHandler = null;
	
	private BaseActivity currentActivity = null;
	/**
	 * Kept while a DatabaseActivity or CartListActivity is in front, and cleared when any other
	 * non-transaction activity becomes current.
	 */
	private TransactionEditActivity currentTransactionActivity = null;
    private CartListenerActivity currentCartListenerActivity = null;
	
	private ScheduledFuture notificationSchedule = null;
	/**
	 * Both poller handles stay null until startNotificationPoller runs.
	 */
	private ScheduledExecutorService notificationScheduler = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Checked before openOrCreateDatabase, because that call creates the file and the check
		// would then always be false.
		isNewUser = !getDatabasePath("paynet").exists();
		
		setDB(openOrCreateDatabase("paynet", MODE_PRIVATE, null));
		SQLiteDatabase db = getDB();
		boolean addDemoData = false;
		
		// Created ahead of every version check, so it exists on each start whatever DBVersion
		// holds.
		Util.execSQL(db, "CREATE TABLE IF NOT EXISTS settings (Username VARCHAR, Key VARCHAR, Value VARCHAR, primary key (Username, Key))");
		
		String dbver = Util.getSetting(this, "DBVersion");
		// No stored version means a fresh database, so the version 2 schema is built directly.
		if (dbver == null || dbver.length() == 0) {
			Util.execSQL(db,"CREATE TABLE IF NOT EXISTS 'securepay_payment_Demo' (TransID INTEGER PRIMARY KEY AUTOINCREMENT,'AuthCode'VARCHAR,'Type' VARCHAR,'Status' VARCHAR,'DateTime' VARCHAR,'AvsResponse' VARCHAR,'Reason' VARCHAR,'Amount' VARCHAR,'CreditCard' VARCHAR,'Name' VARCHAR,'Address' VARCHAR,'Zip' VARCHAR,'City' VARCHAR,'State' VARCHAR,'Email' VARCHAR,'SignatureImage' BLOB DEFAULT '' ,'MAPImage' BLOB DEFAULT '' ,'count' INTEGER DEFAULT '' )");		
			Util.execSQL(db,"CREATE TABLE IF NOT EXISTS 'securepay_payment' (ID INTEGER PRIMARY KEY AUTOINCREMENT, 'Username' VARCHAR,'Name' VARCHAR,'City' VARCHAR,'Street' VARCHAR,'State' VARCHAR,'Zip' VARCHAR,'Email' VARCHAR,'returnCode' VARCHAR,'approvNum' VARCHAR,'cardResponse' VARCHAR,'recordNumber' VARCHAR,'Status' VARCHAR,'Type' VARCHAR,'Amount' VARCHAR,'CC_Number' VARCHAR,'Month' VARCHAR,'Year' VARCHAR,'datetime' VARCHAR,'avsResponse' VARCHAR,'TRANSKEY' VARCHAR,'Merchant' varchar,'CVV' VARCHAR,'SignatureImage' BLOB,'MAPImage' BLOB,'Reason' BLOB DEFAULT '' ,'count' INTEGER DEFAULT '' )");
			// Inserting TransID 1000 and then deleting it leaves SQLite's AUTOINCREMENT counter at
			// 1000, so the next demo transaction gets TransID 1001.
			Util.execSQL(db,"insert into securepay_payment_Demo (TransID) values (1000)");
			Util.execSQL(db,"delete from securepay_payment_Demo");
			Util.execSQL(db,"CREATE TABLE IF NOT EXISTS product (ID INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR, Name VARCHAR, UPC VARCHAR, SKU VARCHAR, Amount VARCHAR)");
			Util.execSQL(db,"CREATE TABLE IF NOT EXISTS customer (ID INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR, LastName VARCHAR, FirstName VARCHAR, PersonalCity VARCHAR, PersonalStreet VARCHAR, PersonalState VARCHAR, PersonalZip VARCHAR, Email VARCHAR, OfficePhone VARCHAR, HomePhone VARCHAR, MobilePhone VARCHAR, Company VARCHAR, Title VARCHAR)");
			
			// The steps are plain ifs, not else-ifs, so a fresh database falls through every later
			// step in the same run: "" to 2, 3, 4 and so on up to 9.
			dbver = "2";
			Util.saveSetting(this, "DBVersion", dbver);
		}
		// Adds tax support: a default tax per product, a tax rate table and per-transaction line
		// items.
		if (dbver.equals("2")) {
			Util.execSQL(db, "alter TABLE product add DefaultTaxId INTEGER");
			Util.execSQL(db, "update product set DefaultTaxId = 0");
			Util.execSQL(db, "CREATE TABLE IF NOT EXISTS tax_rates (ID INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR, Description VARCHAR, Rate VARCHAR)");
		    Util.execSQL(db, "CREATE TABLE IF NOT EXISTS trans_products (Username VARCHAR, TransID INTEGER, recordNumber VARCHAR, ProductName VARCHAR, Quantity VARCHAR, Amount VARCHAR, Tax VARCHAR, TaxDescription VARCHAR)");			
		
			dbver = "3";
			Util.saveSetting(this, "DBVersion", dbver);
		}
		if (dbver.equals("3")) {
			// new columns; demo data is added later in the upgrade
			Util.execSQL(db, "alter TABLE customer add Notes VARCHAR");
			Util.execSQL(db, "alter TABLE securepay_payment_Demo add Tip VARCHAR");
			Util.execSQL(db, "alter TABLE securepay_payment add Tip VARCHAR");
			// A local flag, so it holds only for this start; the 6 to 7 step reads it to add demo
			// data.
			addDemoData = true;
			
			dbver = "4";
			Util.saveSetting(this, "DBVersion", dbver);
		}
		if (dbver.equals("4")) {
			// set the default business name and phone number
			Util.saveSetting(this, "businessName", "Demo Merchant");
			Util.saveSetting(this, "phoneNumber", "800-555-0100");
			
			dbver = "5";
			Util.saveSetting(this, "DBVersion", dbver);
		}
		// SQLite's ALTER TABLE cannot change column types or add a key column, so the table is
		// rebuilt by copy, drop and rename; copied rows get fresh IDs from AUTOINCREMENT.
		if (dbver.equals("5")) {
		    // create the new table
		    Util.execSQL(db, "CREATE TABLE IF NOT EXISTS trans_products2 (ID INTEGER PRIMARY KEY AUTOINCREMENT, Username VARCHAR, TransID VARCHAR, recordNumber VARCHAR, ProductName INTEGER, Quantity INTEGER, Amount VARCHAR, Tax VARCHAR, TaxDescription VARCHAR)");
		    
		    // copy the data
		    Util.execSQL(db, "insert into 'trans_products2' (Username, TransID, recordNumber, ProductName, Quantity, Amount, Tax, TaxDescription) select Username, TransID, recordNumber, ProductName, Quantity, Amount, Tax, TaxDescription from trans_products");
		    
		    // remove the old table
		    Util.execSQL(db, "drop table trans_products");
		    
		    // rename the new table
		    Util.execSQL(db, "alter table trans_products2 rename to trans_products");
		    
		    // add our new product id column
		    Util.execSQL(db, "alter table trans_products add ProductID varchar");
		    
		    // signature and map url columns
            Util.execSQL(db, "alter TABLE securepay_payment add SignatureUrl VARCHAR");
            Util.execSQL(db, "alter TABLE securepay_payment add MapUrl VARCHAR");

            Util.execSQL(db, "alter TABLE product add ImageUrl VARCHAR");
            
		    dbver = "6";
		    Util.saveSetting(this, "DBVersion", dbver);
		}
		// Moves existing tables to keys that include Username, then cleans data and fills new
		// columns.
		if (dbver.equals("6")) {
		    Util.addUsernameToPrimaryKey(this, "trans_products");
		    Util.addUsernameToPrimaryKey(this, "securepay_payment");
		    Util.addUsernameToPrimaryKey(this, "product");
		    Util.addUsernameToPrimaryKey(this, "customer");
		    Util.addUsernameToPrimaryKey(this, "tax_rates");
                    
		    // reset bad data
		    db.execSQL("update product set DefaultTaxId = '' where DefaultTaxId = '0'");
            
		    // add demo data if flagged by the earlier upgrade step
		    if (addDemoData)
	            Util.addDefaultDemoData(this);
		    
		    // add misc service for existing users
		    Util.updatePreexistingMiscProduct(this);
		    
		    // add date text field
		    Util.execSQL(db, "alter TABLE securepay_payment add transDateTime VARCHAR");
	            
		    // fill the new date field for existing rows
		    Util.updatePreexistingDateTime(this);
		    
		    dbver = "7";
		    Util.saveSetting(this, "DBVersion", dbver);
		}
                if (dbver.equals("7")) {
		    // Adds a per-line-item discount.
		    Util.execSQL(db, "alter TABLE trans_products add Discount VARCHAR");

		    dbver = "8";
		    Util.saveSetting(this, "DBVersion", dbver);
		}
		
		if (dbver.equals("8")) {
		    // Invoice tables use text IDs and are keyed by (Username, ID), matching the
		    // delete-by-user-and-ID used by sync.
		    Util.execSQL(db, "CREATE TABLE IF NOT EXISTS invoice (ID VARCHAR, Username varchar, InvoiceNumber varchar, CustomerID varchar, InvoiceDescription varchar, InvoiceStatus varchar, InvoiceDate varchar, TotalAmount varchar, PaidAmount varchar, BalanceAmount varchar, IsClosed varchar, IsInvoice varchar, PublicNotes varchar, PrivateNotes varchar, primary key (Username, ID))");
		    Util.execSQL(db, "CREATE TABLE IF NOT EXISTS invoice_products (ID VARCHAR, Username varchar, InvoiceID varchar, ProductName varchar, Quantity VARCHAR, Amount VARCHAR, Tax VARCHAR, TaxDescription VARCHAR, ProductID varchar, Discount varchar, primary key (Username, ID))");
                
		    dbver = "9";
		    Util.saveSetting(this, "DBVersion", dbver);
		    
		    // Every run that reaches 9 passes here, fresh installs included, so
		    // didExistingUserUpgrade also checks isNewUser.
		    didUpgrade = true;
		}
	}

	/**
	 * Example: TransactionEditActivity, then CartListActivity, keeps the transaction reference;
	 * moving on to MainMenuActivity then clears it. The cart listener reference follows the same
	 * rule.
	 */
	public void setCurrentActivity(BaseActivity activity) {
		currentActivity = activity;
		if (activity instanceof TransactionEditActivity)
			currentTransactionActivity = (TransactionEditActivity)activity;
		else if (!(activity instanceof DatabaseActivity) && !(activity instanceof CartListActivity))
			currentTransactionActivity = null;
		
		if (activity instanceof CartListenerActivity)
			currentCartListenerActivity = (CartListenerActivity) activity;
                else if (!(activity instanceof DatabaseActivity) && !(activity instanceof CartListActivity))
                        currentCartListenerActivity = null;
	}

	public BaseActivity getCurrentActivity() {
		return currentActivity;
	}
	
	public CartListenerActivity getCartListenerActivity() {
		return currentCartListenerActivity;
	}

	public TransactionEditActivity getTransactionActivity() {
	    return currentTransactionActivity;
	}
	
	/**
	 * Returns "" rather than null when the key is missing.
	 */
	public String getPreference(String name) {
		return preferences.getString(name, "");
	}
	
	/**
	 * A null value removes the key; commit writes it synchronously before returning.
	 */
	public void setPreference(String name, String value) {
		SharedPreferences.Editor edit = preferences.edit();
		if (value == null)
			edit.remove(name);
		else
			edit.putString(name, value);
		edit.commit();
	}
	
	/**
	 * Runs on one background thread: the first check runs at once, and each later one starts 60
	 * seconds after the previous run ends.
	 */
	public void startNotificationPoller() {
        // A poller started before is stopped, so only one polls.
        if (notificationScheduler != null) notificationScheduler.shutdown();
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        notificationScheduler = scheduler;
        notificationSchedule = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
            	try {
            		HashMap<String,Object> params = new HashMap<String,Object>();
            		// Sends the last saved server time for this user, or "" on the first poll.
            		String s = Util.getSettingForUser(PaynetApplication.this, "last_notification_time", "");
            		params.put("ts", s);
            		
            		// A null activity and an empty failure handler mean failed polls are dropped
            		// quietly and the next tick simply asks again.
            		Util.invokeHttp(PaynetApplication.this, "notification.php", params, new PaynetHttpListener() {
						@Override
						public Activity getActivity() {
							return null;
						}

						@Override
						public void processFailure(String message) {
						}
						
						@Override
						public void processResponse(String html) {
							try {
								NotificationManager nm = (NotificationManager)PaynetApplication.this.getSystemService(Context.NOTIFICATION_SERVICE);
								
								// The reply must be a JSON object holding a "messages" array and a
								// "ts" value.
								JSONTokener json = new JSONTokener(html);
								JSONObject baseObject = (JSONObject)json.nextValue();
								
								JSONArray arr = baseObject.getJSONArray("messages");
								int len = arr.length();
								for (int i=0; i<len; i++)
								{
									// Each message has its own try, so one bad entry does not stop
									// the rest or the saving of ts.
									try {
										JSONObject object = arr.getJSONObject(i);
										Intent intent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
										
										Uri uri = Uri.parse(object.getString("url"));
										intent.setData(uri);
										
										PendingIntent pi = PendingIntent.getActivity(PaynetApplication.this, 0, intent, 0);
										
										Notification notif = new Notification.Builder(PaynetApplication.this)
												.setSmallIcon(android.R.drawable.stat_notify_sync)
												.setTicker("Message from Example Payments")
												.setWhen(System.currentTimeMillis())
												.setContentTitle(object.getString("title"))
												.setContentText(object.getString("message"))
												.setContentIntent(pi)
												.setDefaults(Notification.DEFAULT_ALL)
												.build();
										// Uses the server's id, so a message with an id already
										// shown replaces that notification.
										nm.notify(object.getInt("id"), notif);
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								// Saved only after the loop; if the reply fails to parse, ts stays
								// unchanged and the next poll asks for the same range again.
								Util.saveSettingForUser(PaynetApplication.this, "last_notification_time", baseObject.getString("ts"), "");
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
            		});
            	}
            	catch (Exception ex) {
            		ex.printStackTrace();
            	}
            }
        }, 0, 60, TimeUnit.SECONDS);		
	}
	
	public void startUnimag() {
		unimagDeviceHandler = new UnimagDeviceHandler(this);
	}

	/**
	 * The ccDeviceHandler counts once set, but the other two count only while their isConnected
	 * reports true.
	 */
	public boolean hasSwiperConnected() {
		return ccDeviceHandler != null || (unimagDeviceHandler != null && unimagDeviceHandler.isConnected()) || (idtechBTDeviceHandler != null && idtechBTDeviceHandler.isConnected());
	}

	public boolean hasPrinterConnected() {
		return ccDeviceHandler != null;
	}

	/**
	 * Acts only on the first handler that is set, checked in this order. The cc and Bluetooth
	 * handlers are closed and dropped, with close errors ignored so the field is still cleared,
	 * while the unimag handler only cancels the swipe and stays connected.
	 */
	public void cancelSwipe() {
		if (ccDeviceHandler != null) {
			try { ccDeviceHandler.close(); } catch (Exception ex) { }
			setBBDeviceHandler(null);
		}
		else if (idtechBTDeviceHandler != null) {
			try { idtechBTDeviceHandler.close(); } catch (Exception ex) { }
			setIDTechBTDeviceHandler(null);
		}
		else if (unimagDeviceHandler != null) {
			unimagDeviceHandler.cancelSwipe();
		}
	}

	public void exitApp() {
		disconnectSwiper();
		notificationSchedule.cancel(false);
		notificationScheduler.shutdown();
	}

	/**
	 * After cancelSwipe, the unimag reader is also disconnected, since cancelSwipe leaves it
	 * connected.
	 */
	public void disconnectSwiper() {
		cancelSwipe();
		if (unimagDeviceHandler != null) {
			unimagDeviceHandler.disconnect();
		}
	}

	public UnimagDeviceHandler getIMAGDeviceHandler() {
		return unimagDeviceHandler;
	}

	public CCDeviceHandler getBBDeviceHandler() {
		return ccDeviceHandler;
	}

	public IDTechBTDeviceHandler getIDTechBTDeviceHandler() {
		return idtechBTDeviceHandler;
	}
	
	public void setBBDeviceHandler(CCDeviceHandler handler) {
		ccDeviceHandler = handler;
	}

	public void setIDTechBTDeviceHandler(IDTechBTDeviceHandler handler) {
		idtechBTDeviceHandler = handler;
	}

	public void setDB(SQLiteDatabase value) {
		db = value;
	}
	
	public SQLiteDatabase getDB() {
		return db;
	}
	
	public String getLoggedInUsername() {
		return loggedInUsername == null ? "" : loggedInUsername;
	}

	/**
	 * Lowercasing makes the stored name, and so the Username SQL filters, case-insensitive; null
	 * and "" are stored unchanged.
	 */
	public void setLoggedInUsername(String username) {
		loggedInUsername = StringUtils.isEmpty(username) ? username : username.toLowerCase();
	}
	
	public boolean isLoggedIn() {
		return getLoggedInUsername().length() > 0;
	}

	public void setOfflineMode(boolean value) {
		isOfflineMode = value;
	}
	
	public boolean isOfflineMode() {
		return isOfflineMode;
	}

	/**
	 * True only for an install that had a database before this start and reached version 9 through
	 * the 8 to 9 step now.
	 */
	public boolean didExistingUserUpgrade() {
	    return !isNewUser && didUpgrade;
	}
	
	/**
	 * Expects {"sync":{"upsert":{table:[rows]},"remove":{table:[ids]}}, "valid_till":...}. Keys
	 * other than upsert and remove must still hold objects of arrays, but their entries are
	 * ignored. Returns valid_till even when "sync" is absent, and throws if it is missing.
	 */
	public String handleSyncData(JSONObject rootMap) throws Exception {
		if (rootMap.has("sync")) {
			JSONObject syncData = rootMap.getJSONObject("sync");
			
			// for each sync data
			Iterator<String> syncKeys = syncData.keys();
			while (syncKeys.hasNext()) {
				String key = syncKeys.next();
				
				// The "ph" entry is not a table map, so it is skipped before getJSONObject would
				// fail on it.
				if (key.equals("ph")) continue;
				
				JSONObject tableData = syncData.getJSONObject(key);
				
				// for each table we need processing
				Iterator<String> tableKeys = tableData.keys();
				while (tableKeys.hasNext()) {
					String table = tableKeys.next();
					
					JSONArray jsA = tableData.getJSONArray(table);
					int numElem = jsA.length();
					
					// perform the necessary processing
					if (key.equals("upsert")) {
						// for each item in the upsert array
						for (int i=0; i<numElem; i++) {
							handleSyncUpsertTable(table, jsA.getJSONObject(i));
						}
					}
					else if (key.equals("remove")) {
						// for each item in the remove array
						for (int i=0; i<numElem; i++) {
							handleSyncRemoveTable(table, jsA.getString(i));
						}
					}
				}
				
			}
		}
		
		return rootMap.getString("valid_till");
	}
	
	/**
	 * Upsert is delete then insert. Example: {"ID":"5","Name":"Pen","last_modified":"x"} for
	 * product deletes the current user's row with ID 5, then runs insert into "product"
	 * ("ID","Name") values (?,?).
	 */
	private void handleSyncUpsertTable(String table, JSONObject obj) throws Exception {
		String id = obj.getString("ID");
		
		// remove the element with this id
		handleSyncRemoveTable(table, id);

		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		
		int i=0;
		Iterator<String> it = obj.keys();
		while (it.hasNext())
		{
			String key = it.next();
			// last_modified is not written as a column, so tables need no such column.
			if (key.equals("last_modified")) continue;
				
			// i counts the columns already written, so commas go only between entries.
			if (i > 0) {
				cols.append(",");
				vals.append(",");
			}
			
			i++;
			cols.append(quoteIdentifier(key));
			vals.append("?");
			// Values are bound as parameters in the same order as the column names.
			values.add(obj.get(key));
		}
		
		String sql = "insert into " + quoteIdentifier(table) + " (" + cols.toString() + ") values (" + vals.toString() + ")";
		Util.execSQL(getDB(), sql, values.toArray(new Object[]{}));
	}
	
	private void handleSyncRemoveTable(String table, String id) {
		// Limited to the logged-in user's rows, so other users' rows with the same ID stay.
		Util.execSQL(getDB(), "delete from " + quoteIdentifier(table) + " where Username = ? and ID = ?", new String[]{getLoggedInUsername(), id});
	}
	
	/**
	 * Wraps the name in double quotes and doubles any inner quote: my"tab becomes "my""tab".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Clears offline mode, the in-memory user and the saved username, then goes back to the main
	 * menu.
	 */
	public void logoff(BaseActivity activity) {
		setOfflineMode(false);
		setLoggedInUsername(null);
		setPreference("username", null);
		activity.reloadActivity(MainMenuActivity.class);
	}
	
	/**
	 * Offline mode skips the server. Otherwise no saved last sync time means a first full upload,
	 * and a saved time means an incremental sync; both replies go to PostLoginHandler.
	 */
	public void handlePostLoginLaunch(BaseActivity activity) {
		if (isOfflineMode()) {
			// move to the process card activity
			activity.reloadActivityFromRoot(ProcessCardActivity.class);
			activity.finish();
		}
		else
		{
			String s = Util.getSetting(this, "last_sync_time");
			if (StringUtils.isEmpty(s)) {
				// do full upload
				try {
					// Runs before the file is read, so the misc product is part of the uploaded
					// snapshot.
					Util.ensureMiscProduct(activity.getPaynetApplication());
				
					// compress database
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					GZIPOutputStream zos = new GZIPOutputStream(bos);
					
					FileInputStream fis = new FileInputStream(getDatabasePath("paynet"));
					
					byte[] b = new byte[4096];
					while (true) {
						int numRead = fis.read(b);
						// read returns -1 at end of file, and the check also stops on 0.
						if (numRead <= 0) break;
						zos.write(b, 0, numRead);
					}
					fis.close();
					zos.flush();
					// close writes the gzip trailer, so it must come before toByteArray or the
					// upload would be cut short.
					zos.close();
					
					HashMap<String,Object> params = new HashMap<String,Object>();
					params.put("u", getLoggedInUsername());
					// The whole compressed database is sent in memory as a stream.
					params.put("uploaded[]", new ByteArrayInputStream(bos.toByteArray()));
					Util.invokeHttp(this, "uploadDB.php", params, new PostLoginHandler(this, activity));
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// Any failure during the upload setup shows the message, then logs off and
					// closes the activity once the alert is dismissed.
					activity.showAlert("An error occurred: " + ex.getMessage(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							logoff(activity);
							activity.finish();
						}
					});
				}
			}
			else {
				// do a sync
				HashMap<String,Object> params = new HashMap<String,Object>();
				params.put("u", getLoggedInUsername());
				// Sends the saved time so the server returns only changes made since then.
				params.put("ls", Util.getSetting(this, "last_sync_time"));
				Util.invokeHttp(this, "sync.php", params, new PostLoginHandler(this, activity));
			}
		}
	}
}
