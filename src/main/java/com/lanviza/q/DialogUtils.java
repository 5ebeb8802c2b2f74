package com.lanviza.q;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.lanviza.SdkConstants;

public class DialogUtils {

	public static AlertDialog.Builder createBuilder(Context context) {
		// The single place where the SDK's dialogs get their builder.
		return new AlertDialog.Builder(context);
	}

	/**
	 * Safe on null and on a dialog whose window is already gone.
	 */
	public static void dismiss(DialogInterface dialog) {
		if (dialog == null) {
			return;
		}
		try {
			dialog.dismiss();
		} catch (RuntimeException e) {
			Log.w(SdkConstants.TAG, "Dialog already gone", e);
		}
	}
}
