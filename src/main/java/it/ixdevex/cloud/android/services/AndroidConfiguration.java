/*
 * Implements Configuration on one private SharedPreferences file, reading and writing the
 * account's username and password and a device name under the key constants below. Each call
 * fetches the preferences again from the stored context.
 */
package it.ixdevex.cloud.android.services;

import android.content.Context;
import android.content.SharedPreferences;

import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.services.Configuration;

public class AndroidConfiguration implements Configuration {

	public static final String SETTINGS_NAME = "IxdeVexCloudPreferences";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String DEVICE_NAME = "device_name";

	private Context context;

	public AndroidConfiguration(Context ctx) {
		context = ctx;
	}

	/**
	 * Unset keys come back as null, so before the first save this returns an Account whose
	 * username and password are both null.
	 */
	@Override
	public Account getAccount() {
		SharedPreferences sharedPref = sharedPreferences();
		String username = sharedPref.getString(USERNAME, null);
		String password = sharedPref.getString(PASSWORD, null);
		return new Account(username, password);
	}

	@Override
	public Configuration save(Account account) {
		SharedPreferences sharedPref = sharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(USERNAME, account.getUsername());
		editor.putString(PASSWORD, account.getPassword());
		// commit writes to storage synchronously on the calling thread.
		editor.commit();
		return this;
	}

	/**
	 * Returns an empty string, not null, when no device name has been saved.
	 */
	public String getDeviceName() {
		SharedPreferences sharedPref = sharedPreferences();
		return sharedPref.getString(DEVICE_NAME, "");
	}

	public Configuration setDeviceName(String name) {
		SharedPreferences sharedPref = sharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(DEVICE_NAME, name);
		editor.commit();

		return this;
	}

	/**
	 * MODE_PRIVATE limits the file to this app.
	 */
	private SharedPreferences sharedPreferences() {
		return context.getSharedPreferences(
				SETTINGS_NAME, Context.MODE_PRIVATE);
	}
}
