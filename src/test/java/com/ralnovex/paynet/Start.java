package com.ralnovex.paynet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here, as a phone would: PaynetApplication, then the
 * launcher's splash screen, whose video plays to its end with no Bluetooth device bonded. Prints
 * the screen it lands on and writes a screenshot of it (-Dscreenshot=FILE, by default
 * target/start.png). Not part of the test run: README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Activity screen = Launch.start();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen: " + screen.getTitle());
		ListView list = (ListView) screen.findViewById(R.id.list);
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			boolean header = !list.getAdapter().isEnabled(i);
			System.out.println((header ? "== " : "   ") + list.getAdapter().getItem(i));
		}

		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		String file = System.getProperty("screenshot", "target/start.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file);
	}
}
