/*
 * Shared helpers for every screen, so subclasses only add their own content. onResume registers
 * the screen as the application's current one. The navigation helpers all build intents through
 * intentFor and differ only in their back-stack flags, and the alert helpers wrap AlertDialog.
 * Picked entities and the tip go back as Bundle extras to the cart or transaction screen that
 * PaynetApplication remembers. connectToBluetooth searches for a device on its own thread, then
 * reports to the listener on the UI thread.
 */
package com.ralnovex.paynet;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.idtech.bluetooth.IDTechOpenHelper;
import com.ralnovex.paynet.activity.CustomerListActivity;
import com.ralnovex.paynet.activity.DemoProcessCardActivity;
import com.ralnovex.paynet.activity.InvoiceListActivity;
import com.ralnovex.paynet.activity.MainMenuActivity;
import com.ralnovex.paynet.activity.ProcessCardActivity;
import com.ralnovex.paynet.activity.ProductListActivity;
import com.ralnovex.paynet.activity.QuoteListActivity;
import com.ralnovex.paynet.activity.TransactionLogActivity;
import com.ralnovex.paynet.entity.EntityBase;
import com.ralnovex.paynet.ui.PaynetBluetoothListener;
import com.ralnovex.paynet.util.IDTechBTDeviceHandler;
import com.ralnovex.paynet.util.Util;

import java.util.UUID;

/**
 * Base of the app's screens: navigation between them, alerts, the options menu, the hand-back of
 * picked entities to the screen that holds the cart, and the Bluetooth look-up at start.
 */
public abstract class BaseActivity extends Activity {
	/** The serial port profile, which the P25 printer speaks. */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public PaynetApplication getPaynetApplication() {
		return (PaynetApplication) getApplication();
	}

	public BaseActivity getActivity() {
		return this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the foreground, so the application points at the screen now
		// showing and not only at the one created last.
		getPaynetApplication().setCurrentActivity(this);
	}

	public void startActivity(Class<?> cls) {
		startActivity(cls, null);
	}

	public void startActivity(Class<?> cls, Bundle extras) {
		startActivity(intentFor(cls, extras));
	}

	/** Goes back to the screen's instance in the back stack, if any, which restarts with the extras. */
	public void reloadActivity(Class<?> cls) {
		reloadActivity(cls, null);
	}

