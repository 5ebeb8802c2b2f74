package com.lanviza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.lanviza.LoopbackServer;
import com.lanviza.SessionAsset;
import com.lanviza.TestApp;
import com.lanviza.UiStrings;
import com.lanviza.example.MainActivity;
import com.lanviza.h.ExpireInfo;
import com.lanviza.n.PendingEventStore;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test gets a fresh server and writes its own settings before launching.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private LoopbackServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new LoopbackServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private ActivityController<WelcomeActivity> launcherStart() {
		// A launcher intent, since a launcher start is handled differently when the activity is
		// not the task root.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class);
		return Robolectric.buildActivity(WelcomeActivity.class, intent);
	}

	private WelcomeActivity launch() {
		// setup runs create, start and resume.
		return launcherStart().setup().get();
	}

	private static Intent awaitStarted(Activity activity) throws InterruptedException {
		// The main activity may start only after a server answer, so the test waits for it.
		TestApp.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertMainActivity(Intent intent) {
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
	}

	private static AlertDialog awaitDialog(String message) throws InterruptedException {
		// Matched by content because some messages carry more text, such as the account list.
		TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void addAccounts(String type, String... names) {
		for (String name : names) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(name, type));
		}
	}

	private static String md5(String text) throws Exception {
		// MD5 as 32 lowercase hex digits with leading zeros.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}

	private static JSONArray noTos() {
		// With this flag the notice is not shown.
		return new JSONArray().put("no-tos");
	}

	@Test
	public void noticeYesStoresConsentAndTheNextStartGoesOn() throws Exception {
		TestApp.settings(server.endpoint());
		WelcomeActivity activity = launch();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// With the shipped flags, the first launch shows the notice.
		assertEquals("NOTICE", shadowOf(notice).getTitle());
		assertNotNull(((ImageView) notice.findViewById(android.R.id.icon)).getDrawable());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertMainActivity(awaitStarted(activity));

		WelcomeActivity again = launch();
		assertMainActivity(awaitStarted(again));
		// The latest dialog is still the first notice, so the second launch showed none.
		assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noticeNoOrBackEndsTheProcess() throws Exception {
		TestApp.settings(server.endpoint());
		SecurityManager previous = System.getSecurityManager();
		// Restored in finally, so later tests exit normally.
		System.setSecurityManager(new TestApp.ExitTrap());
		try {
			launch();
			assertExits(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
			launch();
			// Cancelling, as Back does, ends the process like No.
			assertExits(() -> ShadowAlertDialog.getLatestAlertDialog().cancel());
		} finally {
			System.setSecurityManager(previous);
		}
	}

	private static void assertExits(Runnable action) {
		try {
			action.run();
			// The exit may be posted to the looper, so it is run here.
			shadowOf(Looper.getMainLooper()).idle();
			fail("the process did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
	}

	@Test
	public void consentFlagKnownTesterAndAnonymousGoStraightOn() throws Exception {
		// An account exists, so it is the known tester id or the anonymous flag that skips
		// creation.
		addAccounts("com.google", "someone@example.com");
		Object[][] variants = {
				{"flags", noTos(), "testerId", 5},
				{"flags", noTos().put("anonymous")},
		};
		for (Object[] variant : variants) {
			TestApp.settings(server.endpoint(), variant);
			WelcomeActivity activity = launch();
			assertMainActivity(awaitStarted(activity));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		// Neither variant asked the server to create a tester.
		assertTrue(server.requests.stream().noneMatch(r -> "createTester".equals(r.method())));
	}

	@Test
	public void verificationSendsAppAccountHashesAndStoresTheMatch() throws Exception {
		TestApp.settings(server.endpoint(), "flags", noTos(), "options", new JSONObject().put("testerVerification", true));
		// When accounts of this type exist, only they are hashed; the com.google account is not
		// sent.
		addAccounts("com.lanviza.app", "Tester@Example.com");
		addAccounts("com.google", "other@example.com");
		server.reply("verifyTester", 200, "{\"testerId\":7,\"secret\":\"s7\"}");
		WelcomeActivity activity = launch();

		LoopbackServer.Request request = server.await("verifyTester");
		// The email is lowercased before hashing.
		assertEquals(md5("tester@example.com"), request.fields.get("hashedEmails"));
		// projectId and buildId come from the shipped settings, since only the endpoint and the
		// given keys were changed.
		assertEquals("12", request.fields.get("projectId"));
		assertEquals("34", request.fields.get("buildId"));
		assertMainActivity(awaitStarted(activity));
		// A fresh SessionAsset reads the file, so this shows the tester was stored to disk.
		assertEquals(7, new SessionAsset(app).getTesterId());
	}

	@Test
	public void verificationWithoutMatchListsTheAccountsWhoseHashesWereSent() throws Exception {
		TestApp.settings(server.endpoint(), "flags", noTos(), "options", new JSONObject().put("testerVerification", true));
		addAccounts("com.google", "a@example.com", "B@example.com");
		// A testerId of -1 is treated as no match, and the server's message is shown.
		server.reply("verifyTester", 200, "{\"testerId\":-1,\"message\":\"Not a tester\"}");
		WelcomeActivity activity = launch();

		// With no accounts of the app's type, every account is hashed, lowercased and comma-joined
		// in account order.
		assertEquals(md5("a@example.com") + "," + md5("b@example.com"), server.await("verifyTester").fields.get("hashedEmails"));
		AlertDialog dialog = awaitDialog("Not a tester");
		String message = shadowOf(dialog).getMessage().toString();
		// The dialog lists the names as stored, not lowercased.
		assertTrue(message, message.contains("* a@example.com\n") && message.contains("* B@example.com\n"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleUntil(activity::isFinishing);
		// The dialog's button ends the activity without starting the app.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void verificationThatCannotReachTheServerEndsOnExit() throws Exception {
		// Closed before use, so connecting to it fails.
		LoopbackServer closed = new LoopbackServer();
		closed.close();
		TestApp.settings(closed.endpoint(), "flags", noTos(), "options", new JSONObject().put("testerVerification", true));
		WelcomeActivity activity = launch();

		awaitDialog(UiStrings.CONNECTION_ERROR_MESSAGE).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleUntil(activity::isFinishing);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void oneAccountCreatesTheTesterAndUploadsPendingEvents() throws Exception {
		TestApp.settings(server.endpoint(), "flags", noTos());
		addAccounts("com.google", "solo@example.com");
		server.reply("createTester", 200, "{\"testerId\":9,\"secret\":\"s9\"}");
		File pending = new File(app.getFilesDir(), PendingEventStore.DIRECTORY + "/1.json");
		pending.getParentFile().mkdirs();
		Files.writeString(pending.toPath(), "[{\"event\":\"tap\"}]");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class)
				.putExtra("deepLink", "item/3");
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();

		LoopbackServer.Request create = server.await("createTester");
		assertEquals("solo@example.com", create.fields.get("email"));
		// This value is what the server receives for "token".
		assertEquals("0-12-34-ab", create.fields.get("token"));
		Intent main = awaitStarted(activity);
		assertMainActivity(main);
		// Extras of the launch intent are passed on to the main activity.
		assertEquals("item/3", main.getStringExtra("deepLink"));
		LoopbackServer.Request events = server.await("events");
		assertEquals("9", events.fields.get("testerId"));
		assertEquals("s9", events.fields.get("secret"));
		assertEquals("[{\"event\":\"tap\"}]", events.fields.get("events"));
		// The file is removed in the upload callback, so the test waits for it.
		TestApp.idleUntil(() -> !pending.exists());
		assertEquals(9, new SessionAsset(app).getTesterId());
	}

	@Test
	public void severalAccountsOfferAListWithAddAccount() throws Exception {
		TestApp.settings(server.endpoint(), "flags", noTos());
		addAccounts("com.google", "a@example.com", "b@example.com");
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "AddAccountSettings";
		// An activity for the add-account settings is registered, and with it the list ends in an
		// "Add account" item.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.ADD_ACCOUNT_SETTINGS"), settings);
		launch();

		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(UiStrings.SELECT_ACCOUNT_TITLE, shadowOf(list).getTitle());
		ListAdapter items = list.getListView().getAdapter();
		// Two accounts plus the "Add account" item.
		assertEquals(3, items.getCount());
		assertEquals(UiStrings.ADD_ACCOUNT_LABEL, items.getItem(2));
		// Index 1 is the second account.
		shadowOf(list).clickOnItem(1);
		assertEquals("b@example.com", server.await("createTester").fields.get("email"));
	}

	@Test
	public void creationFailureShowsContinueWhichGoesOn() throws Exception {
		addAccounts("com.google", "solo@example.com");
		// A 500 answer gives the generic message, and the closed server gives the connection
		// message.
		server.reply("createTester", 500, "{}");
		LoopbackServer closed = new LoopbackServer();
		closed.close();
		String[][] cases = {{server.endpoint(), UiStrings.GENERIC_ERROR_MESSAGE}, {closed.endpoint(), UiStrings.CONNECTION_ERROR_MESSAGE}};
		for (String[] failure : cases) {
			TestApp.settings(failure[0], "flags", noTos());
			WelcomeActivity activity = launch();
			AlertDialog dialog = awaitDialog(failure[1]);
			// Compared exactly, so nothing else is in the message.
			assertEquals(failure[1], shadowOf(dialog).getMessage());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Continue goes on to the app despite the failure.
			assertMainActivity(awaitStarted(activity));
		}
	}

	@Test
	public void expiredBuildTakesOverTheScreen() throws Exception {
		// A known tester and the no-tos flag leave the expiry as the only dialog.
		TestApp.settings(server.endpoint(), "flags", noTos(), "testerId", 5);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class)
				.putExtra("expire", new ExpireInfo("This build expired."));
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This build expired.", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		// Pausing and resuming must neither show a second dialog nor start the app.
		controller.pause().resume();
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void launcherStartBelowAnotherActivityFinishes() throws Exception {
		TestApp.settings(server.endpoint());
		ActivityController<WelcomeActivity> controller = launcherStart();
		// Not the task root, so the start is taken as being below another activity and only
		// finishes.
		shadowOf(controller.get()).setIsTaskRoot(false);
		controller.create();
		assertTrue(controller.get().isFinishing());
	}
}
