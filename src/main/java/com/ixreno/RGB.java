package com.ixreno;

/**
 * A colour with channels from 0 to 255.
 */
public class RGB {
	public int r;
	public int g;
	public int b;

	public RGB(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	/**
	 * Takes channels from 0 to 1, as HSVUtils.HSV_to_RGB computes them, and scales them to 0..255.
	 */
	public static RGB RGBTypeMake(float r, float g, float b) {
		return new RGB(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
	}
}
