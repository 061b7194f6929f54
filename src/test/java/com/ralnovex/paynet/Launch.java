package com.ralnovex.paynet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.ralnovex.paynet.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, from the launcher activity, and plays only the host's part:
 * the splash video reaches its end. Returns the first screen the splash opens.
 */
public final class Launch {
	private Launch() {
	}

	public static Activity start() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		VideoView video = (VideoView) splash.get().findViewById(R.id.video);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		Intent next = waitForStartedActivity(splash.get());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) classOf(next);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Idles the main looper until the activity starts another, for up to ten seconds. */
	public static Intent waitForStartedActivity(Activity activity) {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
		throw new AssertionError("no activity was started");
	}

	public static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}
}
