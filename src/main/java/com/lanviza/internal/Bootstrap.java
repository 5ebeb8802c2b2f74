package com.lanviza.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.Session;
import com.lanviza.SessionAsset;
import com.lanviza.config.SessionOptions;
import com.lanviza.net.ApiProvider;
import com.lanviza.net.NetworkState;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Starts the SDK in the app's process: reads the settings, sets up the network check, and starts
 * the session with its log capture.
 */
public class Bootstrap {

	/**
	 * Makes the clients that upload the app's stored state.
	 */
	public static final ApiProvider APP_STATE_PROVIDER = new ApiProvider();

	/**
	 * Created eagerly, so getInstance never returns null. Its fields stay empty until initialize.
	 */
	private static final Bootstrap INSTANCE = new Bootstrap();

	private Context application;
	private SessionAsset sessionAsset;
	private SessionOptions options;
	private Session session;
	private long startTime;
	private String mainActivity;

	public static Bootstrap getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs once for each application, that is once a process; later calls change nothing.
	 */
	public synchronized void initialize(Context context) {
		Context app = context.getApplicationContext();
		// The application context is compared by identity. For the same app, a second call returns
		// at once.
		if (app == application) {
			return;
		}
		application = app;
		// Wall-clock milliseconds at start.
		startTime = System.currentTimeMillis();
		// Must come before the Session, which takes its endpoint from these settings.
		reloadSessionAsset(app);
		NetworkState.init((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE),
				(WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		session = new Session(sessionAsset.getEndpoint());
		session.startLogCapture();
		Log.v(SdkConstants.TAG, "Session " + session.getSessionToken() + " started for " + sessionAsset.getEndpoint());
	}

	/**
	 * Public so that tests can reread a rewritten file. It replaces the options too, but the
	 * running session keeps its endpoint.
	 */
	public void reloadSessionAsset(Context context) {
		try {
			sessionAsset = new SessionAsset(context);
		} catch (IOException | JSONException e) {
			// Unreadable settings stop the start with an unchecked exception.
			throw new IllegalStateException("Can't read the settings file " + SessionAsset.FILE_NAME, e);
		}
		options = new SessionOptions(sessionAsset.getOptions());
	}

	public SessionAsset getSessionAsset() {
		return sessionAsset;
	}

	public SessionOptions getOptions() {
		return options;
	}

	/**
	 * Null until the SDK has started.
	 */
	public Session getSession() {
		return session;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setMainActivity(String mainActivity) {
		this.mainActivity = mainActivity;
	}

	public List<ResolveInfo> resolveIntentActivities(Context context, Intent intent) {
		// Flags 0: no extra match options.
		return context.getPackageManager().queryIntentActivities(intent, 0);
	}
}
