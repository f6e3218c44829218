/*
 * Holds map keys for music records and parses a comma-separated light id string into integers.
 */
package com.zensatra;

import java.util.ArrayList;
import java.util.List;

public class Music {
	public static final String MUSIC_ID = "music_id";
	public static final String MUSIC_NAME = "music_name";
	public static final String MUSIC_PATH = "music_path";
	public static final String MUSIC_LIGHTS = "music_lights";
	
	/**
	 * Returns an empty list for null; blank pieces are skipped and unparseable pieces are printed
	 * and skipped, e.g. "3,x,7," gives [3, 7].
	 */
	public static List<Integer> getLightIds(String lights) {
		List<Integer> light_ids;
		if(lights == null) {
			light_ids = new ArrayList<Integer>();
		} else {
			light_ids = new ArrayList<Integer>();
			String[] str_ids = lights.split(",");
			for(String s : str_ids) {
				if(s != null && !"".equals(s) ) {
					try {
						int id = Integer.parseInt(s);
						light_ids.add(id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return light_ids;
	}
}
