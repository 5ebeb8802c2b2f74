package com.lanviza.h;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanviza.q.DialogUtils;

import java.io.Serializable;

/**
 * Tells that the build has expired. It takes over the welcome screen with a dialog that can't be
 * left, so the app is never reached.
 */
public class ExpireInfo implements Serializable {

	/**
	 * Serializable because it travels as an Intent extra, "expire" in the tests.
	 */
	private static final long serialVersionUID = 1L;

	private static final String TITLE = "Build expired";

	private final String message;

	public ExpireInfo(String message) {
		this.message = message;
	}

	public void apply(Activity activity) {
		AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
		builder.setTitle(TITLE);
		builder.setMessage(message);
		// Not cancelable and given no buttons, so Back can't close it and the app behind is never
		// reached.
		builder.setCancelable(false);
		builder.show();
	}
}
