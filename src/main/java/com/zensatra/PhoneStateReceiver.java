package com.zensatra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Receives "com.zensatra.phoneserver", registered by MainActivity while music plays, and hands the
 * call state to the music capture listener through MainActivity.phoneRing and phoneIdle.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			MainActivity.phoneRing = true;
			MainActivity.phoneIdle = false;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			MainActivity.phoneIdle = false;
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			MainActivity.phoneRing = false;
			MainActivity.phoneIdle = true;
		}
	}
}
