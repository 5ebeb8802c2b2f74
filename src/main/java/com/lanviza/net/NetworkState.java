package com.lanviza.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Perform network state checks throttled to 1 second.
 */
public class NetworkState {

	/**
	 * Results are cached and reused for this many milliseconds.
	 */
	private final static long THROTTLE_MS = 1000;
	
	private static ConnectivityManager connectivityManager = null;
	private static WifiManager wifiManager = null;
	

	private static long lastWifiCheckTime = 0;
	private static long lastMobileCheckTime = 0;
	private static boolean wifiConnected = false;
	private static boolean mobileConnected = false;

	public static void init(ConnectivityManager cm, WifiManager wm) {
		connectivityManager = cm;
		wifiManager = wm;
	}
	
	public static boolean isWifiConnected() {
		boolean result = false;
		// Before init() the manager is null; the exception is swallowed and false is returned.
		try {
			long now = System.currentTimeMillis();
			// E.g. checks at 0 ms and 400 ms: the second returns the cached value; one at 1000 ms
			// queries again.
			if (now-lastWifiCheckTime >= THROTTLE_MS) {
				lastWifiCheckTime = now;
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				wifiConnected = (networkInfo!=null && networkInfo.isConnected());
			}
			result = wifiConnected;
		} catch (Throwable ignored) {
		}
		return result;
	}

	public static boolean isMobileConnected() {
		boolean result = false;
		try {
			long now = System.currentTimeMillis();
			if (now-lastMobileCheckTime >= THROTTLE_MS) {
				lastMobileCheckTime = now;
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				mobileConnected = (networkInfo!=null && networkInfo.isConnected());
			}
			result = mobileConnected;
		} catch (Throwable ignored) {
		}
		return result;
	}

	public static WifiManager getWifiManager() {
		return wifiManager;
	}

	public static boolean isAnyConnected() {
		// Wifi is queried only when mobile is not connected, so the wifi cache can stay
		// unrefreshed.
		return isMobileConnected() || isWifiConnected();
	}

}
