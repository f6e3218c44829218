package com.zensatra;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zensatra.stubs.Lamp;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The start of the app here, with Robolectric as its host: the phone stand-in and one lamp of
 * each type in range, all four stored as an earlier search leaves them; the launcher FistShow
 * opens MainActivity, which connects them. Prints what the main screen shows and saves it as
 * target/main-screen.png. Run it with: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void mainScreen() throws IOException {
		Lamp[] lamps = { new Lamp(1, "RGB lamp", RGB_MAC), new Lamp(2, "Warm lamp", DCT_MAC),
				new Lamp(3, "White lamp", WHITE_MAC), new Lamp(4, "RGBW lamp", RGBW_MAC) };
		MainActivity main = startWith(lamps);
		main.op_rl_lamp.performClick();
		run(200);

		System.out.println("\nMain screen, " + (main.ll_oper_sv.getVisibility() == View.VISIBLE
				? main.btn_oper.getText() : main.btn_setting.getText()) + " page");
		System.out.println("Lamps:");
		for (Map<String, Object> lamp : gldt.getCurLightState()) {
			System.out.println("  " + lamp.get("light_name") + ", type " + lamp.get("light_type") + ", "
					+ (Integer.valueOf(1).equals(lamp.get("light_state")) ? "online" : "offline")
					+ ", brightness " + lamp.get("light_brightness"));
		}
		System.out.println("Lamp groups: " + gldt.getGroups().size() + ", scenes: " + gldt.getScenes().size()
				+ ", music groups: " + gldt.getMusicGroups().size());

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("Screenshot: target/main-screen.png\n");
	}
}
