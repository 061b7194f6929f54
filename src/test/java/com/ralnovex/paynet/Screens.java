/*
 * Static helpers that drive Robolectric activities as a user would. Every tap, row click and
 * dialog answer idles the main looper, so work posted by the click has run before the caller
 * asserts. follow and started both pop the next started intent, so only one of them can consume a
 * given start. Dialog helpers act on the latest AlertDialog, and waitFor lets background replies
 * land by idling and sleeping in turn.
 */
package com.ralnovex.paynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app's screens as a user would: open a screen, type, tap, answer its dialogs.
 */
public final class Screens {
	private Screens() {
	}

	public static PaynetApplication app() {
		return (PaynetApplication) RuntimeEnvironment.getApplication();
	}

	public static <T extends Activity> T open(Class<T> cls) {
		return open(cls, null);
	}

	public static <T extends Activity> T open(Class<T> cls, Bundle extras) {
		Intent intent = new Intent(app(), cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup() takes the activity through create, start and resume, so its views are ready on
		// return.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen the activity started last, as Android would. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		// Opened with the very intent that was started, so its extras arrive intact.
		return open(next);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		return Robolectric.buildActivity((Class<? extends Activity>) Launch.classOf(intent), intent).setup().get();
	}

	/** The class of the screen the activity started last. */
	public static Class<?> started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Returns null when nothing was started, rather than failing.
		return next == null ? null : Launch.classOf(next);
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	public static void tapRow(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// Clicks with no row view and with the adapter's id for that position, which is what the
		// screens' item listeners receive.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog showing now. */
	public static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		return shadowOf(dialog).getMessage().toString();
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the dialog showing now. */
	public static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	public static void ok() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Picks an item of the list dialog showing now. */
	public static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	public static void assertAlert(String message) {
		assertEquals(message, alert());
		ok();
	}

	public static void resetDialogs() {
		// Forgets the dialogs shown so far, so a stale one is not taken as the latest.
		ShadowDialog.reset();
	}

	/** Waits for a server's reply to show its alert, past the progress dialog. */
	public static void waitForAlert() {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog is itself an AlertDialog, so it is excluded in order to wait for
			// the message that replaces it.
			return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
		});
	}

	/** Idles the main looper until the condition holds, for up to ten seconds. */
	public static void waitFor(java.util.function.BooleanSupplier condition) {
		// The limit is ten seconds of wall time; passing it fails the test with an AssertionError.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				// The short sleep lets worker threads finish and post to the main looper before
				// the next idle.
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}
}
