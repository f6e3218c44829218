/*
 * Connects to a BLE device named by the launching intent and finds the EE01, EE02 and EE03
 * characteristics of its CC02 service. It then sends fixed and user-typed byte frames to them. The
 * anonymous callback fills ee_char and raises initflag on EE03. A startup thread and four buttons
 * read ee_char to enable EE01 notifications, write "self" to EE02, write 9-byte frames to EE03, or
 * reconnect. A Visualizer listener turns waveform loudness into an EE03 frame through controlLed.
 * Every request goes through the one mBluetoothGatt field, which button4 replaces.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.ixreno.BleUtils;
import com.ixreno.GattAttributes;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GattTest1 extends Activity
{
	BluetoothDevice device;
	BluetoothGatt mBluetoothGatt;
	/**
	 * volatile because it is written on the Bluetooth callback thread and read by the startup
	 * thread and by controlLed on the Visualizer thread.
	 */
	volatile boolean initflag = false;
	Button button1, button2, button3, button4;
	EditText editText1, editText2, editText3, editText4, editText5, editText6, editText7, editText8, editText9;
	Visualizer visualizer;
	/**
	 * Keyed by the fixed strings "EE01", "EE02" and "EE03". A lookup returns null until discovery
	 * has stored that key.
	 */
	Map<String, BluetoothGattCharacteristic> ee_char = new HashMap<String, BluetoothGattCharacteristic>();

	/**
	 * Both tag constants take DeviceControl's simple name, so this activity's log lines appear
	 * under that name.
	 */
	private final static String TAG = DeviceControl.class.getSimpleName();
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static final String Tag = DeviceControl.class.getSimpleName();
	Context mContext;
	String mDeviceName;
	String mDeviceAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must hold the button1 to button4 and editText1 to editText9 ids that
		// findViewIds looks up.
		setContentView(R.layout.device_config);
		mContext = this;
		// Views are found before addListeners, which calls setOnClickListener on each button.
		findViewIds();
		addListeners();
		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		final BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
		device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
		if (device == null)
		{
			Log.w(TAG, "Device not found.  Unable to connect.");
		}
		// mGattCallback is a field initializer, so it runs during construction and is already set
		// here even though it is declared further down.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		// Startup waits for EE03 on its own thread, then runs in this order: enable EE01
		// notifications, write "self" to EE02, write a 9-byte frame to EE03, then write "self" to
		// EE02 again after 30 s. Requests are 150 ms apart, since a connection takes one at a
		// time. The logged boolean is writeCharacteristic's result; false means the request was
		// not started.
		new Thread(new Runnable()
		{
			public void run()
			{
				// Spins on the volatile initflag, which becomes true only once discovery has
				// stored EE03.
				while (initflag == false)
				{
					// a screen closed before the device answered starts nothing
					if (isDestroyed())
					{
						return;
					}
				}
				try
				{
					// Waits an extra 5 s after discovery before sending the first request.
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				BluetoothGattCharacteristic mgattCharacteristic = ee_char.get("EE01");
				setCharacteristicNotification(mgattCharacteristic, true);

				// Enabling notifications takes two steps: the local setCharacteristicNotification
				// switch, then writing ENABLE_NOTIFICATION_VALUE to the device's Client
				// Characteristic Configuration descriptor.
				UUID mUUID = UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
				BluetoothGattDescriptor descriptor = mgattCharacteristic.getDescriptor(mUUID);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);

				try
				{
					Thread.sleep(150);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				mgattCharacteristic = ee_char.get("EE02");
				String send = "self";
				mgattCharacteristic.setValue(send);
				boolean f = mBluetoothGatt.writeCharacteristic(mgattCharacteristic);
				Log.w(TAG, "send to ee02" + f);
				byte[] data = send.getBytes();
				BleUtils.printByte(data);

				try
				{
					Thread.sleep(150);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				mgattCharacteristic = ee_char.get("EE03");
				// A new byte array starts all zero, so the frame sent is 03 10 00 00 00 00 01 01
				// 01.
				byte[] bytevals = new byte[9];
				bytevals[0] = 0x03;
				bytevals[1] = 0x10;
				bytevals[6] = 0x01;
				bytevals[7] = 0x01;
				bytevals[8] = 0x01;
				mgattCharacteristic.setValue(bytevals);
				f = mBluetoothGatt.writeCharacteristic(mgattCharacteristic);
				Log.w(TAG, "send to ee03" + f);
				BleUtils.printByte(bytevals);

				try
				{
					// Waits 30 s before the second "self" write to EE02.
					Thread.sleep(30000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				mgattCharacteristic = ee_char.get("EE02");
				send = "self";
				mgattCharacteristic.setValue(send);
				f = mBluetoothGatt.writeCharacteristic(mgattCharacteristic);
				Log.w(TAG, "send to ee02" + f);
				data = send.getBytes();
				BleUtils.printByte(data);

			}
		}).start();
	}

	// Implements callback methods for GATT events that the app cares about. For
	// example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			// Discovery is requested only after a connected state; its result comes back through
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful
				// connection.
				Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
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
				// Reads the mBluetoothGatt field, which after a button4 reconnect is the newest
				// connection.
				List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
				for (BluetoothGattService gattService : gattServices)
				{
					// UUID.toString gives lowercase hex, so a match needs the GattAttributes
					// constants in that form.
					String uuid = gattService.getUuid().toString();
					// 获得主服务
					if (uuid.equals(GattAttributes.CC02))
					{
						Log.w(TAG, "find CCO2: ");
						List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
						{
							String cuuid = gattCharacteristic.getUuid().toString();
							if (cuuid.equals(GattAttributes.EE01))
							{
								Log.w(TAG, "find EE01: ");
								ee_char.put("EE01", gattCharacteristic);
							}
							if (cuuid.equals(GattAttributes.EE02))
							{
								Log.w(TAG, "find EE02: ");
								ee_char.put("EE02", gattCharacteristic);
							}
							if (cuuid.equals(GattAttributes.EE03))
							{
								Log.w(TAG, "find EE03: ");
								ee_char.put("EE03", gattCharacteristic);
								// The flag rises as soon as EE03 is seen, even if characteristics
								// listed after it are still being stored.
								initflag = true;
							}
						}
						// Stops at the first CC02 service; later services are not scanned.
						break;
					}
				}

			}
			else
			{
				// On failure initflag stays false, so the startup thread keeps waiting and
				// controlLed sends nothing.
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
			String uuid = characteristic.getUuid().toString();
			Log.w(TAG, "characteristic.getUuid: " + uuid);

			// Arrives for any characteristic whose notifications were enabled, such as EE01 after
			// the startup or button1 step, and prints the received bytes.
			byte[] data = characteristic.getValue();
			BleUtils.printByte(data);
		}

		@Override
		// 写 characteristic 的回调
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			// Prints the value last set on the characteristic, then the status of the write.
			BleUtils.printByte(characteristic.getValue());
			Log.w(TAG, "onCharacteristicWrite status: " + status);
		}
	};

	@Override
	protected void onDestroy()
	{
		// mp and visualizer are checked for null because only startMusic creates a Visualizer and
		// starts playback.
		mBluetoothGatt.disconnect();
		mBluetoothGatt.close();
		if (mp != null)
		{
			stopMusic();
		}
		if (visualizer != null)
		{
			visualizer.release();
		}
		super.onDestroy();
	}

	private void findViewIds()
	{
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
	}

	private void addListeners()
	{
		button1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Returns early before discovery has stored EE01, so pressing too soon does
				// nothing.
				BluetoothGattCharacteristic mgattCharacteristic = ee_char.get("EE01");
				if (mgattCharacteristic == null)
				{
					return;
				}
				setCharacteristicNotification(mgattCharacteristic, true);

				UUID mUUID = UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
				BluetoothGattDescriptor descriptor = mgattCharacteristic.getDescriptor(mUUID);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(descriptor);

			}
		});

		button2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same "self" write as the startup thread, guarded against an EE02 that hasn't
				// been found yet.
				BluetoothGattCharacteristic mgattCharacteristic = ee_char.get("EE02");
				if (mgattCharacteristic == null)
				{
					return;
				}
				String send = "self";
				mgattCharacteristic.setValue(send);
				boolean f = mBluetoothGatt.writeCharacteristic(mgattCharacteristic);
				Log.w(TAG, "send to ee02" + f);
				byte[] data = send.getBytes();
				BleUtils.printByte(data);
			}
		});

		// 写指令 Instruction
		button3.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				BluetoothGattCharacteristic mgattCharacteristic = ee_char.get("EE03");
				if (mgattCharacteristic == null)
				{
					return;
				}
				// Each field is parsed as a decimal int and cast to byte, so only the low 8 bits
				// are sent. For example, 255 becomes 0xFF, 256 becomes 0x00 and -1 becomes 0xFF.
				// An empty or non-numeric field sends nothing.
				byte[] send = new byte[9];
				try
				{
					String mstr1 = editText1.getText().toString().trim();
					send[0] = (byte) Integer.parseInt(mstr1);
					String mstr2 = editText2.getText().toString().trim();
					send[1] = (byte) Integer.parseInt(mstr2);
					String mstr3 = editText3.getText().toString().trim();
					send[2] = (byte) Integer.parseInt(mstr3);
					String mstr4 = editText4.getText().toString().trim();
					send[3] = (byte) Integer.parseInt(mstr4);
					String mstr5 = editText5.getText().toString().trim();
					send[4] = (byte) Integer.parseInt(mstr5);
					String mstr6 = editText6.getText().toString().trim();
					send[5] = (byte) Integer.parseInt(mstr6);
					String mstr7 = editText7.getText().toString().trim();
					send[6] = (byte) Integer.parseInt(mstr7);
					String mstr8 = editText8.getText().toString().trim();
					send[7] = (byte) Integer.parseInt(mstr8);
					String mstr9 = editText9.getText().toString().trim();
					send[8] = (byte) Integer.parseInt(mstr9);
				}
				catch (NumberFormatException e)
				{
					return;
				}

				// Reached only when all nine fields parsed, so a partial frame is never sent.
				mgattCharacteristic.setValue(send);
				boolean f = mBluetoothGatt.writeCharacteristic(mgattCharacteristic);
				Log.w(TAG, "send to ee03" + f);
				BleUtils.printByte(send);
			}
		});

		// 重新连接
		button4.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
				// This local device hides the field, so the field keeps the device found in
				// onCreate.
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
				if (device == null)
				{
					Log.w(TAG, "Device not found.  Unable to connect.");
				}
				// Closes the current connection and builds a new BluetoothGatt with the same
				// callback. The callback reads mBluetoothGatt, so discovery runs on the newest
				// connection.
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

			}
		});
	}

	/**
	 * Switches on only the local notification routing. Callers write the descriptor themselves,
	 * and nothing happens when the adapter or connection is null.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
	{
		final BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
		{
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// 打开 characteristic 的通知接收开关
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

	}

	void startMusic()
	{
		// prepare runs off the UI thread. If it throws, the thread returns before start, so no
		// Visualizer is created.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mp.prepare();
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return;
				}
				mp.start();
				// Binding to mp's audio session captures only that player's output.
				visualizer = new Visualizer(mp.getAudioSessionId());
				// Uses the smallest allowed capture size.
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
				// The rate is in milliHertz, so 10000 means ten captures per second. Waveform is
				// on and FFT off, so only onWaveFormDataCapture does work.
				visualizer.setDataCaptureListener(new DataCaptureListener(), 10000, true, false);
				visualizer.setEnabled(true);
			}
		}).start();
	}

	void stopMusic()
	{
		mp.stop();
	}

	private MediaPlayer mp;

	class DataCaptureListener implements Visualizer.OnDataCaptureListener
	{
		@Override
		public void onFftDataCapture(Visualizer capture, byte[] data, int samplingRate)
		{
			Log.w(Tag, "onFftDataCapture");
		}

		@Override
		public void onWaveFormDataCapture(Visualizer capture, byte[] data, int samplingRate)
		{
			Log.w(Tag, "onWaveFormDataCapture");
			// Each signed byte plus 128 falls in 0 to 255. For example, 128 samples of 0 give a
			// sum of 16384, and 16384 / 128 gives val 128.
			int sum = 0;
			for (byte datab : data)
			{
				sum += datab + 128;
			}
			int val = sum / 128;
			controlLed(val);

		}
	}

	void controlLed(int val)
	{
		// No frame is sent until discovery has stored EE03.
		if (initflag)
		{
			BluetoothGattCharacteristic mgattCharacteristic = ee_char.get("EE03");
			// Integer scaling by 250/255, so 128 becomes 32000 / 255 = 125.
			val = val * 250 / 255;

			byte[] send = new byte[9];
			send[0] = (byte) 0x02;
			send[1] = (byte) 0x01;
			// With val 125 this gives 5000 / 250 = 20, and index 3 gives 26250 / 250 = 105. The
			// byte cast keeps only the low 8 bits, so results above 255 wrap.
			send[2] = (byte) (val * 40 / 250);
			send[3] = (byte) (val * 210 / 250);
			send[4] = (byte) 0x00;
			send[5] = (byte) 0x00;
			send[6] = (byte) 0x00;
			send[7] = (byte) 0x00;
			send[8] = (byte) 0x00;

			mgattCharacteristic.setValue(send);
			boolean f = mBluetoothGatt.writeCharacteristic(mgattCharacteristic);
			Log.w(TAG, "send to ee03" + f);
			BleUtils.printByte(send);
		}
	}

}
