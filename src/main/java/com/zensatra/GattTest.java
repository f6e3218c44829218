/*
 * Opens a GATT connection to the device whose address arrives in the launching intent. The device,
 * the connection and the found characteristics all live in one LightCon object. Once connected,
 * the callback asks for service discovery. It then stores the EE01, EE02 and EE03 characteristics
 * of the CC02 service into lightcon.ee_char and raises initflag when EE03 is seen. A background
 * thread waits for that flag and then posts the LightCon setup calls to the UI thread, and
 * onDestroy disconnects and closes the connection that onCreate opened.
 */
package com.zensatra;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixreno.BleUtils;
import com.ixreno.GattAttributes;

import java.util.List;

public class GattTest extends Activity
{
	/**
	 * The callback built in onCreate receives this same instance, so the characteristics it stores
	 * are the ones the setup calls later read.
	 */
	LightCon lightcon = new LightCon();
	public static final String TAG = GattTest.class.getSimpleName();
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	SearchBluetoothGattCallback mGattCallback;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_config);
		mContext = this;
		final Intent intent = getIntent();
		lightcon.mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		lightcon.mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		final BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
		lightcon.device = mBluetoothAdapter.getRemoteDevice(lightcon.mDeviceAddress);
		if (lightcon.device == null)
		{
			Log.w(TAG, "Device not found.  Unable to connect.");
		}
		// Created before connectGatt because every connection event for this connection is
		// delivered to it; it shares lightcon with the activity.
		mGattCallback = new SearchBluetoothGattCallback(lightcon);
		// autoConnect is false, so this makes one direct connection attempt rather than waiting
		// for the device to appear.
		lightcon.mBluetoothGatt = lightcon.device.connectGatt(this, false, mGattCallback);
		// The wait runs on its own thread so onCreate can return while connection and discovery
		// proceed.
		new Thread(new ConnDeviceRunnabel(lightcon.mDeviceAddress)).start();
	}

	@Override
	protected void onDestroy()
	{
		// disconnect ends the link and close releases the client, so the connection object cannot
		// be reused after this.
		lightcon.mBluetoothGatt.disconnect();
		lightcon.mBluetoothGatt.close();
		super.onDestroy();
	}
	
	class ConnDeviceRunnabel implements Runnable
    {
		String address	= null;
    	ConnDeviceRunnabel(String address)
    	{
    		this.address  = address;
    	}
    	/**
    	 * Spins until initflag is set, or the screen is gone, then posts the three LightCon calls
    	 * in the order notify, verify, info.
    	 */
    	@Override
    	public void run()
    	{
    		while(mGattCallback.initflag ==  false && !isDestroyed());
    		((Activity) mContext ).runOnUiThread(new Runnable()
			{
			@Override
			public void run() 
			{
				lightcon.setEE01Notify(mContext);
				lightcon.setEE02Verify();
		        lightcon.getInfo(mContext);
			}
			});
 		}
    }

	class SearchBluetoothGattCallback extends BluetoothGattCallback
	{
		LightCon lightcon;

		/**
		 * volatile because the Bluetooth callback thread writes it while ConnDeviceRunnabel spins
		 * reading it on another thread; without it the loop might never see the change.
		 */
		volatile boolean initflag = false;
		SearchBluetoothGattCallback(LightCon lightcon)
		{
			this.lightcon = lightcon;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			// Only the connected and disconnected states are handled; any other state is ignored.
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful
				// connection.
				Log.i(TAG, "Attempting to start service discovery:" + lightcon.mBluetoothGatt.discoverServices());
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				Log.i(TAG, "Disconnected from GATT server.");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// Reads through lightcon.mBluetoothGatt, the connection opened in onCreate, rather
				// than the gatt argument.
				List<BluetoothGattService> gattServices = lightcon.mBluetoothGatt.getServices();
				for (BluetoothGattService gattService : gattServices)
				{
					// UUID.toString gives lowercase hex with dashes, so a match needs the
					// GattAttributes constants in that same form.
					String uuid = gattService.getUuid().toString();
					// 获得主服务
					if (uuid.equals(GattAttributes.CC02))
					{
						Log.w(TAG, "find CCO2: ");
						List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
						{
							// Each characteristic is tested against all three names, and the map
							// keys are fixed strings, so a repeated discovery overwrites the
							// earlier entries.
							String cuuid = gattCharacteristic.getUuid().toString();
							if (cuuid.equals(GattAttributes.EE01))
							{
								Log.w(TAG, "find EE01: ");
								lightcon.ee_char.put("EE01", gattCharacteristic);
							}
							if (cuuid.equals(GattAttributes.EE02))
							{
								Log.w(TAG, "find EE02: ");
								lightcon.ee_char.put("EE02", gattCharacteristic);
							}
							if (cuuid.equals(GattAttributes.EE03))
							{
								Log.w(TAG, "find EE03: ");
								lightcon.ee_char.put("EE03", gattCharacteristic);
								// Set inside the loop, so any characteristic listed after EE03 is
								// stored after the flag may already be visible to the waiting
								// thread.
								initflag = true;
							}
						}
						// Only the first CC02 service is examined; any later services are skipped.
						break;
					}
				}
			}
			else
			{
				// initflag stays false on failure, so ConnDeviceRunnabel keeps spinning until the
				// activity is destroyed.
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				Log.w(TAG, "onCharacteristicRead received: " + status);
			}
			Log.w(TAG, "onCharacteristicRead received: " + status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			Log.w(TAG, "onCharacteristicChanged: ");
			// Only the UUID is logged; the changed value is not read here.
			String uuid = characteristic.getUuid().toString();
			Log.w(TAG, "characteristic.getUuid: " +uuid);
		}

		@Override
		// 写 characteristic 的回调
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			// getValue returns the value last set on the characteristic, which is printed along
			// with the write status.
			byte[] bytevals = characteristic.getValue();
			BleUtils.printByte(bytevals);
			Log.w(TAG, "onCharacteristicWrite status: " + status);
		}
	}
}
