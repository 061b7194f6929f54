package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.ralnovex.paynet.activity.*;
import com.ralnovex.paynet.ccdevice.p25.Frame;
import com.ralnovex.paynet.ccdevice.p25.Transfer;
import com.ralnovex.paynet.util.Util;

import IDTech.MSR.uniMag.uniMagReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingDevice.class)
public class DeviceTest {
	/**
	 * Raw track text fed to the readers. The swipe tests expect the number, month, year and name
	 * fields asserted below to come from it, and the replace and substring calls make the
	 * other-card and cut-short variants.
	 */
	static final String RAW = "%B4111111111111111^LEE/PAT^3012101000000?;4111111111111111=30121010000?";

	@Rule
	public StandIn standIn = new StandIn();

	/** The card-data frame a P25 sends for a swipe. */
	static byte[] cardFrame(String tracks) {
		// Built with the app's own Transfer, so the test frame and the app's parser share one
		// format.
		return Transfer.createSendData(null, "H", tracks.length(), tracks, false);
	}

	static boolean swipeShown(Activity card) {
		// The menu is built fresh on each call so it reflects the current connection. Both the
		// toolbar button and the menu item must be present.
		RoboMenu menu = new RoboMenu(card);
		card.onCreateOptionsMenu(menu);
		return card.findViewById(R.id.process_toolbar_swipe).getVisibility() == View.VISIBLE && menu.findItem(R.id.menu_swipe) != null;
	}

	/** Starts with a bonded P25 and returns the socket the splash opened to it. */
	static BluetoothSocket startWithP25() {
		// The start-up looks for a device bonded under this name. The first recorded socket is
		// taken as the one to it, so no other socket may be opened earlier in the test.
		RecordingDevice.bond("P25-0001");
		Launch.start();
		assertTrue(app().hasPrinterConnected());
		return RecordingDevice.sockets.get(0);
	}

