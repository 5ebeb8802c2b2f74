package com.lanviza;

public class SdkConstants {

	/**
	 * Tag of every log line the SDK writes itself.
	 */
	public static final String TAG = "Lanviza";
}
