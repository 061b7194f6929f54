package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;

import android.app.Activity;

import com.ralnovex.paynet.activity.LoginActivity;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import server.PaynetServer;

/**
 * Starts the server's stand-in on a free loopback port, with copies of its data files, and points
 * the app's setting at it.
 */
public class StandIn extends ExternalResource {
	public PaynetServer server;
	public File accounts;
	public File messages;

	@Override
	protected void before() throws Exception {
		accounts = copy("accounts.txt");
		messages = copy("messages.txt");
		restart();
	}

	/** Starts the server again, from its data files as they are now. */
	public void restart() throws Exception {
		if (server != null) {
			server.stop();
		}
		server = PaynetServer.start(0, accounts, messages);
		System.setProperty("paynet.server", "http://127.0.0.1:" + server.getPort());
	}

	private static File copy(String name) throws Exception {
		File f = File.createTempFile("standin", name);
		Files.copy(new File("stubs/server/" + name).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	@Override
	protected void after() {
		System.clearProperty("paynet.server");
		server.stop();
	}

	/** Logs in through the login screen and returns the card screen it lands on. */
	public static Activity login(String user, String password, boolean remember) {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_username, user);
		type(login, R.id.login_password, password);
		((android.widget.CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(remember);
		tap(login, R.id.login_loginbtn);
		waitFor(() -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);
		return follow(login);
	}
}
