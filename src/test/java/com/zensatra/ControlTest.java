/*
 * Drives the colour screens and the bar controls through the UI against stub lamps and checks the
 * values each lamp ends up holding. Colour lamps open a wheel screen from their row, while
 * warm/cold and white lamps open bars inside the operation page's row. Several tests move a bar
 * twice within 50 ms to show that only the latest value goes out.
 */
package com.zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.db.SelfDb;
import com.zensatra.stubs.Lamp;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The colour screens, the bars of white and warm/cold lamps, groups. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlTest extends AppTest {

	/** The row of a lamp on the operation page, after opening the lamp section. */
	static View opRow(MainActivity main, String mac) {
		// Clicking the header only when the section is hidden lets the helper be called again for
		// a second lamp in the same test.
		if (main.op_ll_lamp.getVisibility() != View.VISIBLE) {
			main.op_rl_lamp.performClick();
		}
		for (ViewHolder_Lamp holder : main.holder_op_lamps) {
			if (holder.light_mac.equals(mac)) {
				return (View) holder.tv_name.getParent();
			}
		}
		throw new AssertionError(mac);
	}

	static void touch(ImageView wheel, float x, float y) {
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void rgbScreenSendsTheTouchedColourAndTheBar() {
		Lamp rgb = lamp(1, RGB_MAC);
		MainActivity main = startWith(rgb);
		opRow(main, RGB_MAC).performClick();
		RGBRegulation screen = next(main);
		run(600);
		// the lamp's colour (255,127,63) lies at hue 20, saturation 0.75 of the 300 px wheel
		assertEquals(View.VISIBLE, screen.img_anchor.getVisibility());
		// At 20° and 0.753·150 ≈ 112.9 px from the centre of the 300 px wheel, the point is x ≈
		// 150 + 106.1 = 256 and y ≈ 150 − 38.6 = 111, before the anchor's offsets are added.
		assertEquals(256 - 8 + 20, screen.img_anchor.getLeft());
		assertEquals(111 - 8 + 20, screen.img_anchor.getTop());

		touch(screen.img_rgb, 290, 150);
		until("the colour reaches the lamp", 2000, () -> rgb.g == 26);
		assertEquals(200, rgb.r);
		assertEquals(26, rgb.b);
		assertEquals(200, rgb.brightness);
		assertEquals(280 - 8 + 20, screen.img_anchor.getLeft());

		// The bar rests at 60 for only 50 ms before moving on, and the last assertion shows that
		// such a passing value is dropped, not queued.
		screen.seekbar.setProgress(60);
		run(50);
		screen.seekbar.setProgress(127);
		until("the bar reaches the lamp", 2000, () -> rgb.brightness == 127);
		// Red and green both scale by 127/200: 200 becomes 127 and 26·127/200 ≈ 16.5 becomes 17,
		// so the bar dims the colour without changing its hue.
		assertEquals(127, rgb.r);
		assertEquals(17, rgb.g);
		assertFalse("a value the bar has left is not sent", sent(rgb, 0x03, 6, 60));
	}

	@Test
	public void rgbwScreenSendsWheelBrightnessAndWhite() {
		Lamp rgbw = lamp(4, RGBW_MAC);
		MainActivity main = startWith(rgbw);
		opRow(main, RGBW_MAC).performClick();
		RGBWRegulation screen = next(main);
		run(600);
		touch(screen.img_rgb, 290, 150);
		until("the colour reaches the lamp", 2000, () -> rgbw.g == 26 && rgbw.b == 26);
		assertEquals(200, rgbw.r);
		assertEquals(100, rgbw.white);

		screen.seekbar.setProgress(60);
		run(50);
		screen.seekbar.setProgress(127);
		until("brightness", 2000, () -> rgbw.brightness == 127);
		assertEquals(17, rgbw.g);

		screen.seekbar_w.setProgress(30);
		run(50);
		screen.seekbar_w.setProgress(60);
		until("white", 2000, () -> rgbw.white == 60);
		assertEquals(127, rgbw.brightness);
		assertFalse("values the bars have left are not sent", sent(rgbw, 0x03, 6, 60) || sent(rgbw, 0x01, 7, 30));

		int g = rgbw.g;
		touch(screen.img_rgb, 200, 150);
		until("a move along one axis", 2000, () -> rgbw.g != g);
	}

	@Test
	public void whiteAndWarmColdBarsCommandTheirLamps() {
		Lamp dct = lamp(2, DCT_MAC);
		Lamp white = lamp(3, WHITE_MAC);
		MainActivity main = startWith(dct, white);
		opRow(main, DCT_MAC).performClick();
		ViewHolder_Lamp dctRow = main.holder_op_lamps[0];
		assertEquals(View.VISIBLE, dctRow.rl_seek_dct1.getVisibility());
		dctRow.seekbar_w.setProgress(60);
		run(50);
		dctRow.seekbar_w.setProgress(100);
		// A warm/cold lamp splits its level by the warm share out of 254 and truncates the result;
		// at brightness 100 and share 127, each channel gets 100·127/254 = 50.
		until("brightness splits 127:127", 2000, () -> dct.cold == 50 && dct.warm == 50);
		assertFalse("a value the bar has left is not sent", sent(dct, 0x02, 2, 30));
		dctRow.seekbar_d.setProgress(200);
		// With share 200, warm = 100·200/254 ≈ 78.7, giving 78, and cold = 100·54/254 ≈ 21.3,
		// giving 21.
		until("warm share 200", 2000, () -> dct.cold == 21 && dct.warm == 78);

		opRow(main, WHITE_MAC).performClick();
		ViewHolder_Lamp whiteRow = main.holder_op_lamps[1];
		assertEquals(View.VISIBLE, whiteRow.rl_seek_w.getVisibility());
		whiteRow.seekbar_w.setProgress(60);
		run(50);
		whiteRow.seekbar_w.setProgress(120);
		until("the level", 2000, () -> white.level == 120);
		assertFalse("a value the bar has left is not sent", sent(white, 0x01, 2, 60));

		// Changing the stub's level and asking for status tests the reverse path, from the lamp's
		// report back to the bar.
		white.level = 30;
		gldt.getLightCons().get(WHITE_MAC).getInfo(main);
		until("its status shows on the bar", 2000, () -> whiteRow.seekbar_w.getProgress() == 30);
	}

	@Test
	public void warmColdCommandsCutLevelsBelowFive() {
		Lamp dct = lamp(2, DCT_MAC);
		MainActivity main = startWith(dct);
		ViewHolder_Lamp row = main.holder_op_lamps[0];
		int sent = dct.received.size();
		// At brightness 5 and share 127, each channel comes to 5·127/254 = 2.5, giving 2; share
		// 250 below then gives warm 4 and cold 0, still under 5.
		row.seekbar_w.setProgress(5);
		run(500);
		assertEquals("both channels under 5: nothing sent", sent, dct.received.size());

		row.seekbar_d.setProgress(250);
		run(500);
		assertEquals("warm 4 at brightness 5: nothing sent", sent, dct.received.size());
		// At 254, warm is exactly 250 and cold is 254·4/254 = 4, which the cut below five turns
		// into 0.
		row.seekbar_w.setProgress(254);
		until("full brightness", 2000, () -> dct.warm == 250);
		assertEquals(0, dct.cold);
	}

	@Test
	public void groupOfWhiteLampsGetsBarsOnTheOperationPage() {
		Lamp dct = lamp(2, DCT_MAC);
		Lamp white = lamp(3, WHITE_MAC);
		// 7: a lamp the store no longer holds
		new SelfDb(gldt).updateGroupLight(new SelfDb(gldt).addGroup("Hall"), "0,1,7,");
		MainActivity main = startWith(dct, white);
		main.op_rl_lamp_group.performClick();
		run(100);
		main.op_ll_lamp_group.getChildAt(0).performClick();
		ViewHolder_LampGroup group = main.holder_op_lampgroups[0];
		assertEquals(View.VISIBLE, group.rl_seek_dct1.getVisibility());
		int permits = connectPermits();
		group.seekbar_w.setProgress(150);
		// Brightness 150 at share 127 gives 75 to each channel; share 200 then gives 150·200/254 ≈
		// 118.1, which is 118, and 150·54/254 ≈ 31.9, which is 31.
		until("both lamps", 2000, () -> white.level == 150 && dct.cold == 75 && dct.warm == 75);
		assertEquals("the bar takes and gives back no connect permit", permits, connectPermits());
		group.seekbar_d.setProgress(200);
		until("the warm share", 2000, () -> dct.cold == 31 && dct.warm == 118);
	}

	@Test
	public void groupWithColourLampsOpensGroupRegulation() {
		Lamp rgb = lamp(1, RGB_MAC);
		Lamp dct = lamp(2, DCT_MAC);
		Lamp rgbw = lamp(4, RGBW_MAC);
		// Ids 0 to 2 cover all three lamps, so the group includes colour lamps and opens its own
		// screen rather than bars.
		new SelfDb(gldt).updateGroupLight(new SelfDb(gldt).addGroup("Room"), "0,1,2,");
		MainActivity main = startWith(rgb, dct, rgbw);
		main.op_rl_lamp_group.performClick();
		run(100);
		((LinearLayout) main.op_ll_lamp_group).getChildAt(0).performClick();
		GroupRegulation screen = next(main);
		run(600);
		touch(screen.img_rgb, 290, 150);
		until("the wheel reaches both colour lamps", 2000, () -> rgb.g == 26 && rgbw.g == 26);
		assertEquals(100, rgbw.white);

		screen.seekbar.setProgress(127);
		// At share 127 the warm/cold lamp gets 127·127/254 = 63.5 as cold, which becomes 63;
		// seekbar1 sets the share, so 200 gives warm 127·200/254 = 100.
		until("brightness reaches all", 2000, () -> rgb.brightness == 127 && rgbw.brightness == 127 && dct.cold == 63);
		assertEquals(100, rgbw.white);
		screen.seekbar1.setProgress(200);
		until("warm reaches the warm/cold lamp", 2000, () -> dct.warm == 100);
		screen.seekbar_w.setProgress(80);
		until("white reaches the RGBW lamp", 2000, () -> rgbw.white == 80);

		screen.seekbar1.setProgress(254);
		// Share 254 leaves no cold part, so all 127 goes to warm; the next step shows that
		// brightness still scales that single channel.
		until("all warm", 2000, () -> dct.cold == 0 && dct.warm == 127);
		screen.seekbar.setProgress(100);
		until("an all-warm lamp still dims", 2000, () -> dct.warm == 100);
	}
}
