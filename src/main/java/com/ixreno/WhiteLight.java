/*
 * Brightness bounds for this light type, from 0 to 250.
 */
package com.ixreno;

public class WhiteLight {
	public static final int MAX_BRIGHTNESS = 250;
	public static final int MIN_BRIGHTNESS = 0;
}
