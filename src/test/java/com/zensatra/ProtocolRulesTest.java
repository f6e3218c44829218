/*
 * Checks how the GATT callbacks of MainActivity and SearchLamp decode an EE01 status notification,
 * and how SearchLamp picks the next lamp to connect. Each test builds the characteristic by hand
 * and calls onCharacteristicChanged directly with a null Gatt, then reads the result back from
 * gldt or from the screen's fields.
 */
package com.zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.ixreno.GattAttributes;
import com.zensatra.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** How the app reads a lamp's status notification, and how the search picks the next lamp. */
public class ProtocolRulesTest extends AppTest {

	/**
	 * Each int is truncated to a byte. Properties and permissions are 0 because only the value is
	 * read.
	 */
	static BluetoothGattCharacteristic ee01(int... bytes) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.EE01), 0, 0);
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			value[i] = (byte) bytes[i];
		}
		c.setValue(value);
		return c;
	}

	/**
	 * Opens the main screen with no lamps in range, then inserts one lamp record so the callback
	 * has a row to update.
	 */
	MainActivity mainWith(String mac, String type) {
		Phone.setUp();
		MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		gldt.insertLight(gldt, "L", mac, type);
		return main;
	}

	@Test
	public void statusLevelsAreInvertedAndScaledByBrightness() {
		MainActivity main = mainWith(RGB_MAC, "1");
		MainActivity.SearchBluetoothGattCallback callback = main.new SearchBluetoothGattCallback(RGB_MAC);
		// Brightness is 255 − 155 = 100. Each channel is inverted, then scaled by 255 over the
		// brightness: red (255 − 205) * 255 / 100 = 127, green (255 − 230) * 255 / 100 = 63, blue
		// 0.
		callback.onCharacteristicChanged(null, ee01(1, 0, 205, 230, 255, 0, 155));
		Map<String, Object> lamp = gldt.getLightByMac(RGB_MAC);
		assertEquals(100, lamp.get("light_brightness"));
		assertEquals(127, lamp.get("light_rgb_r"));
		assertEquals(63, lamp.get("light_rgb_g"));
		assertEquals(0, lamp.get("light_rgb_b"));
		assertEquals(1, lamp.get("light_state"));

		callback.onCharacteristicChanged(null, ee01(2, 0, 155, 255));
		assertEquals(100, lamp.get("light_brightness"));
		assertEquals(255, lamp.get("light_cold_color"));
		assertEquals(0, lamp.get("light_warm_color"));

		// For type 4, byte 6 gives brightness 255 − 205 = 50 and byte 7 gives the white level 255
		// − 55 = 200. Green comes out as (255 − 205) * 255 / 50 = 255.
		callback.onCharacteristicChanged(null, ee01(4, 0, 255, 205, 255, 0, 205, 55));
		assertEquals(50, lamp.get("light_brightness"));
		assertEquals(200, lamp.get("light_brightness_w"));
		assertEquals(255, lamp.get("light_rgb_g"));
	}

	@Test
	public void zeroBrightnessKeepsFullColours() {
		MainActivity main = mainWith(RGB_MAC, "1");
		// Byte 6 of 255 gives brightness 0. The colours then read as 255 instead of being divided
		// by zero.
		main.new SearchBluetoothGattCallback(RGB_MAC).onCharacteristicChanged(null, ee01(1, 0, 255, 255, 255, 0, 255));
		Map<String, Object> lamp = gldt.getLightByMac(RGB_MAC);
		assertEquals(0, lamp.get("light_brightness"));
		assertEquals(255, lamp.get("light_rgb_r"));
		assertEquals(255, lamp.get("light_rgb_b"));
		main.new SearchBluetoothGattCallback(RGB_MAC).onCharacteristicChanged(null, ee01(2, 0, 255, 255));
		assertEquals(255, lamp.get("light_cold_color"));
		assertEquals(0, lamp.get("light_warm_color"));
	}

	@Test
	public void searchDropsAShortPacketAndPicksLampsRoundRobin() {
		Phone.setUp();
		SearchLamp search = open(SearchLamp.class, new Intent(RuntimeEnvironment.getApplication(), SearchLamp.class));
		// A four-byte packet is too short, so no type is recorded for the lamp.
		search.new SearchBluetoothGattCallback(RGB_MAC).onCharacteristicChanged(null, ee01(1, 0, 255, 255));
		assertNull(search.light_type.get(RGB_MAC));

		for (String mac : new String[] { "A", "B", "C" }) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("light_mac", mac);
			entry.put("state", false);
			search.device2bconnected.add(entry);
		}
		// Starting at position 2 picks C. With C connected, the search wraps to A and sets the
		// position to 0. With all three connected, it returns null and sets the position to −1.
		// Marking B unconnected again makes B the next pick.
		search.curConnectingPos = 2;
		assertEquals("C", search.findDevice2Connect());
		search.setState("C", true);
		assertEquals("A", search.findDevice2Connect());
		assertEquals(0, search.curConnectingPos);
		search.setState("A", true);
		search.setState("B", true);
		assertNull(search.findDevice2Connect());
		assertEquals(-1, search.curConnectingPos);
		search.setState("B", false);
		assertEquals("B", search.findDevice2Connect());
	}
}
