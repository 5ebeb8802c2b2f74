package com.lanviza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import com.lanviza.internal.Bootstrap;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's side of a test: its settings file, and the main looper run until a thing happens.
 */
public class TestApp {

	/**
	 * Turns System.exit into a SecurityException "exit STATUS", so that the JVM goes on.
	 */
	public static class ExitTrap extends SecurityManager {
		/**
		 * Only exit is blocked. The empty checkPermission allows everything else.
		 */
		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}

		@Override
		public void checkPermission(Permission permission) {
		}
	}

	/**
	 * Writes the app's settings file: the shipped one, pointed at the endpoint, with the given
	 * names and values changed. The SDK reads it again, as a new process would.
	 */
	public static void settings(String endpoint, Object... changes) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject settings;
		try (InputStream asset = app.getAssets().open(SessionAsset.FILE_NAME)) {
			// Starts from the shipped asset, not the current file, so changes from an earlier test
			// don't carry over.
			settings = new JSONObject(new String(asset.readAllBytes(), StandardCharsets.UTF_8));
		}
		settings.put("endpoint", endpoint);
		// Name and value pairs, for example ("flags", array, "testerId", 5). An odd count throws.
		for (int i = 0; i < changes.length; i += 2) {
			settings.put((String) changes[i], changes[i + 1]);
		}
		Files.writeString(new File(app.getFilesDir(), SessionAsset.FILE_NAME).toPath(), settings.toString());
		// The SDK rereads the file without a new process.
		Bootstrap.getInstance().reloadSessionAsset(app);
	}

	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 500 tries of 10 ms each, about 5 seconds.
		for (int i = 0; i < 500; i++) {
			// Runs the work posted to the main looper, such as response callbacks, before each
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
