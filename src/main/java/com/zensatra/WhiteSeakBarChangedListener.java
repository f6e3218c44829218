/*
 * For one light, compares each new seek bar value with the light's stored "light_brightness" and,
 * when they differ, starts a WhiteSeekBarRunnable on a new thread to send it. Starting and
 * stopping touch tracking do nothing.
 */
package com.zensatra;

import android.content.Context;
import android.util.Log;
import android.widget.SeekBar;

public class WhiteSeakBarChangedListener implements
		SeekBar.OnSeekBarChangeListener {
	public static final String TAG = WhiteSeakBarChangedListener.class
			.getSimpleName();
	String light_mac;
	Context mContext;

	WhiteSeakBarChangedListener(Context mContext, String light_mac) {
		this.light_mac = light_mac;
		this.mContext = mContext;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Log.w(TAG, "onProgressChanged:" + progress);
		// The light is looked up on every change, so the comparison uses the value stored most
		// recently.
		GlobalData gldt = (GlobalData) mContext.getApplicationContext();
		int brightness = (Integer) gldt.getLightByMac(light_mac).get(
				"light_brightness");
		// No thread starts when the bar matches the stored value; fromUser is not checked, so
		// changes made in code also send.
		if (brightness != progress) {
			WhiteSeekBarRunnable wsbr = new WhiteSeekBarRunnable(mContext,
					light_mac, progress);
			new Thread(wsbr).start();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
