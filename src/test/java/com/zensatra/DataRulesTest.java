/*
 * Checks SelfDb's id allocation and update results, the parsing of comma-separated id lists,
 * GlobalData's pinyin sorts, and the removal of a deleted lamp from every list. It also checks the
 * binding address taken from the Wi-Fi MAC, all without opening a screen.
 */
package com.zensatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.db.SelfDb;
import com.ixreno.BleUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules of the stored data: SelfDb's ids, the id lists, GlobalData's sorts and deletes. */
public class DataRulesTest extends AppTest {

	@Test
	public void lampIdsGrowFromTheMaximumAndAMacIsStoredOnce() {
		SelfDb db = new SelfDb(gldt);
		assertEquals(0, db.insertLight("A", "M0", "1"));
		assertEquals(1, db.insertLight("B", "M1", "2"));
		assertEquals(2, db.insertLight("C", "M2", "3"));
		// A MAC that is already stored is refused with −1 and no second row is added.
		assertEquals(-1, db.insertLight("D", "M1", "3"));
		db.deleteLight("M1");
		db.deleteLight("M2");
		// After M1 and M2 go, the highest id left is 0, so E gets 1. Once M0 goes too, only 1
		// remains and F gets 2, not the free 0: a lamp id is the maximum plus one.
		assertEquals(1, db.insertLight("E", "M3", "4"));
		db.deleteLight("M0");
		assertEquals(2, db.insertLight("F", "M4", "4"));
		assertFalse(db.updateLightName("nowhere", "X"));
		assertFalse(db.updateLightName(7, "X"));
	}

	@Test
	public void groupSceneAndMusicIdsTakeTheLowestFree() {
		SelfDb db = new SelfDb(gldt);
		assertEquals(0, db.addGroup("G0"));
		assertEquals(1, db.addGroup("G1"));
		assertEquals(2, db.addGroup("G2"));
		db.deleteGroup(1);
		// Unlike lamp ids, group ids reuse the gap: freeing 1 lets the next group take it as the
		// lowest free id.
		assertEquals(1, db.addGroup("G3"));
		assertEquals(0, db.addMusicGroup("M0", "0,", "0,"));
		assertEquals(1, db.addMusicGroup("M1", "0,", "0,"));
		db.deleteMusicGroup(0);
		assertEquals(0, db.addMusicGroup("M2", "0,", "0,"));
		assertEquals(0, db.addMusic("T0", "/a"));
		assertEquals(1, db.addMusic("T1", "/b"));
		db.deleteMusic(0);
		assertEquals(0, db.addMusic("T2", "/c"));
		assertFalse(db.updateGroupLight(9, "1,"));
		assertFalse(db.updateMusicGroup(9, "1,", "1,"));
		assertFalse(db.updateMusicLight(9, "1,"));
	}

	@Test
	public void scenesAreNumberedBelowSixteenAndNumbersAreReused() {
		SelfDb db = new SelfDb(gldt);
		for (int i = 0; i < 16; i++) {
			assertEquals(i, db.addScene("S" + i));
		}
		assertEquals(-1, db.addScene("S16"));
		assertEquals("nothing stored when all are taken", 16, db.getScenes().size());
		// GlobalData's own scene list is loaded first, so its delete and add act on the sixteen
		// scenes just stored; the freed 5 is then the only free number.
		gldt.readScenesfromDb(gldt);
		gldt.deleteScene(gldt, 5);
		assertEquals(5, gldt.addScene(gldt, "again"));
		assertFalse(db.updateSceneLight(16, "1,"));
	}

	@Test
	public void idListsSkipEmptyAndBadPieces() {
		List<Integer> ids = Arrays.asList(3, 7);
		// Empty pieces, non-numbers, a blank and a lone minus sign are all skipped, and the order
		// of the ids is kept.
		assertEquals(ids, Group.getLightIds("3,7,"));
		assertEquals(ids, Scene.getLightIds("3,,x,7"));
		assertEquals(ids, Music.getLightIds(",3,7, "));
		assertEquals(ids, BleUtils.getIdsfromString("3,7,-"));
		assertEquals(new ArrayList<Integer>(), Group.getLightIds(null));
		assertEquals(new ArrayList<Integer>(), BleUtils.getIdsfromString(""));
	}

	static Map<String, Object> named(String key, String name) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(key, name);
		return m;
	}

	@Test
	public void namesSortByTheirFirstLetterInPinyin() {
		GlobalData.curLightState = new ArrayList<Map<String, Object>>(Arrays.asList(named("light_name", "灯"),
				named("light_name", "zed"), named("light_name", "Apple"), named("light_name", "北"),
				named("light_name", "drum")));
		// 北 reads as b and 灯 as d, so they fall between the Latin names, and 客厅 reads as k, after
		// Bath; 灯 ahead of drum fits its single letter d sorting before drum.
		gldt.sortCurLightState();
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> m : GlobalData.curLightState) {
			names.add(m.get("light_name"));
		}
		assertEquals(Arrays.asList("Apple", "北", "灯", "drum", "zed"), names);
		GlobalData.curGroupInfo = new ArrayList<Map<String, Object>>(Arrays.asList(named("group_name", "客厅"),
				named("group_name", "Bath")));
		gldt.sortCurGroupInfo();
		assertEquals("Bath", GlobalData.curGroupInfo.get(0).get("group_name"));
	}

	@Test
	public void deletingALampTakesItOutOfEveryList() {
		SelfDb db = new SelfDb(gldt);
		db.insertLight("A", "M0", "1");
		db.insertLight("B", "M1", "3");
		db.updateGroupLight(db.addGroup("G"), "0,1,");
		db.updateSceneLight(db.addScene("S"), "1,0,");
		db.addMusicGroup("M", "0,", "0,");
		gldt.readLightInfoFromDB(gldt);
		gldt.readGroupsfromDb(gldt);
		gldt.readScenesfromDb(gldt);
		gldt.readMusicGroupsfromDb(gldt);

		// M0 has id 0, so it leaves "0,1," and "1,0," alike as "1,", and the music group that held
		// only 0 becomes empty; the store is changed too, not just GlobalData.
		gldt.deleteLight(gldt, "M0");
		assertNull(gldt.getLightByMac("M0"));
		assertEquals("1,", gldt.getGroupById(0).get("group_lights"));
		assertEquals("1,", gldt.getSceneById(0).get("scene_lights"));
		assertEquals("", gldt.getMusicGroupById(0).get("music_group_lights"));
		assertEquals("1,", db.getGroups().get(0).get("group_lights"));
		assertFalse(gldt.deleteLight(gldt, "M0"));
	}

	@Test
	public void bindingAddressIsTheLastFourBytesOfTheMac() {
		com.zensatra.stubs.Phone.setUp();
		// Phone.setUp gives the device a Wi-Fi MAC whose last four bytes are expected as the
		// address.
		gldt.initBindingAddr(gldt);
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, 0x44 }, GlobalData.BindingAddr);
		WifiInfo off = ShadowWifiInfo.newInstance();
		shadowOf(off).setMacAddress(null);
		shadowOf((WifiManager) gldt.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(off);
		// With no MAC, the address from the previous call is overwritten rather than kept.
		gldt.initBindingAddr(gldt);
		assertArrayEquals("no address while Wi-Fi is off", new byte[4], GlobalData.BindingAddr);
		// Two hex digits in either case parse to one byte.
		assertEquals((byte) 0xa7, GlobalData.ConvertStringToHexByte("A7"));
		assertEquals((byte) 0x3f, GlobalData.ConvertStringToHexByte("3f"));
	}
}
