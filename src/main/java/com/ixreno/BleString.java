/*
 * Copies the app's string resources into public static fields so other code can read them without
 * a Context. One call to init fills every field from the R.string entry of the same name, and each
 * field is null until that call. The text is fixed at the locale and configuration of the Context
 * passed in. The fields are not final, so any caller can overwrite one for the whole process.
 */
package com.ixreno;

import android.content.Context;
import android.content.res.Resources;

import com.zensatra.R;

public class BleString {

	/**
	 * Each field declared here has exactly one assignment in init. A new field needs its own line
	 * there, or it stays null.
	 */
	public static String app_name;
	public static String action_settings;
	public static String hello_world;
	public static String title;
	public static String btn_oper;
	public static String btn_save;
	public static String btn_back;
	public static String btn_del;
	public static String btn_setting;
	public static String btn_refresh;
	public static String btn_reconnect;

	public static String tv_search;
	public static String tv_scene;
	public static String tv_lamp_group;
	public static String tv_lamp;
	public static String tv_music;
	public static String tv_music1;
	public static String tv_modify_music;
	public static String tv_modify_lamp_group;
	public static String tv_modify_scene;
	public static String tv_regulation;
	public static String tv_brightness;
	public static String tv_warm;

	/**
	 * str_rename, str_name_null and str_name_existed are declared here, but init fills them much
	 * further down, not beside str_modify and str_delete.
	 */
	public static String str_modify;
	public static String str_delete;
	public static String str_rename;
	public static String str_name_null;
	public static String str_name_existed;

	/**
	 * The invalid_* names and the matching *_existed names below are assigned at scattered points
	 * in init, so find them by name rather than by position.
	 */
	public static String invalid_light_group_name;
	public static String invalid_scene_name;
	public static String invalid_light_name;

	public static String progress_waiting;

	public static String light_group_name_existed;
	public static String scene_name_existed;
	public static String light_name_existed;

	public static String device_connecting;
	public static String connect_fail;
	public static String light;
	public static String save_success;

	public static String add;
	public static String added;
	public static String add_music_success;
	public static String device_type_unknown;
	public static String ble_not_supported;
	public static String label_data;
	public static String label_device_address;
	public static String label_state;
	public static String no_data;
	public static String connected;
	public static String disconnected;
	public static String title_devices;
	public static String error_bluetooth_not_supported;
	public static String no_music;
	public static String no_light;
	public static String input_music_name;
	public static String input_light_group_name;
	public static String input_scene_name;
	public static String input_light_name;
	public static String rename_success;
	public static String rename_fail;
	public static String bind_success;
	public static String bind_fail;
	public static String unbind_success;
	public static String unbind_fail;
	public static String new_device;
	public static String unknown_device;
	public static String unknown_characteristic;
	public static String unknown_service;
	public static String menu_connect;
	public static String menu_disconnect;
	public static String menu_scan;
	public static String menu_stop;

