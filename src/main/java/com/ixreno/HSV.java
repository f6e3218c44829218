package com.ixreno;

/**
 * Hue from 0 to 360, saturation and value from 0 to 1.
 */
public class HSV {
	public float h;
	public float s;
	public float v;

	public static HSV HSVTypeMake(float h, float s, float v) {
		HSV hsv = new HSV();
		hsv.h = h;
		hsv.s = s;
		hsv.v = v;
		return hsv;
	}
}
