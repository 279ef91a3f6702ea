package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google+ in Play services: the current person is made from the signed-in device
 * account (id and e-mail the account name, display name the part before the @, no picture).
 */
public final class Plus {

	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	public static final class PeopleApi {

		public static Person getCurrentPerson(GoogleApiClient client) {
			Account account = client.getAccount();
			if (account == null) {
				return null;
			}
			int at = account.name.indexOf('@');
			return new Person(account.name, at > 0 ? account.name.substring(0, at) : account.name, null);
		}
	}
}
