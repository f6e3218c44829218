/*
 * Colour channels range from 0 to 254, and the white channel from 0 to 250.
 */
package com.ixreno;

public class RGBWLight {
	public static final int RGB_MAX_BRIGHTNESS = 254;
	public static final int RGB_MIN_BRIGHTNESS = 0;
	public static final int W_MAX_BRIGHTNESS = 250;
	public static final int W_MIN_BRIGHTNESS = 0;
}
