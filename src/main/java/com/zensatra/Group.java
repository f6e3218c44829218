/*
 * Holds key names for group fields and turns a comma-separated string of light ids into a list of
 * integers.
 */
package com.zensatra;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组的信息
 */

public class Group {
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_LIGHTS = "group_lights";

    /**
     * Returns a new empty list for null; otherwise splits on commas and skips empty parts, so
     * "3,,7" gives [3, 7].
     */
    public static List<Integer> getLightIds(String group_lights) {
        if (group_lights == null) {
            return (new ArrayList<>());
        } else {
            List<Integer> list = new ArrayList<>();
            String[] str_ids = group_lights.split(",");
            for (String str_id : str_ids) {
                if (str_id == null || "".equals(str_id)) {
                    continue;
                }
                try {
                    int lightId = Integer.parseInt(str_id);
                    list.add(lightId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return (list);
        }
    }
}
