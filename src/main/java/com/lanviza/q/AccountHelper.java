package com.lanviza.q;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the device's accounts, which are the tester's emails.
 */
public class AccountHelper {

	/**
	 * The accounts of the given type, or every account for a null type; empty, never null.
	 */
	public static List<String> getEmailsForType(Context context, String type) {
		AccountManager manager = AccountManager.get(context);
		// A null type lists every account on the device.
		Account[] accounts = type == null ? manager.getAccounts() : manager.getAccountsByType(type);
		List<String> emails = new ArrayList<>();
		for (Account account : accounts) {
			// Names are kept as stored, case included.
			emails.add(account.name);
		}
		return emails;
	}

	public static List<String> getAllEmails(Context context) {
		return getEmailsForType(context, null);
	}
}