	/** Taps Swipe, and gives the reader a moment to start listening. */
	static void swipe(Activity card) throws InterruptedException {
		tap(card, R.id.process_toolbar_swipe);
		assertEquals("Waiting on swipe...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// A wall-clock sleep gives the reader's own thread time to start listening before the test
		// writes to it.
		Thread.sleep(500);
	}

	@Test
	public void pairingAtStart() {
		startWithP25();
		assertTrue(app().hasSwiperConnected());
		assertTrue(swipeShown(open(DemoProcessCardActivity.class)));

		// The first start's handler is cleared before a second start with a different reader
		// bonded. The test then waits for that reader's handler and its found alert.
		app().setBBDeviceHandler(null);
		RecordingDevice.bond("IDTech BT reader");
		Launch.start();
		waitFor(() -> app().getIDTechBTDeviceHandler() != null);
		waitForAlert();
		assertAlert(app().getString(R.string.swiper_found));
		assertTrue(app().getIDTechBTDeviceHandler().isConnected());
	}

	@Test
	public void swipeOnTheP25() throws Exception {
		BluetoothSocket socket = startWithP25();
		// Bytes written here are what the app reads from the socket, so writing a frame plays a
		// swipe on the device.
		OutputStream device = shadowOf(socket).getInputStreamFeeder();
		Activity card = StandIn.login("merchant", "secret1", false);
		swipe(card);
		// The raw tracks go through the app's converter before framing. After the swipe, the
		// filled fields are checked, and the number field must no longer be focusable by touch.
		device.write(cardFrame(CCSwipe.convertRawToBB(RAW)));
		waitFor(() -> text(card, R.id.transaction_edit_cc_num).length() > 0);
		assertEquals("4111111111111111", text(card, R.id.transaction_edit_cc_num));
		assertEquals("12", text(card, R.id.transaction_edit_exp_mo));
		assertEquals("30", text(card, R.id.transaction_edit_exp_yr));
		assertEquals("LEE/PAT", text(card, R.id.transaction_edit_name));
		assertFalse(card.findViewById(R.id.transaction_edit_cc_num).isFocusableInTouchMode());
		type(card, R.id.transaction_edit_amount, "5.00");
		tap(card, R.id.transaction_edit_submit_btn);
		waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
		assertEquals("1", standIn.server.processed("merchant").get(0).get("swiped"));
		assertTrue(standIn.server.processed("merchant").get(0).get("mag_data").startsWith("%B4111111111111111^LEE/PAT^"));

		swipe(card);
		// A frame whose text the app does not accept as a card gives the unsupported alert, and
		// the printer connection stays up.
		device.write(cardFrame("1000312?"));
		waitForAlert();
		assertAlert("Your card is not supported");
		assertTrue(app().hasPrinterConnected());

		// timeoutMillis is static, so a short value makes the next swipe time out quickly. It is
		// set back before the following swipe.
		CCDeviceHandler.timeoutMillis = 300;
		swipe(card);
		waitForAlert();
		assertAlert("Swipe Card timeout.");

		CCDeviceHandler.timeoutMillis = 30000;
		swipe(card);
		// Closing the feeder ends the socket's input mid-swipe. The app reports this as a
		// disconnect and marks the swiper gone.
		device.close();
		waitForAlert();
		assertTrue(alert().startsWith("Swipe device disconnected (to reconnect, restart the application): "));
		assertFalse(app().hasSwiperConnected());
	}

	/** While set, the printer keeps its answer back. */
	static volatile boolean busy = false;

	/**
	 * Plays the P25's printer side: answers each print frame with ETX and keeps its text. Between
	 * receipts the pipe reports its writer gone; the printer waits for the next one.
	 */
	static List<String> printer(BluetoothSocket socket, List<String> printed) {
		Thread t = new Thread(() -> {
			InputStream in = shadowOf(socket).getOutputStreamSink();
			OutputStream out = shadowOf(socket).getInputStreamFeeder();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			while (true) {
				try {
					// read gives a negative value only at the end of the stream, which ends the
					// thread.
					int b = in.read();
					if (b < 0) {
						return;
					}
					frame.write(b);
					// Bytes collect until the end-of-frame byte. The response data is then decoded
					// with Transfer, and its text after the first 12 bytes is kept as one printed
					// frame.
					if ((byte) b == Frame.B_EOF) {
						byte[] data = Transfer.getResponseData(frame.toByteArray());
						printed.add(new String(data, 12, data.length - 12));
						frame.reset();
						// Holding back the ETX reply while busy keeps the app waiting on this
						// frame, which lets the test cancel mid-print.
						while (busy) {
							Thread.sleep(10);
						}
						out.write(Frame.FRAME_ETX_COMMAND);
						out.flush();
					}
				} catch (Exception ex) {
					// Read or write errors, as between receipts, are waited out for 10 ms and
					// retried. An interrupt during that wait ends the thread.
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		// Daemon, so this endless loop never keeps the test JVM from exiting.
		t.setDaemon(true);
		t.start();
		return printed;
	}

	@Test
	public void printOnTheP25() throws Exception {
		BluetoothSocket socket = startWithP25();
		Util.saveSetting(app(), "EnableTips", true);
		// The card screen comes first in the returned screens. EnableTips, set just before, makes
		// submitting ask about a tip, and the negative answer skips it.
		Activity[] screens = CartTest.cartWithOneCandle();
		Activity card = screens[0];
		DemoTest.typeCard(card, DemoTest.CARD, "12", DemoTest.nextYear());
		tap(card, R.id.transaction_edit_submit_btn);
		answer(android.content.DialogInterface.BUTTON_NEGATIVE);
		Activity detail = DemoTest.detailAfterPause(card);
		ok();
		tap(detail, R.id.transaction_details_details_btn);
		// The details dialog lists the one cart item.
		assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
		// The printer thread starts only after the sale, so it collects nothing but receipt
		// frames.
		List<String> printed = printer(socket, new ArrayList<String>());
		tap(detail, R.id.transaction_details_print_btn);
		assertEquals("Would you like to Print a receipt?", alert());
		ok();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		String receipt = String.join("", printed);
		String expected = "         Demo Merchant\n" + "          800-555-0100\n" + "\n";
		// The receipt is the joined frames. Its lines are matched with the app's own justify and
		// center helpers: the 5% tax on 3.99 is 0.1995, printed as 0.20, for a total of 4.19.
		assertTrue(receipt, receipt.startsWith(expected));
		assertTrue(receipt.contains(CCDeviceHandler.nameLeftValueRightJustify("Trans Type", "SALE")));
		assertTrue(receipt.contains("Candle - Red\n" + CCDeviceHandler.nameLeftValueRightJustify("1", "3.99") + "\n"));
		assertTrue(receipt.contains("Tax 5% (5.0000%)\n" + CCDeviceHandler.nameLeftValueRightJustify("", "0.20")));
		assertTrue(receipt.contains(CCDeviceHandler.nameLeftValueRightJustify("Total", "4.19")));
		assertTrue(receipt.endsWith("X...............................\n" + "           SIGNATURE\n" + "\n\n\n\n"));
		// Every printed line must fit in 32 characters.
		for (String line : receipt.split("\n")) {
			assertTrue(line, line.length() <= 32);
		}

		// Cancelling the progress dialog stops the printing.
		printed.clear();
		// With busy set, the printer takes the first frame but withholds its reply. The dialog is
		// cancelled and the printer released only afterwards, and exactly one frame must remain,
		// so nothing more is sent after a cancel.
		busy = true;
		tap(detail, R.id.transaction_details_print_btn);
		ok();
		waitFor(() -> printed.size() == 1);
		ShadowDialog.getLatestDialog().cancel();
		idle();
		busy = false;
		Thread.sleep(500);
		assertEquals(1, printed.size());

		// Logged in, the header is the business info kept on the server.
		Activity live = StandIn.login("merchant", "secret1", false);
		Activity info = open(BusinessInfoActivity.class);
		type(info, R.id.business_info_name, "Wax Works");
		type(info, R.id.business_info_phone, "555-0123");
		tap(info, R.id.business_info_submit);
		waitForAlert();
		ok();
		type(live, R.id.transaction_edit_amount, "2.00");
		tap(live, R.id.transaction_edit_submit_btn);
		waitFor(() -> shadowOf(live).peekNextStartedActivity() != null);
		Activity liveDetail = follow(live);
		ok();
		printed.clear();
		tap(liveDetail, R.id.transaction_details_print_btn);
		ok();
		// Waits for more than three frames and for the progress dialog to close, so the header
		// frames are in.
		waitFor(() -> printed.size() > 3 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(CCDeviceHandler.center("Wax Works") + CCDeviceHandler.center("555-0123"), printed.get(0) + printed.get(1));
	}

	@Test
	public void theUniMagReader() throws Exception {
		Launch.start();
		Activity card = open(DemoProcessCardActivity.class);
		// Without the headset plug the card screen offers no swipe. A plug broadcast with state 1
		// connects the reader, and a screen opened afterwards shows it.
		assertFalse(swipeShown(card));
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		Activity plugged = open(DemoProcessCardActivity.class);
		assertTrue(swipeShown(plugged));

		swipe(plugged);
		// passCard is retried until it returns true, which it does once the reader is listening.
		waitFor(() -> uniMagReader.passCard(RAW.getBytes()));
		waitFor(() -> text(plugged, R.id.transaction_edit_cc_num).length() > 0);
		assertEquals("4111111111111111", text(plugged, R.id.transaction_edit_cc_num));

		swipe(plugged);
		// Text that does not parse as tracks gives the read-error alert.
		waitFor(() -> uniMagReader.passCard("%Bgarbage?;x".getBytes()));
		waitForAlert();
		assertTrue(alert().startsWith("Please Swipe again. Card Read Error. Possible Scratched Card."));
		ok();

		swipe(plugged);
		// The main looper clock is moved past the reader's swipe timeout, so the timeout fires
		// without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uniMagReader.SWIPE_TIMEOUT_MILLIS + 1000));
		waitForAlert();
		assertAlert("Swipe Card timeout.");

		// Unplugging disconnects and plugging again reconnects. The back key on the main menu also
		// disconnects.
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		assertFalse(app().hasSwiperConnected());
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertTrue(app().hasSwiperConnected());
		MainMenuActivity menu = open(MainMenuActivity.class);
		menu.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertFalse(app().hasSwiperConnected());
	}

	@Test
	public void theIDTechBluetoothReader() throws Exception {
		RecordingDevice.bond("IDTech BT reader");
		Launch.start();
		waitFor(() -> app().getIDTechBTDeviceHandler() != null);
		// Only this reader is bonded here, so the first recorded socket is the one to it.
		OutputStream reader = shadowOf(RecordingDevice.sockets.get(0)).getInputStreamFeeder();
		Activity card = open(DemoProcessCardActivity.class);
		tap(card, R.id.process_toolbar_swipe);
		waitForAlert();
		assertAlert("Swipe card when ready");
		// This reader gets raw text, not frames. Text cut before the ';' gives the read-error
		// alert.
		reader.write(RAW.getBytes());
		reader.flush();
		waitFor(() -> text(card, R.id.transaction_edit_cc_num).length() > 0);
		assertEquals("LEE/PAT", text(card, R.id.transaction_edit_name));
		reader.write(RAW.substring(0, RAW.indexOf(';')).getBytes());
		reader.flush();
		waitForAlert();
		assertAlert("Please Swipe again. Card Read Error. Possible Scratched Card.");

		// With another screen in front, a swipe of a different card must not change the card
		// screen. The sleep and idle give any delivery its chance first.
		Activity other = open(CustomerListActivity.class);
		reader.write(RAW.replace("4111111111111111", "5555555555554444").getBytes());
		reader.flush();
		Thread.sleep(300);
		idle();
		assertEquals("4111111111111111", text(card, R.id.transaction_edit_cc_num));
	}
}
