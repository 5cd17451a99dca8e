/*
 * Stores one string under a fixed key in the private APP_SETTINGS preference file, replacing any
 * earlier value.
 */
package com.nornevo.android.crypto;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
	}
	
	public static void saveString(Context context, String val) {
		SharedPreferences settings = getPrefs(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("SOME_STRING_VALUE", val);
		// commit writes synchronously, so the value is on disk before saveString returns.
		editor.commit();
	}
	
}
