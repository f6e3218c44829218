/*
 * Brightness bounds for this light type, from 0 to 254.
 */
package com.ixreno;

public class DCTLight {
	public static final int MAX_BRIGHTNESS = 254;
	public static final int MIN_BRIGHTNESS = 0;
}
