/*
 * Starts the app from its launcher intent, lets the splash video finish, and opens whichever
 * screen the splash then starts. classOf turns an explicit intent back into the activity class it
 * names, and Screens relies on it to open the screens it follows.
 */
package com.ralnovex.paynet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.ralnovex.paynet.activity.SplashActivity;

import org.robolectric.Robolectric;

/**
 * Starts the app as Android does, from the launcher activity, and plays only the host's part:
 * the splash video reaches its end. Returns the first screen the splash opens.
 */
public final class Launch {
	private Launch() {
	}

	public static Activity start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		VideoView video = (VideoView) splash.findViewById(R.id.video);
		// Calls the completion listener by hand with no player, because the splash starts nothing
		// until this runs.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		Screens.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return Screens.follow(splash);
	}

	public static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}
}
