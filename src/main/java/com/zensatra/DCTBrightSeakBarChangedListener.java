/*
 * Turns brightness bar moves into background writes for one light. Each new value that differs
 * from the light's stored light_brightness starts a new thread running DCTBrightSeekBarRunnable,
 * which does its own waiting and drops values that a newer one has replaced.
 */
package com.zensatra;

import android.content.Context;
import android.util.Log;
import android.widget.SeekBar;

class DCTBrightSeakBarChangedListener implements
		SeekBar.OnSeekBarChangeListener {

	public static final String TAG = DCTBrightSeakBarChangedListener.class
			.getSimpleName();
	Context mContext;
	String light_mac;

	DCTBrightSeakBarChangedListener(Context mContext, String light_mac) {
		this.mContext = mContext;
		this.light_mac = light_mac;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		Log.w(TAG, "onProgressChanged:" + progress);
		GlobalData gldt = (GlobalData) mContext.getApplicationContext();
		// The light's entry must hold an Integer under light_brightness, because the value is
		// unboxed here and a missing one throws NullPointerException.
		int b = (Integer) gldt.getLightByMac(light_mac).get("light_brightness");
		if (b != progress) {
			new Thread(new DCTBrightSeekBarRunnable(mContext, this.light_mac,
					progress)).start();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}
