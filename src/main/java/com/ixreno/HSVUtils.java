/*
 * Converts between HSV and RGB, and between HSV and points on a square colour wheel of width w.
 * The hue is the angle and the saturation is the distance from the centre.
 */
package com.ixreno;

public class HSVUtils {
	/**
	 * H 范围是0－360，S，V 范围是0－1，R,G,B 范围是0－1
	 */
	public static RGB HSV_to_RGB(HSV hsv) {
		RGB rgb;
		float h = hsv.h / 60;
		float s = hsv.s;
		float v = hsv.v;
		if (s == 0) {
			rgb = RGB.RGBTypeMake(v, v, v);
		} else {
			// The integer part of h/60 picks a 60-degree sector. A hue of 360 gives 6, which is
			// handled like 0. Any other value outside 0 to 6 yields black.
			int i = (int) Math.floor(h);
			float f = h - i;
			float aa = v * (1 - s);
			float bb = v * (1 - s * f);
			float cc = v * (1 - (1 - f) * s);
			switch (i) {
			case 0:
				rgb = RGB.RGBTypeMake(v, cc, aa);
				break;
			case 6:
				rgb = RGB.RGBTypeMake(v, cc, aa);
				break;

			case 1:
				rgb = RGB.RGBTypeMake(bb, v, aa);
				break;

			case 2:
				rgb = RGB.RGBTypeMake(aa, v, cc);
				break;

			case 3:
				rgb = RGB.RGBTypeMake(aa, bb, v);
				break;

			case 4:
				rgb = RGB.RGBTypeMake(cc, aa, v);
				break;

			case 5:
				rgb = RGB.RGBTypeMake(v, aa, bb);
				break;

			default:
				rgb = RGB.RGBTypeMake(0, 0, 0);
				break;
			}
		}
		return rgb;
	}

	/**
	 * R,G,B 范围是0－1；返回的 H 范围是0－360，S 范围是0－1，V 固定为1
	 */
	public static HSV RGB_to_HSV(RGB rgb) {
		HSV hsv;
		float h = 0;
		float s;
		float v;

		float R = rgb.r, G = rgb.g, B = rgb.b;
		v = Math.max(R, G);
		v = Math.max(v, B);
		float vv = Math.min(R, G);
		vv = Math.min(vv, B);
		// When r, g and b are all 0, this is 0/0, which gives NaN rather than throwing.
		s = (v - vv) / v;

		if (R == v) {
			h = (G - B) / (v - vv) * 60;
		}
		// These checks run one after another, so when two channels tie for the maximum, the later
		// branch wins. For example, R = G = 1 and B = 0 gives h = 120 - 60 = 60.
		if (G == v) {
			h = 120 + (B - R) / (v - vv) * 60;
		}
		if (B == v) {
			h = 240 + (R - G) / (v - vv) * 60;
		}

		if (h < 0) {
			h = h + 360;
		}

		// V is always returned as 1 here.
		hsv = HSV.HSVTypeMake(h, s, 1);

		return hsv;
	}

	public static HSVPos getPos(HSV hsv, int w) {
		// 色彩坐标换算
		int x = (int) (w / 2 + w / 2 * hsv.s
				* Math.cos((hsv.h * Math.PI) / 180));
		// Screen y grows downward, so the sine term is subtracted. For example, w = 200, h = 90
		// and s = 1 give (100, 0).
		int y = (int) (w / 2 - w / 2 * hsv.s
				* Math.sin((hsv.h * Math.PI) / 180));
		return new HSVPos(x, y);
	}

	// W: 轮盘的长度（正方形）
	public static HSV getHsv(int x, int y, int w) {
		int lenx = Math.abs(x - w / 2);
		int leny = Math.abs(y - w / 2);
		// The distance is truncated to an int before scaling, and points outside the wheel give s
		// > 1.
		float s = 2.0F * ((int) (Math.sqrt(Math.pow(lenx, 2)
				+ Math.pow(leny, 2)))) / w;
		// The division is done in float, so x == w/2 gives an infinite ratio and h = ±90. For
		// example, (100, 0) with w = 200 gives 90.
		float h = (float) (180 * ((float) (Math.atan((float) (w / 2 - y) / (x - w / 2)))) / Math.PI);

		if (x < w / 2) {
			h += 180;
		}

	      if (h < 0) {
	            h = h + 360;
	        }
	        
	        return HSV.HSVTypeMake(h, s, 1);
	}
}
