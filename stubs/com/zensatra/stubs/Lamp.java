package com.zensatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ixreno.GattAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for one lamp, a device: a Bluetooth LE peripheral of type 1 (RGB), 2 (warm/cold), 3
 * (white) or 4 (RGBW) with a name and an address. While it is in range it advertises to scans
 * (through Phone), accepts connectGatt, offers service CC02 with EE01 (notify, descriptor 2902),
 * EE02 and EE03, and answers the lamp protocol from its own levels. It sees the app's writes by
 * wrapping the app's callback, and answers on its own thread after the write has returned.
 */
public class Lamp {
	static final UUID CONFIG = UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

	public final int type;
	public final String name;
	public final String mac;

	/** Levels as the lamp drives them, 0..255. */
	public volatile int r = 200, g = 100, b = 50, brightness = 200, white = 100;
	public volatile int cold = 127, warm = 127, level = 200;
	/** The binding address of the last 0x20, null when unbound. */
	public volatile byte[] binding;
	/** Every frame written to EE03 after "self", oldest first. */
	public final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();

	final Map<Integer, int[]> scenes = new HashMap<Integer, int[]>();
	final Map<BluetoothGatt, Link> links = new ConcurrentHashMap<BluetoothGatt, Link>();
	final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread t = new Thread(task, "lamp");
		t.setDaemon(true);
		return t;
	});
	volatile boolean inRange;

	public Lamp(int type, String name, String mac) {
		this.type = type;
		this.name = name;
		this.mac = mac;
	}

	/** Comes in range: it advertises and accepts connections. */
	public Lamp appear() {
		inRange = true;
		Phone.nearby.add(this);
		BluetoothDevice device = device();
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			if (inRange) {
				accept(gatt);
			}
		});
		return this;
	}

	/** Goes out of range: it stops advertising and drops its connections. */
	public void leave() {
		inRange = false;
		Phone.nearby.remove(this);
		drop();
	}

	/** Drops every connection, as a lamp does when its power flickers; it still accepts new ones. */
	public void drop() {
		for (BluetoothGatt gatt : links.keySet()) {
			post(() -> {
				links.remove(gatt);
				shadowOf(gatt).notifyDisconnection(mac);
			});
		}
	}

	public boolean isConnected() {
		return !links.isEmpty();
	}

	/**
	 * Runs an event on the lamp's thread. What the app's callback throws there is printed and
	 * dropped, as the Bluetooth stack does with its binder threads.
	 */
	void post(Runnable event) {
		post(event, 0);
	}

	void post(Runnable event, long delay) {
		radio.schedule(() -> {
			try {
				event.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	BluetoothDevice device() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
	}

	void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		Link link = new Link(shadow.getGattCallback());
		shadow.setGattCallback(link);
		shadow.addDiscoverableService(link.service);
		shadow.allowCharacteristicNotification(link.ee01);
		links.put(gatt, link);
		post(() -> {
			if (inRange && links.get(gatt) == link) {
				shadow.notifyConnection(mac);
			}
		}, 50);
	}

	int[] levels() {
		return new int[] { r, g, b, brightness, white, cold, warm, level };
	}

	void restore(int[] s) {
		r = s[0]; g = s[1]; b = s[2]; brightness = s[3]; white = s[4];
		cold = s[5]; warm = s[6]; level = s[7];
	}

	/** The status notification: the levels inverted, 255 minus each. */
	byte[] status() {
		switch (type) {
		case 1:
			return bytes(1, 0, 255 - r, 255 - g, 255 - b, 0, 255 - brightness);
		case 2:
			return bytes(2, 0, 255 - cold, 255 - warm);
		case 3:
			return bytes(3, 0, 255 - level);
		default:
			return bytes(4, 0, 255 - r, 255 - g, 255 - b, 0, 255 - brightness, 255 - white);
		}
	}

	static byte[] bytes(int... v) {
		byte[] out = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			out[i] = (byte) v[i];
		}
		return out;
	}

	/** Byte i of a frame as 0..255; frames shorter than 12 bytes read 0 past their end. */
	static int at(byte[] frame, int i) {
		return i < frame.length ? frame[i] & 0xff : 0;
	}

	/** Runs one command written to EE03. */
	void command(BluetoothGatt gatt, Link link, byte[] f) {
		received.add(f);
		switch (at(f, 1)) {
		case 0x10:
			link.notify(gatt, status());
			break;
		case 0x03:
			if (type == 1 || type == 4) {
				r = at(f, 2); g = at(f, 3); b = at(f, 4); brightness = at(f, 6);
				if (type == 4) {
					white = at(f, 7);
				}
			}
			break;
		case 0x01:
			if (type == 3) {
				level = at(f, 2);
			} else if (type == 4) {
				r = at(f, 2); g = at(f, 3); b = at(f, 4); brightness = at(f, 6); white = at(f, 7);
			}
			break;
		case 0x02:
			if (type == 2) {
				cold = at(f, 2);
				warm = at(f, 3);
			}
			break;
		case 0x11:
			scenes.put(at(f, 5), levels());
			break;
		case 0x12:
			int[] scene = scenes.get(at(f, 5));
			if (scene != null) {
				restore(scene);
			}
			break;
		case 0x20:
			binding = Arrays.copyOfRange(f, 8, 12);
			break;
		case 0x21:
			binding = null;
			break;
		default:
			break;
		}
	}

	/** One connection: the lamp's side of the service, and the app's callback it passes events to. */
	class Link extends BluetoothGattCallback {
		final BluetoothGattCallback app;
		final BluetoothGattService service = new BluetoothGattService(
				UUID.fromString(GattAttributes.CC02), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic ee01 = characteristic(GattAttributes.EE01,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
		boolean notifying;
		boolean verified;

		Link(BluetoothGattCallback app) {
			this.app = app;
			ee01.addDescriptor(new BluetoothGattDescriptor(CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			characteristic(GattAttributes.EE02, BluetoothGattCharacteristic.PROPERTY_WRITE);
			characteristic(GattAttributes.EE03, BluetoothGattCharacteristic.PROPERTY_WRITE);
		}

		BluetoothGattCharacteristic characteristic(String uuid, int properties) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
					properties, BluetoothGattCharacteristic.PERMISSION_READ
							| BluetoothGattCharacteristic.PERMISSION_WRITE);
			service.addCharacteristic(c);
			return c;
		}

		void notify(BluetoothGatt gatt, byte[] value) {
			if (notifying && links.get(gatt) == this) {
				ee01.setValue(value);
				app.onCharacteristicChanged(gatt, ee01, value);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				links.remove(gatt);
			}
			post(() -> app.onConnectionStateChange(gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			byte[] value = descriptor.getValue().clone();
			post(() -> notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
			app.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue().clone();
			String uuid = c.getUuid().toString();
			post(() -> {
				if (uuid.equals(GattAttributes.EE02)) {
					verified = Arrays.equals(value, "self".getBytes());
				} else if (uuid.equals(GattAttributes.EE03) && verified) {
					command(gatt, this, value);
				}
			}, 10);
			app.onCharacteristicWrite(gatt, c, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicRead(gatt, c, status);
		}
	}
}
