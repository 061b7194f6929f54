/*
 * Stand-in for the UniMag audio-jack card reader SDK (IDTech.MSR), which cannot be had here: only
 * the members this app calls. No audio is decoded: the reader counts as connected while something
 * is plugged into the headset jack, and a card passed through it is given by passCard.
 */
package IDTech.MSR.uniMag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/** The reader in the headset jack. */
public class uniMagReader {
	/** A swipe that sees no card for this long times out. */
	public static final long SWIPE_TIMEOUT_MILLIS = 20000;

	private static uniMagReader listening = null;

	private final uniMagReaderMsg msg;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected = false;
	private boolean swiping = false;
	private String configPath = null;

	private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			boolean plugged = intent.getIntExtra("state", 0) == 1;
			if (plugged && !connected) {
				connected = true;
				msg.onReceiveMsgConnected();
			} else if (!plugged && connected) {
				connected = false;
				swiping = false;
				msg.onReceiveMsgDisconnected();
			}
		}
	};

	private final Runnable timeout = new Runnable() {
		public void run() {
			if (swiping) {
				swiping = false;
				msg.onReceiveMsgTimeout("Swipe timed out.");
			}
		}
	};

	public uniMagReader(uniMagReaderMsg msg, Context context) {
		this.msg = msg;
		this.context = context;
	}

	public void setVerboseLoggingEnable(boolean enable) {
	}

	/** Starts listening for the reader being plugged in or out. */
	public void registerListen() {
		context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		listening = this;
	}

	public void unregisterListen() {
		context.unregisterReceiver(headsetReceiver);
		if (listening == this) {
			listening = null;
		}
	}

	public boolean setXMLFileNameWithPath(String path) {
		configPath = path;
		return path != null;
	}

	/** Fails, reporting why, when the configuration file set before is missing. */
	public boolean loadingConfigurationXMLFile(boolean override) {
		if (configPath == null || !new File(configPath).exists()) {
			msg.onReceiveMsgFailureInfo(0, "The reader's configuration file was not found.");
			return false;
		}
		return true;
	}

	public boolean startSwipeCard() {
		if (!connected) {
			return false;
		}
		swiping = true;
		msg.onReceiveMsgToSwipeCard();
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, SWIPE_TIMEOUT_MILLIS);
		return true;
	}

	public void stopSwipeCard() {
		swiping = false;
		handler.removeCallbacks(timeout);
	}

	/**
	 * A card passed through the listening reader: while a swipe is started, its stripe data goes
	 * to the app; otherwise it is not read. Returns whether it was read.
	 */
	public static boolean passCard(byte[] stripeData) {
		uniMagReader reader = listening;
		if (reader == null || !reader.swiping) {
			return false;
		}
		reader.swiping = false;
		reader.handler.removeCallbacks(reader.timeout);
		reader.msg.onReceiveMsgProcessingCardData();
		reader.msg.onReceiveMsgCardData((byte) 0, stripeData);
		return true;
	}
}
