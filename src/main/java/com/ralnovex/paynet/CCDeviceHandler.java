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

/**
 * The BlueBamboo P25 printer and card reader on its Bluetooth socket, spoken to in frames of
 * ccdevice.p25. Also formats lines for its 32-column paper.
 */
public class CCDeviceHandler {
	public static final int LINE_WIDTH = 32;

	/** How long readTracks and sendString wait for the device. */
	static long timeoutMillis = 30000;

	private final BluetoothSocket socket;
	private final InputStream in;
	private final OutputStream out;

	public CCDeviceHandler(BluetoothSocket socket) throws IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
	}

	/** Discards whatever the device has already sent. */
	public void skipToEnd() throws CCDeviceException {
		try {
			while (in.available() > 0) {
				in.skip(in.available());
			}
		} catch (IOException ex) {
			throw new CCDeviceException(ex.getMessage());
		}
	}

	/** Waits for the device's card-data frame and parses its tracks. */
	public CCSwipe readTracks() throws CCDeviceException {
		while (true) {
			byte[] frame = readFrame("Swipe Card timeout.");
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
		while (true) {
			byte[] frame = readFrame("The printer did not answer.");
			if (frame.length > 1 && frame[1] == Frame.FRAME_ETX) {
				return;
			}
		}
	}

	/** Reads one frame, SOF to EOF, still escaped. */
	private byte[] readFrame(String timeoutMessage) throws CCDeviceException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		ByteArrayOutputStream frame = null;
		try {
			while (true) {
				if (in.available() == 0) {
					if (System.currentTimeMillis() > deadline) {
						throw new CCDeviceException(timeoutMessage);
					}
					Thread.sleep(20);
					continue;
				}
				int b = in.read();
				if (b < 0) {
					throw new CCDeviceException("The device closed the connection.");
				}
				if ((byte) b == Frame.B_SOF) {
					frame = new ByteArrayOutputStream();
				}
				if (frame != null) {
					frame.write(b);
					if ((byte) b == Frame.B_EOF) {
						return frame.toByteArray();
					}
				}
			}
		} catch (IOException ex) {
			throw new CCDeviceException(ex.getMessage());
		} catch (InterruptedException ex) {
			throw new CCDeviceException(ex.getMessage());
		}
	}

	public void close() throws IOException {
		socket.close();
	}

	public static String center(String text) {
		int pad = (LINE_WIDTH - Transfer.stringDisplayLength(text)) / 2;
		return repeat(' ', pad) + text + "\n";
	}

	public static String nameLeftValueRightJustify(String name, String value) {
		int gap = LINE_WIDTH - Transfer.stringDisplayLength(name) - Transfer.stringDisplayLength(value);
		return name + repeat(' ', Math.max(gap, 1)) + value + "\n";
	}

	public static String rightPad(String text, char pad) {
		return text + repeat(pad, LINE_WIDTH - Transfer.stringDisplayLength(text)) + "\n";
	}

	/** Breaks the text at spaces into lines of at most 32 columns; a longer word is cut. */
	public static List<String> processWrappedText(String text) {
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			while (Transfer.stringDisplayLength(word) > LINE_WIDTH) {
				if (line.length() > 0) {
					lines.add(line + "\n");
					line.setLength(0);
				}
				lines.add(word.substring(0, LINE_WIDTH) + "\n");
				word = word.substring(LINE_WIDTH);
			}
			if (line.length() > 0 && Transfer.stringDisplayLength(line + " " + word) > LINE_WIDTH) {
				lines.add(line + "\n");
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
		}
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
