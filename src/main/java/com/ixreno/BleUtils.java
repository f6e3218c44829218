/*
 * Sets up and caches the device's BluetoothAdapter, and offers small logging and parsing helpers.
 * initBle stores the adapter in a static field, and getBluetoothAdapter calls initBle lazily when
 * that field is still null. The Context passed to either method must be an Activity, because on
 * failure it is cast to one and finished. getIdsfromString turns a comma-separated id list into
 * integers.
 */
package com.ixreno;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.zensatra.R;

import java.util.ArrayList;
import java.util.List;

public class BleUtils {

	/**
	 * A shared, mutable array of four ASCII bytes.
	 */
	public static byte[] self = { 's', 'e', 'l', 'f' };

	/**
	 * This field is null until initBle finds an adapter. It stays null on a device without
	 * Bluetooth.
	 */
	private static BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * 初始化蓝牙
	 */
	public static void initBle(Context mContext) {
		// Use this check to determine whether BLE is supported on the device.
		// Then you can
		// selectively disable BLE-related features.
		if (!mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// After this toast the Activity is finished, but execution still falls through to the
			// adapter lookup below.
			Toast.makeText(mContext, R.string.ble_not_supported,
					Toast.LENGTH_SHORT).show();
			 ((Activity) mContext).finish();
		}

		// Initializes a Bluetooth adapter: get a reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(mContext, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			 ((Activity) mContext).finish();
			return;
		}
	}

	/**
	 * Returns the cached adapter or runs initBle once. The result can still be null when the
	 * device reports no adapter.
	 */
	public static BluetoothAdapter getBluetoothAdapter(Context mContext) {
		if (mBluetoothAdapter != null) {
			return mBluetoothAdapter;
		} else {
			initBle(mContext);
		}

		return mBluetoothAdapter;
	}

	public static void printByte(byte[] data) {
		String prt = "";
		// Each byte widens to a sign-extended int, so 0xF0 logs as "fffffff0" and 0x0A logs as
		// "a", with no zero padding.
		for (int i : data) {
			prt += " " + Integer.toHexString(i);
		}
		Log.i("BleUtils", prt);
	}
	
	public static void printInteger(int[] data) {
		String prt = "";
		for (int i : data) {
			prt += " " + i;
		}
		Log.i("BleUtils", prt);
	}
	
	/**
	 * Turns a comma-separated string into integers. "1,,x,3" gives [1, 3], because the empty piece
	 * is skipped and "x" fails to parse and only prints a stack trace. " 2" with a space also
	 * fails to parse. A null input gives an empty list.
	 */
	public static List<Integer> getIdsfromString(String members){
		List<Integer> ids = null;
		if(members == null){
			return new ArrayList<Integer>();
		}else{
			ids = new ArrayList<Integer>();
			String[] array = members.split(",");
			for(String i:array){
				if(i != null &&  !"".equals(i)){
					try{
						int idd = Integer.parseInt(i);
						ids.add(idd);
					}catch(Exception e){
						e.printStackTrace();
					}

				}
			}
		}
		return ids;
	}
}
