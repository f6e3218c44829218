package com.zensatra;

import static org.junit.Assert.assertEquals;

import com.zensatra.stubs.Lamp;
import com.zensatra.stubs.Phone;

import org.junit.Test;

import java.util.Map;

public class StartTest extends AppTest {

	@Test
	public void startConnectsTheStoredLamps() {
		Lamp rgb = lamp(1, RGB_MAC);
		Lamp white = lamp(3, WHITE_MAC);
		Phone.setUp(rgb, white);
		store(rgb, white);
		MainActivity main = start();
		until("both lamps online", 8000, () -> {
			for (Map<String, Object> m : gldt.getCurLightState()) {
				if (!Integer.valueOf(1).equals(m.get("light_state"))) return false;
			}
			return true;
		});
		run(500);
		assertEquals(2, main.holder_op_lamps.length);
	}
}
