/*
 * Holds the map key names for a scene record and parses a scene's comma-separated light ids.
 */
package com.zensatra;

import java.util.ArrayList;
import java.util.List;

public class Scene {

	public static final String SCENE_ID = "scene_id";
	public static final String SCENE_NAME = "scene_name";
	public static final String SCENE_LIGHTS = "scene_lights";

	/**
	 * For example, "3,,7,x" gives [3, 7]: the empty part is skipped, and "x" fails to parse,
	 * prints its stack trace and is skipped. A null input gives an empty list.
	 */
	public static List<Integer> getLightIds(String scene_lights) {

		List<Integer> list;

		if (scene_lights == null) {
			list = new ArrayList<Integer>();
		} else {
			list = new ArrayList<Integer>();
			String[] str_ids = scene_lights.split(",");
			for (String id : str_ids) {
				if (id == null || "".equals(id))
					continue;
				try {
					int lightId = Integer.parseInt(id);
					list.add(lightId);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		return list;

	}
}
