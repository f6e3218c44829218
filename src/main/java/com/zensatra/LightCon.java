/*
 * Wraps one GATT connection to a lamp and the three characteristics it uses, kept in a map under
 * short keys. EE01 is set up for notifications, EE02 receives a fixed verify command, and EE03
 * carries request and control bytes. Each characteristic write is retried once when the first call
 * returns false. isServerOn tells callers whether all three entries are present.
 */
package com.zensatra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.util.Log;

import com.ixreno.BleUtils;
import com.ixreno.GattAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LightCon {
	public static final String TAG=LightCon.class.getName();
	public static final String EE01="EE01";
	public static final String EE02="EE02";
	public static final String EE03="EE03";

	
	/**
	 * Nothing in this class adds entries. Methods whose entry is missing skip their write instead
	 * of failing.
	 */
	Map<String,BluetoothGattCharacteristic> ee_char=new HashMap<String,BluetoothGattCharacteristic>();
	BluetoothGatt mBluetoothGatt;
	int light_id;
	BluetoothDevice device;
	String mDeviceAddress;
	String mDeviceName;
	LightCon(){
		
	}
	public void setEE01Notify(Context mContext){
		BluetoothGattCharacteristic mNotifyCharacteristic = ee_char.get(EE01);
		if(mNotifyCharacteristic!=null){
			// Local notification is switched on before the descriptor write. The device starts
			// sending only once the client configuration descriptor holds the enable value.
			setCharacteristicNotification(mNotifyCharacteristic,true,mContext);
			BluetoothGattDescriptor clientConfig = mNotifyCharacteristic.getDescriptor
		                (UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			if (clientConfig == null) {
				Log.w(TAG, "descriptor is null");
		     }else{
		    	 Log.w(TAG, "send to ee01 ");
		    	clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	    		boolean result = mBluetoothGatt.writeDescriptor(clientConfig);
	    		if(!result)mBluetoothGatt.writeDescriptor(clientConfig);
		     }	
		}
	}
	private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enable,Context mContext) {
		BluetoothAdapter mBluetoothAdapter=BleUtils.getBluetoothAdapter(mContext);
		// Returns silently when the adapter or connection is missing, so the caller gets no sign
		// that notifications stayed off.
		if (mBluetoothAdapter == null || mBluetoothGatt == null ) {
	         Log.w(TAG, "BluetoothAdapter not initialized");
	         return;
	     }
	    try{
	    	if(!mBluetoothGatt.setCharacteristicNotification(characteristic, enable)){
	    		mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
	    	}
	     }catch(Exception e){
	    	 e.printStackTrace();
	     }	 
	}
	public void setEE02Verify(){
		BluetoothGattCharacteristic verifyCharacteristic = ee_char.get(EE02);
		if(verifyCharacteristic!=null){
			// Sends the four characters of this text as bytes in the platform default charset.
			byte[] verifyCMD = "self".getBytes();
			verifyCharacteristic.setValue(verifyCMD);
			boolean result = mBluetoothGatt.writeCharacteristic(verifyCharacteristic);
			if(!result)result = mBluetoothGatt.writeCharacteristic(verifyCharacteristic);
			Log.w(TAG, "send to ee02 "+result);
			BleUtils.printByte(verifyCMD);
		}
	}
	public void getInfo(Context mContext){
		BluetoothGattCharacteristic ee03 = ee_char.get(EE03);
		if(ee03!=null){
			// Bytes 2 to 7 stay zero from array initialisation. Bytes 8 to 11 copy the first four
			// bytes of the shared binding address.
			byte[] temp_cmd = new byte[12];
			temp_cmd[0] = (byte)0x03;
			temp_cmd[1] = (byte)0x10;
			temp_cmd[8] = GlobalData.BindingAddr[0];
			temp_cmd[9] = GlobalData.BindingAddr[1];
			temp_cmd[10] = GlobalData.BindingAddr[2];
			temp_cmd[11] = GlobalData.BindingAddr[3];
			ee03.setValue(temp_cmd);
			boolean result = mBluetoothGatt.writeCharacteristic(ee03);
			if(!result)result = mBluetoothGatt.writeCharacteristic(ee03);
			Log.w(TAG, "send to ee03 "+result);
			BleUtils.printByte(temp_cmd);
		}
	}
	public boolean writeToEE03(byte[] cmd){
		boolean result=false;
		BluetoothGattCharacteristic ee03 = ee_char.get(EE03);
		if(ee03==null){
			Log.w(TAG, "gattCharacteristic is null ");
		}else{
			ee03.setValue(cmd);
			result = mBluetoothGatt.writeCharacteristic(ee03);
			if(!result)result = mBluetoothGatt.writeCharacteristic(ee03);
			Log.w(TAG, "send to ee03 "+result);
			BleUtils.printByte(cmd);
		}
		// False when the characteristic is missing or both write attempts were refused.
		return result;
	}
	public boolean isServerOn(){
		// True only when all three characteristics are present. After clearServer it stays false
		// until the map is filled again.
		return ((ee_char.get(EE01)!=null) && (ee_char.get(EE02)!=null) && (ee_char.get(EE03)!=null));
	}
	public void clearServer(){
		ee_char.clear();
	}
}
