/*
 * Key names for the fields of a music group record map.
 */
package com.zensatra;

public class MusicGroup {
	public static final String MUSIC_GROUP_ID = "music_group_id";
	public static final String MUSIC_GROUP_NAME = "music_group_name";
	public static final String MUSIC_GROUP_MUSICS = "music_group_musics";
	public static final String MUSIC_GROUP_LIGHTS = "music_group_lights";
}
