/*
 * Drives lamp management through the app's screens using simulated lamps: searching and adding
 * lamps, letting go of lamps that were not kept, reconnecting, renaming and deleting, and binding.
 * Each test either places Lamp objects in range with Phone.setUp or stores them as already added,
 * then starts MainActivity and clicks through the views. Bluetooth effects arrive asynchronously,
 * so the tests wait with until before asserting. The assertions read three things: the views, the
 * SelfDb store, and the live connections held by gldt.
 */
package com.zensatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.db.SelfDb;
import com.zensatra.stubs.Lamp;
import com.zensatra.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Search and add, connect at start, reconnect, rename and delete, bind. */
public class LampsTest extends AppTest {

	/**
	 * Starts with the given lamps already stored, switches to the settings page and opens its lamp
	 * section. It then lets 200 ms run so the rows are filled, because callers read holder_lamps
	 * straight away.
	 */
	MainActivity startOnSettings(Lamp... lamps) {
		MainActivity main = startWith(lamps);
		main.btn_setting.performClick();
		main.rl_lamp.performClick();
		run(200);
		return main;
	}

	@Test
	public void searchAddsANewLamp() {
		Lamp rgb = lamp(1, RGB_MAC);
		Lamp white = lamp(3, WHITE_MAC);
		Phone.setUp(rgb, white);
		MainActivity main = start();
		main.btn_setting.performClick();
		main.rl_search.performClick();
		SearchLamp search = next(main);
		until("both lamps answer, 12 s apart", 30000, () -> search.adapter.isDeviceIn(RGB_MAC) && search.adapter.isDeviceIn(WHITE_MAC));
		ListView list = search.lv_lamps;
		// The test finds a lamp's row in lv_lamps by its index in searchedLightmac, which relies
		// on the list rows following that order.
		int first = search.searchedLightmac.indexOf(RGB_MAC);
		Button add = (Button) row(list, first).findViewById(R.id.btn_status);
		assertEquals("Add", add.getText().toString());
		assertEquals(R.drawable.a021, shadowOf(((ImageView) row(list, first).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());

		// The empty name is refused first, so the add only goes through once "Desk" is entered.
		nameWith(add, "", "The lamp name is empty");
		add.performClick();
		enterName("Desk");
		assertEquals("Added", ((Button) row(list, first).findViewById(R.id.btn_status)).getText().toString());
		// The store keeps the type as the string "1", while gldt reports the red level as the int
		// 255.
		List<Map<String, Object>> stored = new SelfDb(gldt).getAddedLights();
		assertEquals(1, stored.size());
		assertEquals(RGB_MAC, stored.get(0).get("light_mac"));
		assertEquals("1", stored.get(0).get("light_type"));
		assertEquals(255, gldt.getLightByMac(RGB_MAC).get("light_rgb_r"));
		// Adding a lamp opens its GATT connection at once rather than waiting to leave the search.
		assertTrue(gldt.getLightCons().get(RGB_MAC).mBluetoothGatt != null);

		int second = search.searchedLightmac.indexOf(WHITE_MAC);
		// The second lamp is refused because "Desk" is already taken, so it stays unadded; leaving
		// the screen later must therefore drop its connection.
		nameWith(row(list, second).findViewById(R.id.btn_status), "Desk", "The name is already used");
		assertFalse(gldt.isLightAdded(WHITE_MAC));

		// Clicking "Added" removes the lamp again. Adding it back under the same name shows that
		// removal frees the name.
		row(list, first).findViewById(R.id.btn_status).performClick();
		run(100);
		assertFalse(gldt.isLightAdded(RGB_MAC));
		assertEquals("Add", ((Button) row(list, first).findViewById(R.id.btn_status)).getText().toString());
		row(list, first).findViewById(R.id.btn_status).performClick();
		enterName("Desk");
		assertTrue(gldt.isLightAdded(RGB_MAC));

		// On leaving, only the added lamp keeps its connection, and it shows on the main screen in
		// opaque black text.
		search.btn_back.performClick();
		back(search);
		until("the lamp not added is let go", 2000, () -> !white.isConnected());
		assertTrue(rgb.isConnected());
		assertEquals("Desk", main.holder_lamps[0].tv_name.getText().toString());
		assertEquals(0xff000000, main.holder_lamps[0].tv_name.getCurrentTextColor());
	}

	@Test
	public void searchLetsGoOfALampThatNeverAnswers() {
		Lamp gone = lamp(2, DCT_MAC);
		Phone.setUp(gone);
		MainActivity main = start();
		main.btn_setting.performClick();
		main.rl_search.performClick();
		SearchLamp search = next(main);
		until("found", 5000, () -> search.searchedLightmac.contains(DCT_MAC));
		gone.leave();
		// Once the lamp has left, every connection attempt fails, and each failed try must be
		// replaced by a new LightCon.
		until("a first try", 10000, () -> search.map_lightcon.containsKey(DCT_MAC));
		LightCon first = search.map_lightcon.get(DCT_MAC);
		// This is an identity comparison: a fresh LightCon object has to appear under the same
		// address.
		until("another try when its 12 s are up", 16000, () -> search.map_lightcon.get(DCT_MAC) != first);
		assertTrue("the first try is let go", shadowOf(first.mBluetoothGatt).isClosed());
		BluetoothGatt second = search.map_lightcon.get(DCT_MAC).mBluetoothGatt;
		search.btn_back.performClick();
		back(search);
		assertTrue("leaving lets go of it", shadowOf(second).isClosed());
	}

	/**
	 * Zone is stored but never placed in range with Phone.setUp, so it can only fail. The expected
	 * toast text includes its trailing newline.
	 */
	@Test
	public void startNamesTheLampsThatStayOffline() {
		Lamp rgb = lamp(1, RGB_MAC);
		Lamp away = new Lamp(3, "Zone", WHITE_MAC);
		Phone.setUp(rgb);
		store(rgb, away);
		start();
		until("the lamp in range is online", 13000, () -> online(RGB_MAC));
		until("the toast", 13000, () -> toast().equals("Zone failed to connect\n"));
		assertFalse(online(WHITE_MAC));
	}

	@Test
	public void anOfflineLampReconnects() {
		Lamp white = lamp(3, WHITE_MAC);
		MainActivity main = startOnSettings(white);
		ViewHolder_Lamp row = main.holder_lamps[0];
		assertEquals(View.GONE, row.btn_reconnect.getVisibility());

		white.drop();
		until("offline with its button", 2000, () -> row.btn_reconnect.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.a031, shadowOf(row.img.getDrawable()).getCreatedFromResId());
		// Records the connect permits before the tap so the test can show the reconnect returns
		// the permit it takes.
		int permits = connectPermits();
		row.btn_reconnect.performClick();
		// Idles the main looper so the work posted by the click runs before the spinner is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, row.pb_reconnect.getVisibility());
		until("online again", 5000, () -> online(WHITE_MAC) && white.isConnected());
		until("spinner gone", 2000, () -> row.pb_reconnect.getVisibility() != View.VISIBLE);
		assertEquals("the reconnect gives back the one connect permit it took", permits, connectPermits());

		white.drop();
		until("offline", 2000, () -> !online(WHITE_MAC));
		((View) row.tv_name.getParent()).performClick();
		until("online after a tap", 5000, () -> online(WHITE_MAC) && white.isConnected());
	}

	@Test
	public void longPressRenamesAndDeletes() {
		Lamp a = new Lamp(3, "Alpha", WHITE_MAC);
		Lamp b = new Lamp(1, "Beta", RGB_MAC);
		SelfDb db = new SelfDb(gldt);
		// The group, scene and music group hold comma-terminated lamp index lists. Alpha, stored
		// first, is index 0. Deleting it should strip "0," from each list: "0,1," becomes "1,",
		// "0," becomes "", and "1,0," becomes "1,".
		int group = db.addGroup("G");
		db.updateGroupLight(group, "0,1,");
		int scene = db.addScene("S");
		db.updateSceneLight(scene, "0,");
		// The music group gets no tracks and the lamp list "1,0,", so deletion must remove an
		// index that is not at the front.
		db.addMusicGroup("M", "", "1,0,");
		MainActivity main = startOnSettings(a, b);

		View alpha = (View) main.holder_lamps[0].tv_name.getParent();
		alpha.performLongClick();
		// The order matters: an empty name and a duplicate name are both refused before the valid
		// rename.
		nameWith(ShadowDialog.getLatestDialog().findViewById(R.id.btn_modify), "", "The lamp name is empty");
		alpha.performLongClick();
		nameWith(ShadowDialog.getLatestDialog().findViewById(R.id.btn_modify), "Beta", "The name is already used");
		alpha.performLongClick();
		nameWith(ShadowDialog.getLatestDialog().findViewById(R.id.btn_modify), "Aisle", "Renamed");
		assertEquals("Aisle", main.holder_lamps[0].tv_name.getText().toString());
		assertEquals("Aisle", db.getAddedLights().get(0).get("light_name"));

		((View) main.holder_lamps[0].tv_name.getParent()).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_del).performClick();
		run(200);
		assertEquals(1, db.getAddedLights().size());
		assertEquals("1,", db.getGroups().get(0).get("group_lights"));
		assertEquals("", db.getScenes().get(0).get("scene_lights"));
		assertEquals("1,", db.getMusicGroups().get(0).get("music_group_lights"));
		assertEquals(1, main.holder_lamps.length);
		until("its connection closed", 2000, () -> !a.isConnected());
	}

	@Test
	public void bindAndUnbindAllLamps() {
		Lamp a = lamp(1, RGB_MAC);
		Lamp b = lamp(2, DCT_MAC);
		MainActivity main = startOnSettings(a, b);
		// The four bytes each lamp is expected to receive when bound; both lamps must get the same
		// value.
		byte[] address = { 0x11, 0x22, 0x33, 0x44 };

		main.rl_bind.performClick();
		until("both bound", 2000, () -> a.binding != null && b.binding != null);
		assertArrayEquals(address, a.binding);
		assertArrayEquals(address, b.binding);
		until("the toast", 1000, () -> toast().equals("Bound"));
		assertEquals(R.drawable.a033, shadowOf(main.img_bind.getDrawable()).getCreatedFromResId());

		// A second click on the same row unbinds, so rl_bind toggles between the two states.
		main.rl_bind.performClick();
		until("both unbound", 2000, () -> a.binding == null && b.binding == null);
		until("the toast", 1000, () -> toast().equals("Unbound"));
		assertNull(b.binding);
	}
}
