/*
 * Aborts every ordered broadcast it receives, so receivers with lower priority never get that
 * broadcast.
 */
package com.nornevo.android.crypto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AbortBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		abortBroadcast();
	}
}