	public void reloadActivity(Class<?> cls, Bundle extras) {
		// Every screen above the existing instance is finished, so pressing back afterwards skips
		// them.
		startActivity(intentFor(cls, extras).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/** Opens the screen as the new root, with the back stack cleared. */
	public void reloadActivityFromRoot(Class<?> cls) {
		reloadActivityFromRoot(cls, null);
	}

	public void reloadActivityFromRoot(Class<?> cls, Bundle extras) {
		// CLEAR_TASK only works together with NEW_TASK; the pair finishes every screen of the
		// task, so back from the new root leaves the app.
		startActivity(intentFor(cls, extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	/** Goes back to root, as it was, and opens the screen above it; a null root makes cls the root. */
	public void reloadActivityFromRoot(Activity root, Class<?> cls) {
		if (root == null) {
			reloadActivityFromRoot(cls);
		} else {
			// SINGLE_TOP with CLEAR_TOP hands the intent to the live root instead of recreating
			// it.
			Intent back = new Intent(this, root.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Both intents start as one stack, root below and cls on top, so back from cls returns
			// to root.
			startActivities(new Intent[] { back, new Intent(this, cls) });
		}
	}

	private Intent intentFor(Class<?> cls, Bundle extras) {
		Intent intent = new Intent(this, cls);
		// The one-argument overloads pass null here, which leaves the intent without extras.
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}

	public void showAlert(String message) {
		showAlert(message, null);
	}

	public void showAlert(int message) {
		showAlert(getString(message));
	}

	/**
	 * A null listener still shows the button; pressing it only dismisses the dialog.
	 */
	public void showAlert(String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).show();
	}

	public void showYesNo(String message, DialogInterface.OnClickListener yes) {
		showYesNo(message, yes, null);
	}

	public void showYesNo(int message, DialogInterface.OnClickListener yes) {
		showYesNo(getString(message), yes, null);
	}

	/**
	 * Either listener may be null, and that button then only dismisses.
	 */
	public void showYesNo(String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.yes, yes)
				.setNegativeButton(R.string.no, no)
				.show();
	}

	/** In offline mode nothing may change: says so and returns true. */
	public boolean preventOfflineModification() {
		// Callers must stop when this returns true; the method only shows the alert and blocks
		// nothing itself.
		if (getPaynetApplication().isOfflineMode()) {
			showAlert(R.string.offline_mode_error);
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_home:
				reloadActivityFromRoot(MainMenuActivity.class);
				return true;
			case R.id.menu_process:
				// reloadActivity rather than startActivity, so an existing card screen is brought
				// back instead of being stacked a second time.
				reloadActivity(getCardActivityClass());
				return true;
			case R.id.menu_log:
				// With no remembered transaction screen, the null root makes the log the root of a
				// cleared stack.
				reloadActivityFromRoot(getPaynetApplication().getTransactionActivity(), TransactionLogActivity.class);
				return true;
			case R.id.menu_customers:
				startActivity(CustomerListActivity.class);
				return true;
			case R.id.menu_products:
				startActivity(ProductListActivity.class);
				return true;
			case R.id.menu_invoices:
				startActivity(InvoiceListActivity.class);
				return true;
			case R.id.menu_quotes:
				startActivity(QuoteListActivity.class);
				return true;
			default:
				// Unknown items go to Activity, whose default returns false, so other handlers may
				// still take them.
				return super.onOptionsItemSelected(item);
		}
	}

	private Class<?> getCardActivityClass() {
		// Logged-in users reach the live card screen and everyone else gets the demo one.
		return getPaynetApplication().isLoggedIn() ? ProcessCardActivity.class : DemoProcessCardActivity.class;
	}

	/**
	 * Hands a picked customer or product back to the screen holding the cart, which restores its
	 * form from "previousActivity" and applies "loadEntity".
	 */
	public void resumeCartListenerActivity(EntityBase picked) {
		Bundle b = new Bundle();
		b.putSerializable("loadEntity", picked);
		CartListenerActivity cart = getPaynetApplication().getCartListenerActivity();
		// With no remembered cart screen, a card screen opens with only loadEntity and no saved
		// form.
		if (cart == null) {
			reloadActivity(getCardActivityClass(), b);
		} else {
			// The cart screen's state goes along because the CLEAR_TOP reload may recreate it.
			b.putSerializable("previousActivity", cart.toHash());
			reloadActivity(cart.getClass(), b);
		}
	}

	public void promptAddProduct(DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setMessage("Add a product from the product list?")
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/** Returns to the transaction screen, which adds the tip and submits. */
	public void confirmProcessActivity(double tip) {
		// The tip is kept in the shared static Util.tipAmt, not in the Bundle; only the screen
		// state travels as an extra.
		Util.tipAmt = Util.formatAmountAsString(tip);
		// Precondition: a transaction screen must be registered, because trans is used without a
		// null check.
		TransactionEditActivity trans = getPaynetApplication().getTransactionActivity();
		Bundle b = new Bundle();
		b.putSerializable("previousActivity", trans.toHash());
		reloadActivity(trans.getClass(), b);
	}

	/**
	 * Off the UI thread, connects the first bonded P25 printer and reader, or IDTech reader, then
	 * calls listener.onComplete on its activity's UI thread.
	 */
	public void connectToBluetooth(final PaynetBluetoothListener listener) {
		new Thread() {
			public void run() {
				try {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					// A null adapter means the device has no Bluetooth; both that case and a
					// disabled adapter go straight to onComplete.
					if (adapter != null && adapter.isEnabled()) {
						for (BluetoothDevice device : adapter.getBondedDevices()) {
							// Names are upper-cased, so a device named p25 or idt also matches; a
							// null name matches nothing.
							String name = device.getName() == null ? "" : device.getName().toUpperCase();
							// Devices are tested one at a time, so the first match in the bonded
							// set is used, printer or reader, and the search stops there.
							if (name.contains("P25")) {
								BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
								// connect blocks until the link is up or throws, so this must not
								// run on the UI thread.
								socket.connect();
								getPaynetApplication().setBBDeviceHandler(new CCDeviceHandler(socket));
								break;
							}
							if (name.contains("IDT")) {
								IDTechOpenHelper helper = new IDTechOpenHelper(device);
								helper.open(new IDTechBTDeviceHandler(helper, getPaynetApplication()));
								break;
							}
						}
					}
				} catch (Exception ex) {
					// Any failure, a refused connection included, is only logged, and the listener
					// is still called; onComplete means the attempt ended, not that a device is
					// ready.
					ex.printStackTrace();
				}
				// The callback may touch views, so it is posted to the listener's activity and not
				// run on this worker thread.
				listener.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						listener.onComplete();
					}
				});
			}
		}.start();
	}
}
