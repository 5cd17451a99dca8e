/*
 * Keeps one optional string in the private VOID_SETTINGS preference file; getVoidString returns
 * null when nothing is stored, including after clearVoidString.
 */
package com.nornevo.android.crypto;

import android.content.Context;
import android.content.SharedPreferences;

public class VoidSettings {

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("VOID_SETTINGS", Context.MODE_PRIVATE);
	}
	
	public static String getVoidString(Context context) {
		SharedPreferences settings = getPrefs(context);
		return settings.getString("VOID_STRING_VALUE", null);
	}

	public static void setVoidString(Context context, String val) {
		SharedPreferences settings = getPrefs(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("VOID_STRING_VALUE", val);
		// commit writes synchronously before the method returns.
		editor.commit();
	}
	
	public static void clearVoidString(Context context) {
		SharedPreferences settings = getPrefs(context);
		SharedPreferences.Editor editor = settings.edit();
		// Removes the key, so the getter falls back to null.
		editor.remove("VOID_STRING_VALUE");
		editor.commit();
	}
}
