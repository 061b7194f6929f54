/*
 * Collects local changes into a single JSON payload and sends it to syncSubmit.php. addToSync
 * reads an entity's current row into the "upsert" section, and markForDeletion adds its id to the
 * "remove" section, both grouped by table name. sync() posts the payload and reports the outcome
 * through SyncListener. While the user is logged out, nothing is collected, and sync() reports
 * that it finished without error.
 */
package com.ralnovex.paynet.util;

import android.content.DialogInterface;
import android.database.Cursor;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.entity.EntityBase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncSender {

	PaynetApplication application = null;
	SyncListener listener = null;
	BaseActivity activity = null;

	/**
	 * Pending changes, shaped as {"upsert":{table:[row,...]},"remove":{table:[id,...]}}. Sections
	 * and tables are created on first use and each call appends, so adding the same entity twice
	 * sends it twice.
	 */
	JSONObject sendMap = new JSONObject();

	public SyncSender(PaynetApplication application, BaseActivity activity, final SyncListener listener) {
		this.application = application;
		this.activity = activity;
		this.listener = listener;

	}

	public void addToSync(EntityBase entity) {
		addToSync(entity.getTableName(), entity.getId());

	}

	private void addToSync(String table_name, String id) {
		if (application.isLoggedIn()) {
			JSONObject vals = new JSONObject();
			Cursor c = null;
			try {

				// The row is read at this moment, so later edits to it are sent only if it is
				// added again. Rows are matched by ID and by the logged-in Username.
				c = application.getDB().rawQuery("select * from " + table_name + " where ID = ? and Username = ?", new String[] { id, application.getLoggedInUsername() });
				// If no row matches, reading a column throws, and the alert below is shown instead
				// of anything being queued.
				c.moveToFirst();
				int num_cols = c.getColumnCount();
				for (int i = 0; i < num_cols; i++) {
					String col_name = c.getColumnName(i);
					String val = c.getString(i);
					// Null and empty columns are left out of the row that is sent.
					if (!StringUtils.isEmpty(val)) {
						vals.put(col_name, val);
					}
				}
				if (!sendMap.has("upsert")) {
					sendMap.put("upsert", new JSONObject());
				}
				JSONObject tableUpsert = sendMap.getJSONObject("upsert");
				if (!tableUpsert.has(table_name)) {

					tableUpsert.put(table_name, new JSONArray());
				}
				tableUpsert.getJSONArray(table_name).put(vals);

			} catch (Exception ex) {
				ex.printStackTrace();
				activity.showAlert(ex.getMessage());
			} finally {
				if (c != null) c.close();
			}
		}

	}

	public void markForDeletion(EntityBase entity) {
		markForDeletion(entity.getTableName(), entity.getId());

	}

	private void markForDeletion(String table_name, String id) {
		
		// Deletions made while logged out are not recorded.
		if(application.isLoggedIn())
		{

		try {
			if (!this.sendMap.has("remove")) {
				sendMap.put("remove", new JSONObject());
			}
			JSONObject removeMap = sendMap.getJSONObject("remove");
			if (!removeMap.has(table_name)) {

				removeMap.put(table_name, new JSONArray());
			}
			removeMap.getJSONArray(table_name).put(id);

		} catch (Exception ex) {
			ex.printStackTrace();
			activity.showAlert(ex.getMessage());
		}
		}

	}

	public void sync() {

		// When logged out, nothing is sent, and the listener is told the sync finished without
		// error.
		if (!application.isLoggedIn()) {
			listener.syncFinished(false);
		} else {

			String val = sendMap.toString();
			HashMap<String, Object> vals = new HashMap<String, Object>();
			// The whole pending map is sent as one string field, with the username in "u".
			vals.put("str", val);
			vals.put("u", application.getLoggedInUsername());


			Util.invokeHttp(application, "syncSubmit.php", vals, new PaynetHttpListener() {

				public BaseActivity getActivity() {

					return activity;
				}

				public void processFailure(String error) {

					
				}

				public void processResponse(String response) {
					try {

						JSONTokener js = new JSONTokener(response);
						JSONObject obj = (JSONObject) js.nextValue();
						
						String status = obj.getString("status");
						// On success, the reply is applied through handleSyncData before the
						// listener gets syncFinished(false).
						if (StringUtils.equals("success", status)) {
							application.handleSyncData(obj);
							listener.syncFinished(false);
						} else {

							String error = obj.getString("error");
							listener.syncErrored(error);

						}

					} catch (Exception ex) {
						ex.printStackTrace();
						
						// Parse errors, including a reply that is not a JSON object, are reported
						// through syncErrored.
						listener.syncErrored(ex.getMessage());

					}
				}
			});
		}

	}

	/**
	 * Subclasses supply syncFinished and the activity used for alerts. By default, syncErrored
	 * shows the message, or fallback text when it is null, and calls syncFinished(true) once the
	 * user dismisses the alert.
	 */
	public static abstract class SyncListener {
		public abstract void syncFinished(boolean error);
		public abstract BaseActivity getBaseActivity();
		
		public void syncErrored(String message)
		{
			if(message == null )
				message = "An unknown error occurred";
			getBaseActivity().showAlert(message,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which)
				{
					syncFinished(true);
				}
			});
		}
		
	}
}
