/*
 * UUID strings in the Bluetooth base-UUID form. 2902 is the standard Client Characteristic
 * Configuration descriptor.
 */
package com.ixreno;

public class GattAttributes {
	public static String CC02 = "0000cc02-0000-1000-8000-00805f9b34fb";
	public static String EE01 = "0000ee01-0000-1000-8000-00805f9b34fb";
	public static String EE02 = "0000ee02-0000-1000-8000-00805f9b34fb";
	public static String EE03 = "0000ee03-0000-1000-8000-00805f9b34fb";
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

}
