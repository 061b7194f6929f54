/*
 * Posts a multipart form to the server on a background thread and hands the reply to a
 * PaynetHttpListener. run() builds the request from the map h, sends it, and wraps the outcome in
 * SuccessRunnable or ErrorRunnable. These run on the UI thread of the listener's activity, or
 * directly on this thread when getActivity() returns null. Both runnables dismiss the optional
 * progress dialog before they notify the listener. ignoreErrors relaxes the empty-reply check and
 * makes ErrorRunnable do nothing.
 */
package com.ralnovex.paynet.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpCallerThread extends Thread implements Runnable {

	PaynetApplication app = null;
	ProgressDialog pb = null;
	PaynetHttpListener listener = null;
	String url = null;
	/**
	 * Form fields: null values are skipped, InputStream values become file parts, ArrayList values
	 * become one part per element under the same key, and any other value is sent as its
	 * toString().
	 */
	HashMap<String, Object> h = null;

	/**
	 * When true, an empty reply still reaches processResponse, and failures are dropped without
	 * reaching the listener.
	 */
	boolean ignoreErrors = false;

	public HttpCallerThread(PaynetApplication app, ProgressDialog pb, PaynetHttpListener listener, String uri, HashMap<String, Object> h) {

		// Relative form: uri is appended to the service's fixed mobile base, and errors are
		// reported.
		this(app, pb, listener, "https://m.service-host.example/mobile/" + uri, h, false);
	}

	public HttpCallerThread(PaynetApplication app, ProgressDialog pb, PaynetHttpListener listener, String url, HashMap<String, Object> h, boolean ignoreErrors) {
		this.app = app;
		this.ignoreErrors = ignoreErrors;
		this.pb = pb;
		this.listener = listener;
		// Going through serverUrl here lets the paynet.server override apply to both constructors.
		this.url = serverUrl(url);
		this.h = h;

	}

	/**
	 * With the system property paynet.server set to a base address (http://127.0.0.1:8080), a
	 * URL goes to that base instead of its own host: https://host/mobile/login.php becomes
	 * http://127.0.0.1:8080/mobile/login.php. Unset, the URL stays as it is.
	 */
	public static String serverUrl(String url) {
		String base = System.getProperty("paynet.server");
		return StringUtils.isEmpty(base) ? url : url.replaceFirst("^[a-z]+://[^/]+", base);
	}

	public void run() {

		Activity act = null;
		try {
			// Read inside the try so the catch blocks know whether they can post to a UI thread;
			// if getActivity() itself throws, act stays null and the error is delivered inline.
			act = listener.getActivity();
			HttpClient c = new DefaultHttpClient();

			HttpPost post = new HttpPost(url);
			// The User-Agent carries the device, model and Android release, read from
			// android.os.Build.
			post.setHeader("User-Agent", "Android/" + android.os.Build.DEVICE + "/" + android.os.Build.MODEL + "/" + android.os.Build.VERSION.RELEASE);
			post.setHeader("PaynetDBVer", Util.getSettingForUser(app, "DBVersion", ""));

			MultipartEntity e = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			if (h != null) {

				for (Iterator<String> it = h.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					Object o = h.get(key);
					if (o != null) {
						if (o instanceof InputStream) {
							// Each stream gets its own file name from its hashCode, for example
							// file123456.
							e.addPart(key, new InputStreamBody((InputStream) o, "file" + o.hashCode()));
						} else {
							if (o instanceof ArrayList) {
								// Each element becomes a separate part under the same key, so the
								// server sees a repeated field; a null element makes toString()
								// throw, and the general catch reports it.
								ArrayList<Object> arr = (ArrayList) o;
								for (Iterator<Object> ait = arr.iterator(); ait.hasNext();) {

									Object oo = ait.next();
									if (oo instanceof InputStream) {
										e.addPart(key, new InputStreamBody((InputStream) oo, "file" + oo.hashCode()));
									} else {
										e.addPart(key, new StringBody(oo.toString()));
									}
								}
							} else {

								e.addPart(key, new StringBody(o.toString()));
							}
						}
					}

				}

			}
			post.setEntity(e);
			HttpResponse resp = c.execute(post);
			String s = Util.readFromInputStream(resp.getEntity().getContent());
			// Unless ignoreErrors is set, a null or empty body counts as a failure: the exception
			// goes to the general catch, and the listener gets "Empty reply from web server".
			if (!ignoreErrors && (s == null || s.length() == 0)) {

				throw new Exception("Empty reply from web server");
			}
			if (act != null) {
				act.runOnUiThread(new SuccessRunnable(s));
			} else {

				// With no activity, the listener runs on this background thread, so it must not
				// touch views.
				new SuccessRunnable(s).run();
			}

		} catch (IOException ec) {
			// Connection failures get a fixed message whose wording depends on whether the user is
			// logged in. This catch must come before the general one because IOException is also
			// an Exception.
			if (act != null) {
				PaynetApplication pa = (PaynetApplication) act.getApplication();
				if (pa.isLoggedIn()) {
					act.runOnUiThread(new ErrorRunnable(act, "You have lost connection.\n\nTo regain connection, you must login."));

				} else {
					act.runOnUiThread(new ErrorRunnable(act, "Unable to connect.  Please ensure Internet connectivity."));
				}
			} else {
				// act is null here, so ErrorRunnable skips the dialog and calls processFailure
				// directly.
				new ErrorRunnable(act, "Unable to connect.  Please ensure Internet connectivity.").run();
			}

		} catch (Exception e) {
			if (act != null) {
				// The alert shows the exception's own message, which can be null for some
				// exceptions.
				act.runOnUiThread(new ErrorRunnable(act, e));
			} else {

				new ErrorRunnable(act, e).run();
			}
		}

	}

	private class SuccessRunnable implements Runnable {

		private String response;

		public SuccessRunnable(String response) {
			this.response = response;
		}

		public void run() {

			if (pb != null)
				pb.dismiss();
			listener.processResponse(response);
		}
	}

	private class ErrorRunnable implements Runnable {

		private String errorMessage;
		private Activity activity;

		public ErrorRunnable(Activity activity, Exception ex) {
			this.errorMessage = ex.getMessage();
			this.activity = activity;
		}

		public ErrorRunnable(Activity activity, String errorMessage) {
			this.errorMessage = errorMessage;
			this.activity = activity;
		}

		public void run() {

			// With ignoreErrors set, the whole error path is skipped, including dismissing pb.
			if (!ignoreErrors) {
				if (pb != null)
					pb.dismiss();
				if (activity != null) {
					// With an activity present, the failure reaches the listener only after the
					// user taps OK on the alert.
					new AlertDialog.Builder(activity).setMessage("An error occurred:\n" + errorMessage).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							listener.processFailure(errorMessage);
						}
					}).show();
				} else {
					listener.processFailure(errorMessage);

				}

			}
		}
	}

}
