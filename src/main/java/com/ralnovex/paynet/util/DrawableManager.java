/*
 * Puts an image into an ImageView. A URL already in the per-URL map is served from there; any
 * other URL is downloaded on a new thread and the result is posted to the main looper. All callers
 * share the one instance and its map.
 */
package com.ralnovex.paynet.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images from their URLs off the UI thread and keeps each one, per URL, for the next view
 * that shows it.
 */
public class DrawableManager {
	private static final DrawableManager instance = new DrawableManager();

	private final Map<String, Drawable> drawables = new HashMap<String, Drawable>();

	public static DrawableManager getInstance() {
		return instance;
	}

	/** An empty url, or a failed load, leaves the view as it was. */
	public void fetchDrawable(final String url, final ImageView view) {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		synchronized (drawables) {
			if (drawables.containsKey(url)) {
				// A hit is applied at once on the calling thread, unlike a download.
				view.setImageDrawable(drawables.get(url));
				return;
			}
		}
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Drawable drawable = Drawable.createFromStream(in, url);
					in.close();
					// Undecodable data is not stored, so a later call for the same URL tries the
					// download again.
					if (drawable == null) {
						return;
					}
					synchronized (drawables) {
						drawables.put(url, drawable);
					}
					// The view is only changed on the main thread, hence the post from the worker
					// thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							view.setImageDrawable(drawable);
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}
}
