/*
 * Connects to one BLE device, whose address comes in the launching intent, and lets buttons send
 * raw data to it. onCreate starts the GATT connection. The callback then discovers services and
 * stores the EE01, EE02 and EE03 characteristics of the CC02 service in ee_char; after that the
 * button handlers and controlLed can write to them. A separate audio path plays mp, captures its
 * waveform with a Visualizer and turns each capture's level into an EE03 colour command. The
 * handlers, the callback and onDestroy all share the mBluetoothGatt field, and button4 replaces
 * it.
 */
package com.zensatra;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixreno.BleUtils;
import com.ixreno.GattAttributes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeviceControl extends Activity {

	
	public final static String Tag = DeviceControl.class.getSimpleName();
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	/**
	 * Holds the current connection. button4 swaps in a new one, and the callback methods use this
	 * field rather than their gatt argument.
	 */
	BluetoothGatt mBluetoothGatt;
	BluetoothDevice device;
	/**
	 * Set once the EE03 characteristic is found; until then controlLed sends nothing.
	 */
	boolean initflag = false;
    private static final String TAG = DeviceControl.class.getSimpleName();
    Visualizer visualizer;
    /**
     * Holds the characteristics found during service discovery, keyed "EE01", "EE02" and "EE03".
     * It stays empty until onServicesDiscovered succeeds, so before that the buttons return early.
     */
    Map<String,BluetoothGattCharacteristic> ee_char = new HashMap<String, BluetoothGattCharacteristic>();
    String mDeviceName;
    String mDeviceAddress;
    Context mContext;
    private MediaPlayer mp;
    
    
    
	Button button1;
	Button button2;
	Button button3;
	Button button4;
	EditText  editText1;
	EditText  editText2;
	EditText  editText3;
	EditText  editText4;
	EditText  editText5;
	EditText  editText6;
	EditText  editText7;
	EditText  editText8;
	EditText  editText9;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views are looked up and their click handlers attached before the connection starts.
		this.setContentView(R.layout.device_config);
		mContext = this;
		findViewIds();
		addListeners();
		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		
		
		BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
		device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
	    if (device == null) {
	        Log.w(TAG, "Device not found.  Unable to connect.");
	    }
	    // autoConnect false asks for a direct connection now. Results arrive in mGattCallback,
	    // which starts service discovery once connected.
	    mBluetoothGatt = device.connectGatt(this, false, mGattCallback);

    }


    @Override
    protected void onDestroy()
    {
        // close releases the GATT client's resources after the link is dropped.
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        stopMusic();
        if (visualizer != null)
            visualizer.release();
        super.onDestroy();
    }
    
    
    
	private void addListeners() {
		
		
		
	}
	
	/**
	 * Prepares and starts mp on a new thread, then attaches a Visualizer to its audio session. If
	 * prepare fails, the thread ends before playback or capture begins.
	 */
	void startMusic()
	{
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					mp.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				mp.start();
				
				visualizer = new Visualizer(mp.getAudioSessionId());
				// Uses the smallest capture size the platform allows.
				visualizer.setCaptureSize( Visualizer.getCaptureSizeRange()[0]);
				// The rate of 10000 is in milliHertz, so about ten waveform captures a second
				// reach DataCaptureListener; FFT data is not requested.
				visualizer.setDataCaptureListener(new DataCaptureListener(), 10000, true, false);
				visualizer.setEnabled(true);
			
			}
		}).start();
		
	}
	
	void stopMusic()
	{
		if (mp != null)
			mp.stop();
		
	}
	
	/**
	 * Sends one level as a colour command on EE03, but only once initflag is set. A level of
	 * 0..255 is first scaled to a vol of 0..250, then split into byte 2 at 40/250 and byte 3 at
	 * 210/250. Level 255 gives vol 250 and bytes 40 and 210; level 128 gives vol 125 and bytes 20
	 * and 105.
	 */
	void controlLed(int level)
	{
		if(this.initflag)
		{
		    BluetoothGattCharacteristic gattCharacteristic = this.ee_char.get("EE03");
		    int vol = level*250/255;
		    byte[] cmd = {0x2,0x1,(byte)(vol*40/250),(byte)(vol*210/250),0,0,0,0,0};
			gattCharacteristic.setValue(cmd);
			boolean f = this.mBluetoothGatt.writeCharacteristic(gattCharacteristic);
			Log.w(TAG, "send to ee03" +f);
			BleUtils.printByte(cmd);
		}
		
	}


	/**
	 * Binds the fields to the layout and attaches the four button handlers. The first three read
	 * ee_char, so they do nothing until discovery has stored the characteristic they need.
	 */
	private void findViewIds() {
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		button4 = (Button) findViewById(R.id.button4);
		editText1 = (EditText) findViewById(R.id.editText1);
		editText2 = (EditText) findViewById(R.id.editText2);
		editText3 = (EditText) findViewById(R.id.editText3);
		editText4 = (EditText) findViewById(R.id.editText4);
		editText5 = (EditText) findViewById(R.id.editText5);
		editText6 = (EditText) findViewById(R.id.editText6);
		editText7 = (EditText) findViewById(R.id.editText7);
		editText8 = (EditText) findViewById(R.id.editText8);
		editText9 = (EditText) findViewById(R.id.editText9);
		button1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				BluetoothGattCharacteristic characteristic = ee_char.get("EE01");
				if (characteristic == null)
					return;
				
				// Notifications need both steps: the local flag sends incoming values to
				// onCharacteristicChanged, and writing ENABLE_NOTIFICATION_VALUE to the client
				// configuration descriptor asks the device to send them.
				setCharacteristicNotification(characteristic,true);
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		});
		button2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				BluetoothGattCharacteristic gattCharacteristic = ee_char.get("EE02");
				if (gattCharacteristic == null)
					return;
				String str = "self";
				gattCharacteristic.setValue(str);
				boolean f = mBluetoothGatt.writeCharacteristic(gattCharacteristic);
				Log.w(TAG, "send to ee02" +f);
				BleUtils.printByte(str.getBytes());
			}
		});
		button3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				BluetoothGattCharacteristic gattCharacteristic = ee_char.get("EE03");
				if (gattCharacteristic == null)
					return;
				// Each field is parsed as an int and cut to its low 8 bits, so 256 sends 0; empty
				// or non-numeric text sends nothing.
				byte[] cmd = new byte[9];
				try {
					String str1 = editText1.getText().toString().trim();
					cmd[0] = (byte)Integer.parseInt(str1);
					String str2 = editText2.getText().toString().trim();
					cmd[1] = (byte)Integer.parseInt(str2);
					String str3 = editText3.getText().toString().trim();
					cmd[2] = (byte)Integer.parseInt(str3);
					String str4 = editText4.getText().toString().trim();
					cmd[3] = (byte)Integer.parseInt(str4);
					String str5 = editText5.getText().toString().trim();
					cmd[4] = (byte)Integer.parseInt(str5);
					String str6 = editText6.getText().toString().trim();
					cmd[5] = (byte)Integer.parseInt(str6);
					String str7 = editText7.getText().toString().trim();
					cmd[6] = (byte)Integer.parseInt(str7);
					String str8 = editText8.getText().toString().trim();
					cmd[7] = (byte)Integer.parseInt(str8);
					String str9 = editText9.getText().toString().trim();
					cmd[8] = (byte)Integer.parseInt(str9);
				} catch (NumberFormatException e) {
					return;
				}
				gattCharacteristic.setValue(cmd);
				boolean f = mBluetoothGatt.writeCharacteristic(gattCharacteristic);
				Log.w(TAG, "send to ee03" +f);
				BleUtils.printByte(cmd);
			}
		});
		// Closes the current connection, then opens a new one to the same address and replaces
		// mBluetoothGatt with it.
		button4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
			    if (device == null) {
			        Log.w(TAG, "Device not found.  Unable to connect.");
			    }
			    mBluetoothGatt.disconnect();
			    mBluetoothGatt.close();
			    // The new connection reuses mGattCallback, so discovery runs again and refills the
			    // ee_char entries it finds.
			    mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

			}
		});
	}

	/**
	 * Only switches local delivery of changes for the characteristic, and does nothing when the
	 * adapter or the connection is missing.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

	}
	
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				// Discovery starts on every connect, including each reconnect from button4, and
				// its result comes to onServicesDiscovered.
				Log.i(TAG, "Attempting to start service discovery:"
						+ mBluetoothGatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
			    // UUIDs are compared as the lower-case strings that UUID.toString returns, so the
			    // GattAttributes constants match only in that form.
			    List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
				for(BluetoothGattService gattService:gattServices)
			    {
					String uuid = gattService.getUuid().toString();
					if(uuid.equals(GattAttributes.CC02))
					{
						Log.w(TAG, "find CCO2: ");
						List<BluetoothGattCharacteristic> gattCharacteristics =
					                gattService.getCharacteristics();
						for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics){
					        String cuuid = gattCharacteristic.getUuid().toString();
					        if(cuuid.equals(GattAttributes.EE01))
					        {
					        	Log.w(TAG, "find EE01: ");
					        	ee_char.put("EE01",gattCharacteristic);
					        }
					        if(cuuid.equals(GattAttributes.EE02))
					        {
					        	Log.w(TAG, "find EE02: ");
					        	ee_char.put("EE02",gattCharacteristic);
					        }
					        if(cuuid.equals(GattAttributes.EE03))
					        {
					        	Log.w(TAG, "find EE03: ");
					        	ee_char.put("EE03",gattCharacteristic);
					        	// Only finding EE03 turns on controlLed; EE01 and EE02 just fill
					        	// ee_char.
					        	initflag = true;
 
					        }
						}
						// only the first matching service is used
						break;
					}
					
			    }
	
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
			
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			 if (status == BluetoothGatt.GATT_SUCCESS) {
		        Log.w(TAG, "onCharacteristicRead received: " + status);
		     }
			 Log.w(TAG, "onCharacteristicRead received: " + status);
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.w(TAG, "onCharacteristicChanged: ");
			Log.w(TAG, "characteristic.getUuid: " + characteristic.getUuid().toString());
			// Notification payloads, such as those from EE01 after button1, are only logged.
			BleUtils.printByte(characteristic.getValue());
			
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Each write's outcome is only logged; nothing here retries or queues further writes.
			BleUtils.printByte(characteristic.getValue());
			Log.w(TAG, "onCharacteristicWrite status: " + status);
			
		}

	};
	
	/**
	 * Reduces each waveform capture to one level for controlLed; FFT captures are only logged.
	 */
	class DataCaptureListener implements Visualizer.OnDataCaptureListener
	{

		@Override
		public void onFftDataCapture(Visualizer visualizer, byte[] fft,
				int samplingRate) {
			Log.w(Tag,"onFftDataCapture");
		}

		@Override
		public void onWaveFormDataCapture(Visualizer visualizer,
				byte[] waveform, int samplingRate) {
			int j = 0;
			Log.w(Tag,"onWaveFormDataCapture");
			for (byte b : waveform)  
			{
				// Adding 128 to each signed byte makes every sample count 0..255, and the sum
				// divided by 128 is the level: a 128-byte capture of zeros gives 128*128/128 =
				// 128.
				j+=b+128;
			}
			j/=128;
			controlLed(j);
		}
		
	}
	
	

}
