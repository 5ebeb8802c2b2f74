package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;

import com.lanviza.SessionAsset;
import com.lanviza.TestApp;
import com.lanviza.activities.WelcomeActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example host: starts the app from the launcher, with the accounts (-Daccounts=a,b) and the
 * user's taps (-Dtaps=Yes,b; a button's text, a list item, or "back"), optionally its own settings
 * file (-Dsettings=path). Prints each dialog shown and the activity the run ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	/**
	 * An unset or empty property yields no entries, since splitting "" would give one empty entry.
	 */
	private static String[] list(String property) {
		String value = System.getProperty(property, "");
		return value.isEmpty() ? new String[0] : value.split(",");
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Copied before the activity starts, so the app reads this file rather than any left from
		// an earlier run.
		if (System.getProperty("settings") != null) {
			Files.copy(new File(System.getProperty("settings")).toPath(), new File(app.getFilesDir(), SessionAsset.FILE_NAME).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		for (String account : list("accounts")) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		}
		Deque<String> taps = new ArrayDeque<>(Arrays.asList(list("taps")));
		// An exit during the run surfaces as a SecurityException from the idle call. The trap is
		// cleared in finally so nothing after this test runs under it.
		System.setSecurityManager(new TestApp.ExitTrap());
		try {
			runWelcome(app, taps);
		} finally {
			System.setSecurityManager(null);
		}
	}

	private static void runWelcome(Application app, Deque<String> taps) throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		Dialog shown = null;
		// Polls every 20 ms and gives up after 10 s with no new dialog; each new dialog resets the
		// deadline.
		for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (SecurityException exit) {
				System.out.println("The process ends: " + exit.getMessage());
				return;
			}
			Intent started = shadowOf(welcome).getNextStartedActivity();
			if (started != null) {
				// Built and set up so the started activity's own start-up runs before the run
				// ends.
				Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class), started).setup();
				System.out.println("Ends on " + started.getComponent().getClassName());
				return;
			}
			Dialog latest = ShadowDialog.getLatestDialog();
			// Comparing with the last dialog shown prints each dialog once, however many passes it
			// stays up.
			if (latest != null && latest != shown && latest.isShowing()) {
				shown = latest;
				print(shown);
				deadline = System.currentTimeMillis() + 10000;
			}
			// The welcome screen finishing with no dialog left up is an end of its own.
			if (welcome.isFinishing() && (shown == null || !shown.isShowing())) {
				System.out.println("Ends with the welcome screen finished");
				return;
			}
			// Taps are used in order, at most one per pass. Progress dialogs take no taps; any
			// other dialog is treated as an AlertDialog.
			if (shown != null && shown.isShowing() && !taps.isEmpty() && !(shown instanceof android.app.ProgressDialog)) {
				tap((AlertDialog) shown, taps.poll());
			}
		}
		System.out.println("Ends waiting on " + (welcome.isFinishing() ? "nothing" : "the welcome screen"));
	}

	private static void print(Dialog dialog) {
		AlertDialog alert = (AlertDialog) dialog;
		System.out.println("Dialog: " + (shadowOf(alert).getTitle() == null ? "" : shadowOf(alert).getTitle()));
		if (shadowOf(alert).getMessage() != null) {
			System.out.println("  " + shadowOf(alert).getMessage());
		}
		// Goes through -1, -2 and -3, the positive, negative and neutral buttons.
		for (int which = -1; which >= -3; which--) {
			Button button = alert.getButton(which);
			if (button != null && button.getText().length() > 0) {
				System.out.println("  [" + button.getText() + "]");
			}
		}
		ListAdapter items = alert.getListView() == null ? null : alert.getListView().getAdapter();
		for (int i = 0; items != null && i < items.getCount(); i++) {
			System.out.println("  - " + items.getItem(i));
		}
	}

	private static void tap(AlertDialog dialog, String tap) {
		System.out.println("Tap: " + tap);
		// "back" is checked first, so a button whose text is "back" can't be tapped by that text.
		// Buttons are matched before list items, and the first match wins.
		if (tap.equals("back")) {
			dialog.onBackPressed();
			return;
		}
		for (int which = -1; which >= -3; which--) {
			Button button = dialog.getButton(which);
			if (button != null && tap.contentEquals(button.getText())) {
				button.performClick();
				return;
			}
		}
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; items != null && i < items.getCount(); i++) {
			if (tap.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		System.out.println("  (nothing to tap with that text)");
	}
}
