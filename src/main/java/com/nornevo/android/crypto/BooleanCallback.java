/*
 * Delivers one boxed Boolean result, so null can arrive as well as true or false.
 */
package com.nornevo.android.crypto;

public interface BooleanCallback {
	public void onUpdateCheckResult(Boolean result);
}
