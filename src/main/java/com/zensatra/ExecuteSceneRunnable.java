/*
 * Sends one scene command to a light after a delay, then asks the light for its state. run sleeps
 * delay milliseconds and looks up the LightCon for the MAC. Only if that light has a GATT
 * connection does it wait 200 ms, write a 12-byte command through writeToEE03 and, after another
 * 200 ms, call getInfo.
 */
package com.zensatra;

import android.content.Context;
import android.util.Log;

public class ExecuteSceneRunnable implements Runnable {

	public final String TAG = ExecuteSceneRunnable.class.getSimpleName();
	Context mContext;
	String light_mac;
	int n;
	String type;
	int delay;
	GlobalData gldt;
	
	ExecuteSceneRunnable(Context mContext,int delay, String light_mac, int n,String type)
	{
		this.light_mac  = light_mac;
		this.mContext = mContext;
		this.n = n;
		this.type = type;
		this.delay = delay;
		this.gldt = (GlobalData)mContext.getApplicationContext();
	}
	
	@Override
	public void run() {
		
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		LightCon lightcon = gldt.getLightCons().get(
				this.light_mac);
		if (lightcon == null) {
			Log.w(TAG, "lightcon is null:" + this.light_mac);
			return;
		}
		else{			
			if(lightcon.mBluetoothGatt != null)
			{	

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// 场景类型
				byte b_type = 0x00;
				// Types "1" to "4" map to the same byte value; any other string, including null,
				// leaves 0.
				if ("1".equals(type)) {
					b_type = 0x01;
				} else if ("4".equals(type)) {
					b_type = 0x04;
				} else if ("2".equals(type)) {
					b_type = 0x02;
				} else if ("3".equals(type)) {
					b_type = 0x03;

				}
				byte[] cmd = new byte[12];
				cmd[0] = b_type;
				cmd[1] = 0x12;
				// Only the low 8 bits of n are sent, so 300 becomes 44.
				cmd[5] = (byte)n;
				cmd[8] = GlobalData.BindingAddr[0]; // 绑定码
				cmd[9] = GlobalData.BindingAddr[1];
				cmd[10] = GlobalData.BindingAddr[2];
				cmd[11] = GlobalData.BindingAddr[3];
				
				lightcon.writeToEE03(cmd);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				lightcon.getInfo(mContext);
			}
			
		}

	}

}