	/**
	 * Only Strings are kept, not the Context or its Resources, so any Context that carries the
	 * app's resources will do. Calling it again overwrites every field with freshly resolved text,
	 * for example after the locale changes.
	 */
	public static void init(Context mContext) {
		// getString resolves each id against this Resources object's current configuration, so
		// each value is a snapshot taken at this moment.
		Resources res = mContext.getResources();
		app_name = res.getString(R.string.app_name);
		action_settings = res.getString(R.string.action_settings);
		hello_world = res.getString(R.string.hello_world);
		title = res.getString(R.string.title);
		btn_oper = res.getString(R.string.btn_oper);
		btn_save = res.getString(R.string.btn_save);
		btn_back = res.getString(R.string.btn_back);
		btn_del = res.getString(R.string.btn_del);
		btn_setting = res.getString(R.string.btn_setting);
		btn_refresh = res.getString(R.string.btn_refresh);
		btn_reconnect = res.getString(R.string.btn_reconnect);

		// The assignment order does not follow the declaration order. Each line is independent of
		// the others, so reordering them changes no result.
		tv_search = res.getString(R.string.tv_search);
		tv_scene = res.getString(R.string.tv_scene);

		tv_lamp_group = res.getString(R.string.tv_lamp_group);
		tv_lamp = res.getString(R.string.tv_lamp);
		tv_music = res.getString(R.string.tv_music);
		tv_music1 = res.getString(R.string.tv_music1);

		tv_modify_music = res.getString(R.string.tv_modify_music);
		tv_modify_lamp_group = res.getString(R.string.tv_modify_lamp_group);
		tv_modify_scene = res.getString(R.string.tv_modify_scene);
		tv_regulation = res.getString(R.string.tv_regulation);
		tv_brightness = res.getString(R.string.tv_brightness);
		tv_warm = res.getString(R.string.tv_warm);

		str_modify = res.getString(R.string.str_modify);
		str_delete = res.getString(R.string.str_delete);

		invalid_light_group_name = res.getString(R.string.invalid_light_group_name);
		progress_waiting = res.getString(R.string.progress_waiting);
		light_group_name_existed =res.getString(R.string.light_group_name_existed);

		device_connecting =res.getString(R.string.device_connecting);
		connect_fail =res.getString(R.string.connect_fail);
		light =res.getString(R.string.light);
		save_success =res.getString(R.string.save_success);
		add =res.getString(R.string.add);

		added = res.getString(R.string.added);
		add_music_success =res.getString(R.string.add_music_success);
		invalid_scene_name =res.getString(R.string.invalid_scene_name);
		scene_name_existed =res.getString(R.string.scene_name_existed);

		invalid_light_name =res.getString(R.string.invalid_light_name);
		light_name_existed =res.getString(R.string.light_name_existed);
		device_type_unknown =res.getString(R.string.device_type_unknown);
		ble_not_supported =res.getString(R.string.ble_not_supported);

		label_data = res.getString(R.string.label_data);
		label_device_address = res.getString(R.string.label_device_address);
		label_state = res.getString(R.string.label_state);
		no_data = res.getString(R.string.no_data);

		connected = res.getString(R.string.connected);
		disconnected = res.getString(R.string.disconnected);
		title_devices = res.getString(R.string.title_devices);
		error_bluetooth_not_supported = res.getString(R.string.error_bluetooth_not_supported);

		// input_music_name and input_light_name are set here, while input_light_group_name and
		// input_scene_name are set near the end.
		no_music = res.getString(R.string.no_music);
		no_light = res.getString(R.string.no_light);
		input_music_name = res.getString(R.string.input_music_name);
		input_light_name = res.getString(R.string.input_light_name);
		str_rename = res.getString(R.string.str_rename);
		rename_success = res.getString(R.string.rename_success);
		rename_fail = res.getString(R.string.rename_fail);
		str_name_null = res.getString(R.string.str_name_null);
		str_name_existed = res.getString(R.string.str_name_existed);

		bind_success = res.getString(R.string.bind_success);
		bind_fail = res.getString(R.string.bind_fail);
		unbind_success = res.getString(R.string.unbind_success);
		unbind_fail = res.getString(R.string.unbind_fail);

		new_device = res.getString(R.string.new_device);
		input_light_group_name = res.getString(R.string.input_light_group_name);
		input_scene_name = res.getString(R.string.input_scene_name);
		unknown_device = res.getString(R.string.unknown_device);
		unknown_characteristic = res.getString(R.string.unknown_characteristic);
		unknown_service = res.getString(R.string.unknown_service);

		// Resources.getString throws instead of returning null, so once init returns, every field
		// holds a non-null string.
		menu_connect = res.getString(R.string.menu_connect);
		menu_disconnect = res.getString(R.string.menu_disconnect);
		menu_scan = res.getString(R.string.menu_scan);
		menu_stop = res.getString(R.string.menu_stop);
	}
}
