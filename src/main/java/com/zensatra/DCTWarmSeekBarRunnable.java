/*
 * Sends a new warm/cold split for one light and keeps its stored brightness. The constructor
 * records the value in latest, and run waits 200 ms and goes on only if it is still the newest
 * value for that MAC. It then works out both channels, writes a 12-byte command through
 * LightCon.writeToEE03, and stores light_cold_color and light_warm_color.
 */
package com.zensatra;

import android.content.Context;
import android.util.Log;

import com.ixreno.DCTLight;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DCTWarmSeekBarRunnable implements Runnable {

	public static final String TAG = DCTWarmSeekBarRunnable.class
			.getSimpleName();
	Context mContext;
	String light_mac;
	GlobalData gldt;
	int progress;
	/**
	 * The newest warm share asked for each light, by MAC. A value that a newer one replaces while its
	 * runnable waits is not sent, so the light ends at the bar's last value.
	 */
	static Map<String, Integer> latest = new ConcurrentHashMap<String, Integer>();

	DCTWarmSeekBarRunnable(Context mContext, String light_mac, int p) {
		this.mContext = mContext;
		this.light_mac = light_mac;
		gldt = (GlobalData) mContext.getApplicationContext();
		this.progress = p;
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

				// Warm takes the bar value, capped at 254, and cold takes the rest, so the two
				// always add up to 254: progress 200 gives warm 200 and cold 54.
				if (progress > 254)
					progress = 254;
				int cold_color = 254 - progress;
				int warm_color = progress;
				int brightness = 0;

				// A missing or non-Integer light_brightness goes to the catch and ends the run,
				// with nothing sent or stored.
				try {
					brightness = (Integer) gldt.getLightByMac(light_mac).get(
							"light_brightness");
					if (brightness == 0)
						brightness = 1;
					if (brightness > DCTLight.MAX_BRIGHTNESS)
						brightness = DCTLight.MAX_BRIGHTNESS;

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				// With brightness 100 and warm 200: ib3 = 100*54/254 = 21 and ib4 = 100*200/254 =
				// 78.
				int ib3 = brightness * cold_color / 254;
				int ib4 = brightness * warm_color / 254;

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
				Log.w(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$ b3:" + b3 + ",b4:" + b4);

				// These are stored before the write, so the map holds the new split even when both
				// channels round to 0 and nothing is sent.
				this.gldt.getLightByMac(light_mac).put("light_cold_color",
						cold_color);
				this.gldt.getLightByMac(light_mac).put("light_warm_color",
						warm_color);

				if (b3 != 0 || b4 != 0) {
					boolean status = lightcon.writeToEE03(cmd);
					if (status) {
						this.gldt.getLightByMac(light_mac).put(
								"light_cold_color", cold_color);
						this.gldt.getLightByMac(light_mac).put(
								"light_warm_color", warm_color);
					}
				}

			}

		}
	}

}
