/*
 * Turns warm-colour bar moves into background writes for one light. A value that differs from the
 * light's stored light_warm_color starts a new thread with DCTWarmSeekBarRunnable, which waits and
 * sends only the newest value.
 */
package com.zensatra;

import android.content.Context;
import android.util.Log;
import android.widget.SeekBar;

public class DCTWarmSeakBarChangedListener implements
		SeekBar.OnSeekBarChangeListener {
	public static final String TAG = DCTWarmSeakBarChangedListener.class
			.getSimpleName();
	String light_mac;
	Context mContext;

	DCTWarmSeakBarChangedListener(Context mContext, String light_mac) {
		this.light_mac = light_mac;
		this.mContext = mContext;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		Log.w(TAG, "onProgressChanged:" + progress);
		GlobalData gldt = (GlobalData) mContext.getApplicationContext();
		// light_warm_color must be present as an Integer, because it is unboxed for this
		// comparison.
		int b = (Integer) gldt.getLightByMac(light_mac).get("light_warm_color");

		if (b != progress) {
			new Thread(new DCTWarmSeekBarRunnable(mContext, this.light_mac,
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
