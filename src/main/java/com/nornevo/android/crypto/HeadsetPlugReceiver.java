/*
 * Turns headset plug broadcasts into reader connection updates on the MonitorListener passed in;
 * other actions are ignored and any exception is only logged.
 */
package com.nornevo.android.crypto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import magstripe.audio.reader.monitor.MonitorListener;

public class HeadsetPlugReceiver extends BroadcastReceiver {
	MonitorListener callback;

	public HeadsetPlugReceiver(MonitorListener callback) {
		this.callback = callback;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", -1); // 0 = unplugged 1 = plugged
				int microphone = intent.getIntExtra("microphone", -1); // 0 = no microphone 1 = microphone
				String headsetName = intent.getStringExtra("name"); // what kinda headset
				
				// Connected only when plugged in and either named HEADPHONE or reporting a
				// microphone; missing extras default to -1 or null and so count as disconnected.
				if (state == 1 && ("HEADPHONE".equalsIgnoreCase(headsetName) || microphone == 1)) {
					callback.onReaderConnectionChanged(true);
				} else {
					callback.onReaderConnectionChanged(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
