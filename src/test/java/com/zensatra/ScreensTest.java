/*
 * Checks two things. First, every resource id in R resolves to its own name, and the number of
 * resolved ids equals the count of entries pinned in public.xml. Second, each listed activity
 * opens with its intent extra and has every declared View field set. The screen checks run after
 * an RGB lamp and an RGBW lamp are online, with one group and one track stored, so the screens
 * that need a lamp, group or track have data.
 */
package com.zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.zensatra.stubs.Lamp;
import com.zensatra.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ScreensTest extends AppTest {

	/** Every resource the project ships has the id that R.java gives it. */
	@Test
	public void resourcesKeepTheIdsOfR() throws IllegalAccessException, IOException {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int shipped = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				// The fields of R's nested classes are static, so they are read with a null
				// instance.
				int id = field.getInt(null);
				try {
					assertEquals("com.zensatra:" + type.getSimpleName() + "/" + field.getName(), res.getResourceName(id));
					shipped++;
				} catch (Resources.NotFoundException e) {
					// R.java names it, the project does not ship it
				}
			}
		}
		String pins = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")));
		// Splitting on "<public " gives one more piece than there are entries. For example, two
		// entries give three pieces, so the count is 2.
		assertEquals(pins.split("<public ").length - 1, shipped);
	}

	/** Every activity of the manifest opens and finds each view it looks up. */
	@Test
	public void everyScreenOpens() throws Exception {
		Lamp rgb = lamp(1, RGB_MAC);
		Lamp rgbw = lamp(4, RGBW_MAC);
		Phone.setUp(rgb, rgbw);
		store(rgb, rgbw);
		start();
		// The wait includes the RGBW white level, so the RGBW screen opens on a decoded status.
		until("lamps online", 5000, () -> rgb.isConnected() && rgbw.isConnected()
				&& gldt.getLightByMac(RGBW_MAC).get("light_brightness_w") != null);
		int group = gldt.addGroup(gldt, "G");
		gldt.updateGroupLight(gldt, group, gldt.getLightByMac(RGB_MAC).get("light_id") + ",");
		int music = gldt.addMusic(gldt, "Track", "/t.wav");

		check(SearchLamp.class, null, 0);
		check(LampGroup.class, null, 0);
		check(ModifyLampGroup.class, "group_id", group);
		check(SceneActivity.class, null, 0);
		// −1 asks the screens for a new, unsaved entry.
		check(ModifyScene.class, "scene_id", -1);
		check(MusicGroupActivity.class, null, 0);
		check(ModifyMusicGroup.class, "music_group_id", -1);
		check(ModifyMusic.class, "music_id", music);
		check(SelectMusicsActivity.class, "music_group_id", -1);
		check(GroupRegulation.class, "group_id", group);
		check(Regulation.class, null, 0);
		check(RGBRegulation.class, "light_mac", RGB_MAC);
		check(RGBWRegulation.class, "light_mac", RGBW_MAC);
		check(DeviceControl.class, "DEVICE_ADDRESS", RGB_MAC);
		check(GattTest.class, "DEVICE_ADDRESS", RGB_MAC);
		check(GattTest1.class, "DEVICE_ADDRESS", RGBW_MAC);
	}

	/**
	 * An Integer value goes in as an int extra and any other value with a name as a String. A null
	 * extra name sends nothing. Only the fields declared by the class itself are checked, not
	 * inherited ones. Afterwards 100 ms runs so that work posted by this screen finishes before
	 * the next one opens.
	 */
	void check(Class<? extends Activity> cls, String extra, Object value) throws IllegalAccessException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (value instanceof Integer) {
			intent.putExtra(extra, (Integer) value);
		} else if (extra != null) {
			intent.putExtra(extra, (String) value);
		}
		Activity activity = open(cls, intent);
		for (Field field : cls.getDeclaredFields()) {
			if (View.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				assertNotNull(cls.getSimpleName() + "." + field.getName(), field.get(activity));
			}
		}
		run(100);
	}
}
