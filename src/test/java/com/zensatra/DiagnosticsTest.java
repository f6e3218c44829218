package com.zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.widget.EditText;

import com.zensatra.stubs.Lamp;
import com.zensatra.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The diagnostic screens, each started by intent with a lamp's address. */
public class DiagnosticsTest extends AppTest {

	<T extends Activity> T openFor(Class<T> cls, Lamp lamp) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		intent.putExtra("DEVICE_NAME", lamp.name);
		intent.putExtra("DEVICE_ADDRESS", lamp.mac);
		return open(cls, intent);
	}

	/** Types the nine fields of a frame and sends it. */
	static void send(Activity screen, int... frame) {
		int[] fields = { R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5,
				R.id.editText6, R.id.editText7, R.id.editText8, R.id.editText9 };
		for (int i = 0; i < 9; i++) {
			((EditText) screen.findViewById(fields[i])).setText(String.valueOf(frame[i]));
		}
		screen.findViewById(R.id.button3).performClick();
	}

	/** Types text that is no number into one field, sends, and checks that the lamp takes nothing. */
	static void refused(Activity screen, int field, String text, Lamp lamp) {
		int sent = lamp.received.size();
		((EditText) screen.findViewById(field)).setText(text);
		screen.findViewById(R.id.button3).performClick();
		run(200);
		assertEquals("a field that is no number sends nothing", sent, lamp.received.size());
	}

	/** Closes the screen opened last, as leaving it does. */
	void close() {
		opened.remove(opened.size() - 1).pause().stop().destroy();
	}

	@Test
	public void deviceControlTalksToTheLamp() {
		Lamp white = lamp(3, WHITE_MAC);
		Phone.setUp();
		DeviceControl screen = openFor(DeviceControl.class, white);
		// the lamp is not in range yet: the buttons find no service and send nothing
		screen.button1.performClick();
		screen.button2.performClick();
		send(screen, 3, 1, 120, 0, 0, 0, 0, 0, 0);

		white.appear();
		BluetoothGatt first = screen.mBluetoothGatt;
		screen.button4.performClick();
		until("connected", 2000, () -> screen.initflag && shadowOf(screen.mBluetoothGatt).isConnected());
		assertTrue("the first connection is let go", shadowOf(first).isClosed());
		screen.button1.performClick();
		screen.button2.performClick();
		send(screen, 3, 1, 120, 0, 0, 0, 0, 0, 0);
		until("the lamp takes the frame", 1000, () -> white.level == 120);
		refused(screen, R.id.editText9, "", white);

		close();
		until("leaving lets go of the lamp", 1000, () -> !white.isConnected());
	}

	@Test
	public void gattTestRunsTheSetupSequence() {
		Lamp rgb = lamp(1, RGB_MAC);
		Phone.setUp(rgb);
		start();
		openFor(GattTest.class, rgb);
		until("the lamp asked for its status", 2000, () -> frames(rgb, 0x10) > 0);
		close();
		until("leaving lets go of the lamp", 1000, () -> !rgb.isConnected());
	}

	@Test
	public void gattTest1StartsUpAndSendsFrames() {
		Lamp white = lamp(3, WHITE_MAC);
		Phone.setUp();
		// the screen opens while the lamp is out of range, and waits for it off the UI thread
		GattTest1 screen = openFor(GattTest1.class, white);
		screen.button1.performClick();
		screen.button2.performClick();
		send(screen, 3, 1, 90, 0, 0, 0, 0, 0, 0);
		white.appear();
		screen.button4.performClick();
		until("connected", 2000, () -> screen.initflag);
		until("its startup sequence", 7000, () -> frames(white, 0x10) > 0);
		send(screen, 3, 1, 90, 0, 0, 0, 0, 0, 0);
		until("the lamp takes the frame", 1000, () -> white.level == 90);
		refused(screen, R.id.editText1, "x", white);

		close();
		until("leaving lets go of the lamp", 1000, () -> !white.isConnected());
	}

	@Test
	public void regulationClosesOnBack() {
		Regulation screen = open(Regulation.class, new Intent(RuntimeEnvironment.getApplication(), Regulation.class));
		screen.btn_back.performClick();
		assertTrue(screen.isFinishing());
	}
}
