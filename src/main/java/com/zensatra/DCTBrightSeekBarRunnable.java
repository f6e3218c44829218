/*
 * Sends one brightness level to a connected light and keeps its stored cold/warm split. The
 * constructor records the value in latest. run waits 200 ms and goes on only if no newer value for
 * that MAC has arrived. It then scales the cold and warm shares by the brightness, writes a
 * 12-byte command through LightCon.writeToEE03 and stores the brightness in the light's map.
 */
package com.zensatra;

import android.content.Context;
import android.util.Log;

import com.ixreno.DCTLight;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DCTBrightSeekBarRunnable implements Runnable {

	public static final String TAG = DCTBrightSeekBarRunnable.class
			.getSimpleName();
	GlobalData gldt;
	String light_mac;
	int progress;
	/**
	 * The newest brightness asked for each light, by MAC. A value that a newer one replaces while its
	 * runnable waits is not sent, so the light ends at the bar's last value.
	 */
	static Map<String, Integer> latest = new ConcurrentHashMap<String, Integer>();

	DCTBrightSeekBarRunnable(Context mContext, String light_mac, int p) {

		this.gldt = (GlobalData) mContext.getApplicationContext();
		this.light_mac = light_mac;
		progress = p;
		// This runs in the constructor, on the caller's thread, so a later bar value replaces this
		// one before this runnable's delay ends.
		latest.put(light_mac, p);
	}

	@Override
	public void run() {

		LightCon lightcon = gldt.getLightCons().get(
				this.light_mac);
		if (lightcon == null) {
			Log.w(TAG, "lightcon is null:" + this.light_mac);
			return;
		} else {
			if (lightcon.mBluetoothGatt != null) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (latest.get(light_mac) != progress)
					return;
				int cold_color = (Integer) gldt.getLightByMac(light_mac).get(
						"light_cold_color");
				int warm_color = 254 - cold_color;

				if (progress == 0)
					progress = 1;
				if (progress > DCTLight.MAX_BRIGHTNESS)
					progress = DCTLight.MAX_BRIGHTNESS;
				// Each channel is the brightness times its colour share over 254: progress 100
				// with light_cold_color 127 gives 100*127/254 = 50 for both ib3 and ib4.
				int ib3 = progress * cold_color / 254;
				int ib4 = progress * warm_color / 254;

				// Values under 5 are sent as 0. Because progress 0 is raised to 1 above, it scales
				// to at most 1 and ends as 0 here.
				if (ib3 < 5)
					ib3 = 0;
				if (ib3 > 254)
					ib3 = 254;

				if (ib4 < 5)
					ib4 = 0;
				if (ib4 > 254)
					ib4 = 254;

				byte b3 = (byte) ib3;
				byte b4 = (byte) ib4;
				byte[] cmd = new byte[12];
				cmd[0] = 0x02;
				cmd[1] = 0x02; // 设置颜色和亮度
				cmd[2] = b3;
				cmd[3] = b4;

				cmd[8] = GlobalData.BindingAddr[0]; // 绑定码
				cmd[9] = GlobalData.BindingAddr[1];
				cmd[10] = GlobalData.BindingAddr[2];
				cmd[11] = GlobalData.BindingAddr[3];

				this.gldt.getLightByMac(light_mac)
						.put("light_brightness", progress);
				Log.w(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$ b3:" + b3 + ",b4:" + b4);
				// When both channels are 0 nothing is written, yet light_brightness was already
				// stored above.
				if (b3 != 0 || b4 != 0) {
					boolean status = lightcon.writeToEE03(cmd);
					if (status)
						this.gldt.getLightByMac(light_mac).put(
								"light_brightness", progress);
				}

			}

		}
	}

}
