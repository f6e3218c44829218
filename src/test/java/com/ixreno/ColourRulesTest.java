/*
 * Checks the colour wheel's arithmetic without Android: HSVUtils converting between RGB, HSV and
 * points on a wheel of a given size, and CPos pulling a point back onto a circle.
 */
package com.ixreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The colour wheel's rules: HSVUtils and CPos. */
public class ColourRulesTest {

	static void assertRgb(int r, int g, int b, RGB rgb) {
		assertEquals("r", r, rgb.r);
		assertEquals("g", g, rgb.g);
		assertEquals("b", b, rgb.b);
	}

	@Test
	public void wheelPositionAndColourRoundTrip() {
		for (int h = 0; h < 360; h += 15) {
			HSV hsv = HSV.HSVTypeMake(h, 0.8f, 1);
			HSVPos pos = HSVUtils.getPos(hsv, 300);
			HSV back = HSVUtils.getHsv(pos.x, pos.y, 300);
			assertEquals("hue " + h, h, back.h, 1.5);
			assertEquals("saturation at hue " + h, 0.8, back.s, 0.02);
		}
		// The largest channel is 255 and the smallest 63, a spread of 192, so hue =
		// 60·(127−63)/192 = 20 and saturation = 192/255 ≈ 0.753.
		HSV fromRgb = HSVUtils.RGB_to_HSV(new RGB(255, 127, 63));
		assertEquals(20, fromRgb.h, 0.01);
		assertEquals(0.753, fromRgb.s, 0.001);
		assertRgb(255, 127, 63, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(20, 0.753f, 1)));
	}

	@Test
	public void eachHueSectorMixesItsOwnChannels() {
		// In the middle of each 60° sector one channel sits at half: 0.5·255 = 127.5, which is
		// expected as 128.
		assertRgb(255, 128, 0, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(30, 1, 1)));
		assertRgb(128, 255, 0, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(90, 1, 1)));
		assertRgb(0, 255, 128, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(150, 1, 1)));
		assertRgb(0, 128, 255, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(210, 1, 1)));
		assertRgb(128, 0, 255, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(270, 1, 1)));
		assertRgb(255, 0, 128, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(330, 1, 1)));
		assertRgb(255, 0, 0, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(360, 1, 1)));
		assertEquals(240, HSVUtils.RGB_to_HSV(new RGB(0, 0, 200)).h, 0.01);
		assertEquals(300, HSVUtils.RGB_to_HSV(new RGB(200, 0, 200)).h, 0.01);
	}

	@Test
	public void greyBlackAndHuesOffTheWheel() {
		assertRgb(128, 128, 128, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(200, 0, 0.5f)));
		assertRgb(0, 0, 0, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(120, 1, 0)));
		assertRgb(0, 0, 0, HSVUtils.HSV_to_RGB(HSV.HSVTypeMake(420, 1, 1)));
		assertEquals(0, HSVUtils.RGB_to_HSV(new RGB(90, 90, 90)).s, 0);
		// the wheel's left half and its vertical axis
		assertEquals(180, HSVUtils.getHsv(50, 150, 300).h, 0.01);
		// These points lie 100 px from (150,150) on the 300 px wheel; screen y grows downward, so
		// the point above the centre reads 90 and the one below 270.
		assertEquals(90, HSVUtils.getHsv(150, 50, 300).h, 0.01);
		assertEquals(270, HSVUtils.getHsv(150, 250, 300).h, 0.01);
	}

	@Test
	public void pointsOutsideTheCircleArePulledOntoIt() {
		// The middle argument acts as the centre on both axes and the last as the radius:
		// (200,100) lies 100 px right of (100,100) and lands on the rim at (150,100).
		CPos out = CPos.dealXY(new CPos(200, 100), 100, 50);
		assertEquals(150, out.x);
		assertEquals(100, out.y);
		// (0,0) lies on the diagonal from (150,150); stepping 130/√2 ≈ 91.9 back from the centre
		// gives 58.08, kept as 58.
		CPos diagonal = CPos.dealXY(new CPos(0, 0), 150, 130);
		assertEquals(58, diagonal.x);
		assertEquals(58, diagonal.y);
		CPos inside = CPos.dealXY(new CPos(120, 170), 150, 130);
		assertEquals(120, inside.x);
		assertEquals(170, inside.y);
		assertTrue(CPos.isOut(100, 0, 50));
		assertFalse(CPos.isOut(60, 40, 50));
	}
}
