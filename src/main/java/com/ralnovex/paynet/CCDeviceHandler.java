/*
 * Talks to the printer and reader over one Bluetooth socket and lays out receipt text. The
 * constructor starts a daemon thread that cuts the incoming bytes into SOF-to-EOF frames and
 * queues them. When the stream ends or fails, that thread queues one CCDeviceException instead.
 * readTracks and sendString take frames from the queue through readFrame and skip frames of other
 * types, and skipToEnd drops frames already queued so later reads see only newer ones. The static
 * helpers pad, centre and wrap text to LINE_WIDTH columns, as measured by
 * Transfer.stringDisplayLength.
 */
package com.ralnovex.paynet;

import android.bluetooth.BluetoothSocket;

import com.ralnovex.paynet.ccdevice.p25.Frame;
import com.ralnovex.paynet.ccdevice.p25.Transfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The BlueBamboo P25 printer and card reader on its Bluetooth socket, spoken to in frames of
 * ccdevice.p25. Also formats lines for its 32-column paper.
 */
public class CCDeviceHandler {
	public static final int LINE_WIDTH = 32;

	/** How long readTracks and sendString wait for the device. */
	static long timeoutMillis = 30000;

	private final BluetoothSocket socket;
	private final OutputStream out;
	/** What the device sent, a frame at a time, SOF to EOF and still escaped; or the failure that ended it. */
	private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	public CCDeviceHandler(BluetoothSocket socket) throws IOException {
		this.socket = socket;
		this.out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread() {
			public void run() {
				// Stays null between frames: bytes before an SOF are dropped, and a new SOF
				// discards an unfinished frame.
				ByteArrayOutputStream frame = null;
				try {
					int b;
					while ((b = in.read()) >= 0) {
						if ((byte) b == Frame.B_SOF) {
							frame = new ByteArrayOutputStream();
						}
						if (frame != null) {
							frame.write(b);
							if ((byte) b == Frame.B_EOF) {
								received.add(frame.toByteArray());
								frame = null;
							}
						}
					}
					// read returned -1; queueing the end of the stream as a failure wakes waiting
					// readers with an error instead of a timeout.
					received.add(new CCDeviceException("The device closed the connection."));
				} catch (IOException ex) {
					received.add(new CCDeviceException(ex.getMessage()));
				}
			}
		};
		// A daemon thread, so this blocked reader does not keep the process alive; closing the
		// socket ends its read with an IOException.
		reader.setDaemon(true);
		reader.start();
	}

	/** Discards whatever the device has already sent. */
	public void skipToEnd() {
		// The queue's iterator allows removal while it walks; a queued failure is kept, so later
		// reads still see it.
		for (Object o : received) {
			if (o instanceof byte[]) {
				received.remove(o);
			}
		}
	}

	/** Waits for the device's card-data frame and parses its tracks. */
	public CCSwipe readTracks() throws CCDeviceException {
		while (true) {
			// Each frame gets the full timeout, so a run of other frames can stretch the total
			// wait.
			byte[] frame = readFrame("Swipe Card timeout.");
			// frame[0] is the SOF byte, so frame[1] holds the frame type; other frames are dropped
			// and the wait goes on.
			if (frame.length > 1 && frame[1] == Frame.FRAME_PRINT_DATA_MSR) {
				String tracks = Transfer.parseMSRData(frame);
				if (tracks == null) {
					throw new CCDeviceException("Please Swipe again. Card Read Error. Possible Scratched Card.");
				}
				return new CCSwipe(tracks);
			}
		}
	}

	/** Sends the text as a print-data frame and waits for the printer's ETX. */
	public void sendString(String text) throws CCDeviceException {
		byte[] data = Transfer.createSendData(null, "D", text.length(), text);
		try {
			out.write(data);
			out.flush();
		} catch (IOException ex) {
			throw new CCDeviceException(ex.getMessage());
		}
		// Any other frame, card data included, is dropped while waiting for ETX.
		while (true) {
			byte[] frame = readFrame("The printer did not answer.");
			if (frame.length > 1 && frame[1] == Frame.FRAME_ETX) {
				return;
			}
		}
	}

	/** The next frame the device sends; a failure of the connection stays for every later call. */
	private byte[] readFrame(String timeoutMessage) throws CCDeviceException {
		Object next;
		try {
			next = received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			throw new CCDeviceException(ex.getMessage());
		}
		if (next == null) {
			throw new CCDeviceException(timeoutMessage);
		}
		if (next instanceof CCDeviceException) {
			received.add(next);
			throw (CCDeviceException) next;
		}
		return (byte[]) next;
	}

	public void close() throws IOException {
		socket.close();
	}

	/** Centres a line; a text that ends in a line break keeps just that one. */
	public static String center(String text) {
		text = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
		// The odd column goes to the right: a text 5 columns wide gets (32 - 5) / 2 = 13 spaces
		// before it. A text wider than 32 gets none, because repeat adds nothing for counts below
		// 1.
		int pad = (LINE_WIDTH - Transfer.stringDisplayLength(text)) / 2;
		return repeat(' ', pad) + text + "\n";
	}

	public static String nameLeftValueRightJustify(String name, String value) {
		// There is always at least one space, even when the two overflow the line; for widths 5
		// and 6 the gap is 32 - 5 - 6 = 21.
		int gap = LINE_WIDTH - Transfer.stringDisplayLength(name) - Transfer.stringDisplayLength(value);
		return name + repeat(' ', Math.max(gap, 1)) + value + "\n";
	}

	public static String rightPad(String text, char pad) {
		// Fills to column 32 with the given character; a text already 32 columns or wider is left
		// as it is.
		return text + repeat(pad, LINE_WIDTH - Transfer.stringDisplayLength(text)) + "\n";
	}

	/** Breaks the text at spaces into lines of at most 32 columns; a longer word is cut. */
	public static List<String> processWrappedText(String text) {
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			// Each cut piece takes 32 characters, and the rest of the word is then placed like any
			// other word.
			while (Transfer.stringDisplayLength(word) > LINE_WIDTH) {
				if (line.length() > 0) {
					lines.add(line + "\n");
					line.setLength(0);
				}
				lines.add(word.substring(0, LINE_WIDTH) + "\n");
				word = word.substring(LINE_WIDTH);
			}
			// The width counts the joining space: a 27-column line takes a 4-column word (32
			// columns) but not a 5-column one.
			if (line.length() > 0 && Transfer.stringDisplayLength(line + " " + word) > LINE_WIDTH) {
				lines.add(line + "\n");
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
		}
		// An empty text splits into one empty word and gives an empty list.
		if (line.length() > 0) {
			lines.add(line + "\n");
		}
		return lines;
	}

	private static String repeat(char c, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(c);
		}
		return sb.toString();
	}
}
