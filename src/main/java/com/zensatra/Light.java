/*
 * Holds the map keys under which each lamp's fields are stored, the string codes for the four lamp
 * types and the two state values. A helper picks the icon for a type.
 */
package com.zensatra;

import android.widget.ImageView;

public class Light {
	public static final String LIGHT_ID="light_id";
	public static final String LIGHT_MAC="light_mac";
	public static final String LIGHT_NAME="light_name";
	public static final String LIGHT_TYPE="light_type";
	
	public static final String LIGHT_STATE="light_state";
	
	public static final String LIGHT_WARM_COLOR="light_warm_color";
	public static final String LIGHT_COLD_COLOR="light_cold_color";
	public static final String LIGHT_BRIGHTNESS="light_brightness";	

	public static final String LIGHT_BRIGHTNESS_W="light_brightness_w";
	public static final String LIGHT_RGB_R="light_rgb_r";
	public static final String LIGHT_RGB_G="light_rgb_g";
	public static final String LIGHT_RGB_B="light_rgb_b";
	
	/**
	 * Type codes are strings, so they are compared with equals rather than ==.
	 */
	public static final String LIGHT_TYPE_RGB="1";
	public static final String LIGHT_TYPE_DOUBLE_COLOR_TEMPERATURE="2";
	public static final String LIGHT_TYPE_WHITE="3";
	public static final String LIGHT_TYPE_RGBW="4";

	public static final int LIGHT_STATE_ON_LINE=1;
	public static final int LIGHT_STATE_OFF_LINE=2;
	/**
	 * Compares against the four type codes. Any other string leaves the image as it was, and a
	 * null type throws because equals is called on it.
	 */
	public static void setImg(ImageView img, String light_type) {
		if(light_type.equals(LIGHT_TYPE_RGB)){
			img.setImageResource(R.drawable.a021);
		}else if(light_type.equals(LIGHT_TYPE_DOUBLE_COLOR_TEMPERATURE)){
			img.setImageResource(R.drawable.a022);
		}else if(light_type.equals(LIGHT_TYPE_WHITE)){
			img.setImageResource(R.drawable.a014);
		}else if(light_type.equals(LIGHT_TYPE_RGBW)){
			img.setImageResource(R.drawable.a050);
		}
	}
}
