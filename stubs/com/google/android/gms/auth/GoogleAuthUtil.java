package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil: the token is the one the device's
 * AccountManager holds for the account and scope.
 */
public final class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) throws IOException {
		Account account = new Account(accountName, GoogleApiClient.ACCOUNT_TYPE);
		String token = AccountManager.get(context).peekAuthToken(account, scope);
		if (token == null) {
			throw new IOException("No auth token for " + accountName);
		}
		return token;
	}
}
