package com.lanviza.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the server's answer. Its methods run on the looper of the thread that made the
 * callback, when that thread has one, else on the request's own thread.
 */
public class ResponseCallback {

	/**
	 * Taken when the callback is constructed, so the creating thread decides where the methods
	 * run, not the thread that posts.
	 */
	private final Looper looper = Looper.myLooper();

	public void onSuccess(String response) {
	}

	public void onFailure(Throwable error, String response) {
	}

	void deliver(Runnable delivery) {
		if (looper == null) {
			delivery.run();
		} else {
			// Posted, so delivery runs after the looper's current message, never inside the
			// request thread.
			new Handler(looper).post(delivery);
		}
	}
}
