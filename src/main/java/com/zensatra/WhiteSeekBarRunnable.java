package com.zensatra;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WhiteSeekBarRunnable implements Runnable {
	public static final String TAG = WhiteSeekBarRunnable.class
			.getSimpleName();
	String light_mac;
	Context mContext;
	GlobalData gldt;
	int progress;
	/**
	 * The newest level asked for each light, by MAC. A value that a newer one replaces while its
	 * runnable waits is not sent, so the light ends at the bar's last value.
	 */
	static Map<String, Integer> latest = new ConcurrentHashMap<String, Integer>();
	WhiteSeekBarRunnable(Context mContext,String light_mac,int progress){
		this.mContext=mContext;
		this.light_mac=light_mac;
		this.gldt=(GlobalData) mContext.getApplicationContext();
		this.progress=progress;
		latest.put(light_mac, progress);
	}

	@Override
	public void run() {
		// With no connection for this MAC, the change is only logged and the stored brightness is
		// left unchanged.
		LightCon lightcon=gldt.getLightCons().get(light_mac);
		if(lightcon==null){
			Log.w(TAG, "lightcon is null:"+light_mac );
		}else{
			if(lightcon.mBluetoothGatt!=null){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(latest.get(light_mac)!=progress)
					return;
				// 12-byte command: byte 0 is 3, byte 1 is 1 for white, and byte 2 is the
				// brightness. Bytes 3–7 stay zero, and bytes 8–11 carry BindingAddr. A progress
				// above 127 becomes a negative byte but keeps its low 8 bits.
				byte[] cmd = new byte[12];
				cmd[0] = 3;
				cmd[1] = 0x01;// 白色命令是1
				cmd[2] = (byte) progress;
				cmd[8] = GlobalData.BindingAddr[0];
				cmd[9] = GlobalData.BindingAddr[1];
				cmd[10] = GlobalData.BindingAddr[2];
				cmd[11] = GlobalData.BindingAddr[3];
				if(lightcon.writeToEE03(	cmd)){
					// Brightness is stored only after a successful write, so a failed value is
					// sent again on the next differing change.
					gldt.getLightByMac(light_mac).put("light_brightness", progress);
				}
			}
		}
	}
}
