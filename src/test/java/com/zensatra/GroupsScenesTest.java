/*
 * Walks through the setting pages to create, edit and delete lamp groups and scenes, checking the
 * toasts, the stored rows and the frames the stub lamps receive. Saving a scene sends each chosen
 * lamp one 0x11 frame and a recall sends 0x12, with the scene number read from byte 5. The last
 * two tests check that a recycled row acts for its own lamp and that a scene runs from the
 * operation page.
 */
package com.zensatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.db.SelfDb;
import com.zensatra.stubs.Lamp;
import com.zensatra.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Lamp groups, scenes saved into the lamps, a scene run from the main page. */
public class GroupsScenesTest extends AppTest {

	static void clickItem(ListView list, int position) {
		// The list is populated first so that a row view exists to pass with the click, as a real
		// tap would.
		list.performItemClick(row(list, position), position, 0);
	}

	static int savedScenes(Lamp lamp, int opcode, int scene) {
		int n = 0;
		for (byte[] f : lamp.received) {
			if (f[1] == opcode && f[5] == scene) n++;
		}
		return n;
	}

	@Test
	public void lampGroupsAreCreatedEditedAndDeleted() {
		Lamp a = new Lamp(3, "Alpha", WHITE_MAC);
		Lamp b = new Lamp(2, "Beta", DCT_MAC);
		// Hall is stored first, as group 0, so the duplicate-name check has a name to hit.
		new SelfDb(gldt).addGroup("Hall");
		MainActivity main = startWith(a, b);
		main.btn_setting.performClick();
		main.rl_lamp_group.performClick();
		LampGroup groups = next(main);
		groups.btn_add.performClick();
		ModifyLampGroup edit = next(groups);
		edit.btn_save.performClick();
		assertEquals("Choose some lamps first", toast());
		// Choosing the first lamp lets the next save get past the empty-selection check to the
		// name dialog, where a lone space also counts as empty.
		row(edit.lv_lamps, 0).findViewById(R.id.btn_status).performClick();
		nameWith(edit.btn_save, " ", "The group name is empty");
		nameWith(edit.btn_save, "Hall", "The name is already used");
		nameWith(edit.btn_save, "Desk", "Saved");
		back(edit);
		// The new group gets id 1 but lists first, since Desk orders before Hall.
		assertEquals(2, groups.lv_lamp_group.getCount());
		assertEquals("Desk", ((TextView) row(groups.lv_lamp_group, 0).findViewById(R.id.tv_name)).getText().toString());

		clickItem(groups.lv_lamp_group, 0);
		edit = next(groups);
		// Reopening Desk shows its one lamp as already added; adding the second lamp and saving
		// stores "0,1," under id 1.
		assertEquals("Added", ((Button) row(edit.lv_lamps, 0).findViewById(R.id.btn_status)).getText().toString());
		row(edit.lv_lamps, 1).findViewById(R.id.btn_status).performClick();
		edit.btn_save.performClick();
		back(edit);
		assertEquals("0,1,", new SelfDb(gldt).getGroups().get(1).get("group_lights"));

		groups.btn_back.performClick();
		back(groups);
		main.btn_oper.performClick();
		main.op_rl_lamp_group.performClick();
		assertEquals("Desk", ((TextView) main.op_ll_lamp_group.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

		main.rl_lamp_group.performClick();
		groups = next(main);
		// A long press opens a dialog whose delete button removes the group from both the list and
		// the store.
		longClickItem(groups.lv_lamp_group, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_del).performClick();
		assertEquals(1, groups.lv_lamp_group.getCount());
		assertEquals("Hall", new SelfDb(gldt).getGroups().get(0).get("group_name"));
	}

	@Test
	public void scenesAreSavedIntoTheLampsAndReplayed() {
		Lamp rgb = new Lamp(1, "Alpha", RGB_MAC);
		Lamp white = new Lamp(3, "Beta", WHITE_MAC);
		new SelfDb(gldt).addScene("Eve");
		MainActivity main = startWith(rgb, white);
		main.btn_setting.performClick();
		main.rl_scene.performClick();
		SceneActivity scenes = next(main);
		scenes.btn_add.performClick();
		ModifyScene edit = next(scenes);
		edit.btn_save.performClick();
		assertEquals("Choose some lamps first", toast());
		View whiteRow = row(edit.lv_lamps, 1);
		whiteRow.findViewById(R.id.btn_status).performClick();
		row(edit.lv_lamps, 0).findViewById(R.id.btn_status).performClick();
		// Tapping the row body opens that lamp's bar, which drives the lamp live before anything
		// is saved.
		whiteRow.findViewById(R.id.rl).performClick();
		assertEquals(View.VISIBLE, whiteRow.findViewById(R.id.rl_seek).getVisibility());
		((SeekBar) whiteRow.findViewById(R.id.seekbar)).setProgress(80);
		until("the white lamp set", 2000, () -> white.level == 80);
		nameWith(edit.btn_save, "", "The scene name is empty");
		nameWith(edit.btn_save, "Eve", "The scene name is already used");
		// Eve holds scene 0, so Night takes 1, and each chosen lamp receives exactly one save
		// frame for it.
		nameWith(edit.btn_save, "Night", "Saved");
		until("both lamps save scene 1", 2000, () -> savedScenes(white, 0x11, 1) == 1 && savedScenes(rgb, 0x11, 1) == 1);
		back(edit);
		assertEquals(2, scenes.lv_scene.getCount());

		// Setting the stub back to 10 makes the replay visible, since only recalling scene 1 can
		// return it to 80.
		white.level = 10;
		clickItem(scenes.lv_scene, 1);
		ModifyScene replay = next(scenes);
		until("scene 1 replayed", 2000, () -> white.level == 80 && savedScenes(rgb, 0x12, 1) == 1);
		until("its status read back", 2000, () -> Integer.valueOf(80).equals(gldt.getLightByMac(WHITE_MAC).get("light_brightness")));
		replay.btn_back.performClick();
		back(replay);

		longClickItem(scenes.lv_scene, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_del).performClick();
		assertEquals(1, scenes.lv_scene.getCount());
		List<Map<String, Object>> stored = new SelfDb(gldt).getScenes();
		assertEquals("Eve", stored.get(0).get("scene_name"));
	}

	@Test
	public void anOfflineLampsRowTakesNoTapMeantForAnother() {
		Lamp alpha = new Lamp(3, "Alpha", WHITE_MAC);
		Lamp beta = new Lamp(3, "Beta", "C0:00:00:00:00:05");
		Phone.setUp(alpha);
		store(alpha, beta);
		MainActivity main = start();
		until("Alpha online", 6000, () -> online(WHITE_MAC));
		main.btn_setting.performClick();
		main.rl_scene.performClick();
		SceneActivity scenes = next(main);
		scenes.btn_add.performClick();
		ModifyScene edit = next(scenes);
		ListAdapter lamps = edit.lv_lamps.getAdapter();
		// the list hands Alpha's row on to Beta, as it does when it scrolls
		View betaRow = lamps.getView(1, lamps.getView(0, null, edit.lv_lamps), edit.lv_lamps);
		betaRow.findViewById(R.id.btn_status).performClick();
		assertEquals(new ArrayList<Integer>(), edit.light_ids);
	}

	@Test
	public void aSceneRunsFromTheOperationPage() {
		Lamp white = new Lamp(3, "Beta", WHITE_MAC);
		SelfDb db = new SelfDb(gldt);
		db.addScene("Eve");
		db.addScene("Night");
		// Night, scene 1, holds lamp 0, the white lamp that startWith stores.
		db.updateSceneLight(1, "0,");
		MainActivity main = startWith(white);
		white.level = 80;
		// The raw frame saves scene 1 into the lamp directly, with 0x11 at byte 1 and the scene at
		// byte 5. It ends with the four bytes the binding address holds after Phone.setUp.
		gldt.getLightCons().get(WHITE_MAC).writeToEE03(new byte[] { 3, 0x11, 0, 0, 0, 1, 0, 0, 0x11, 0x22, 0x33, 0x44 });
		until("the lamp keeps scene 1", 1000, () -> savedScenes(white, 0x11, 1) == 1);
		white.level = 10;

		main.btn_oper.performClick();
		main.op_rl_scene.performClick();
		View night = main.op_ll_scene.getChildAt(1);
		night.performClick();
		// The tapped scene's row is marked at once, before the lamp answers, while the other row
		// keeps its image.
		assertEquals(R.drawable.a017, shadowOf(main.holder_scene[1].img.getDrawable()).getCreatedFromResId());
		assertEquals(0xff000000, main.holder_scene[1].tv_name.getCurrentTextColor());
		assertEquals(R.drawable.a010, shadowOf(main.holder_scene[0].img.getDrawable()).getCreatedFromResId());
		until("the lamp back at scene 1", 2000, () -> white.level == 80);
		until("and reporting it", 2000, () -> Integer.valueOf(80).equals(gldt.getLightByMac(WHITE_MAC).get("light_brightness")));
	}
}
