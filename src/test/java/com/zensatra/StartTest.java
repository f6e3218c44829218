/*
 * Checks the start-up: MainActivity opens on the operation page, connects the stored lamps and
 * turns their rows from the offline icon to the online icon of each lamp type. It also checks that
 * the operation and settings pages switch and that each section opens and closes with its arrow.
 */
package com.zensatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatra.stubs.Lamp;
import com.zensatra.stubs.Phone;

import org.junit.Test;

/** The start, the stored lamps connected at start, the pages and their sections. */
public class StartTest extends AppTest {

	/**
	 * Returns the resource id the view's drawable was created from, so icons can be compared with
	 * R.drawable values.
	 */
	static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theStartConnectsTheStoredLampsOneByOne() {
		Lamp rgb = new Lamp(1, "Alpha", RGB_MAC);
		Lamp white = new Lamp(3, "Beta", WHITE_MAC);
		Phone.setUp(rgb, white);
		store(rgb, white);
		MainActivity main = start();
		assertEquals(View.VISIBLE, main.ll_oper_sv.getVisibility());
		// Right after start the first row still shows the offline icon, so the test sees the
		// change to online happen.
		assertEquals(R.drawable.a031, icon(main.holder_op_lamps[0].img));
		until("both rows online", 6000, () -> icon(main.holder_op_lamps[0].img) == R.drawable.a021
				&& icon(main.holder_op_lamps[1].img) == R.drawable.a014);
		assertEquals(0xff000000, main.holder_op_lamps[1].tv_name.getCurrentTextColor());
		assertEquals("Beta", main.holder_op_lamps[1].tv_name.getText().toString());
		assertEquals(1, gldt.getLightByMac(WHITE_MAC).get("light_state"));
	}

	@Test
	public void pagesSwitchAndSectionsOpenAndClose() {
		Lamp white = new Lamp(3, "Beta", WHITE_MAC);
		Phone.setUp(white);
		store(white);
		MainActivity main = start();
		// Lets a second run so the start-up connection work finishes before the pages are
		// switched.
		run(1000);
		main.btn_setting.performClick();
		assertEquals(View.GONE, main.ll_oper_sv.getVisibility());
		assertEquals(View.VISIBLE, main.ll_setting_sv.getVisibility());
		assertEquals(R.drawable.a002, shadowOf(main.ll_opersetting.getBackground()).getCreatedFromResId());
		main.rl_lamp.performClick();
		assertEquals(View.VISIBLE, main.ll_lamps.getVisibility());
		assertEquals(R.drawable.a028, icon(main.img_lamp_arrow));
		assertEquals("Beta", ((TextView) main.ll_lamps.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		main.rl_lamp.performClick();
		assertEquals(View.GONE, main.ll_lamps.getVisibility());

		main.btn_oper.performClick();
		assertEquals(View.VISIBLE, main.ll_oper_sv.getVisibility());
		assertEquals(R.drawable.a009, shadowOf(main.ll_opersetting.getBackground()).getCreatedFromResId());
		// The three arrays line up by index, so each header is checked against its own body and
		// arrow.
		View[] headers = { main.op_rl_lamp, main.op_rl_lamp_group, main.op_rl_scene, main.op_rl_music };
		View[] bodies = { main.op_ll_lamp, main.op_ll_lamp_group, main.op_ll_scene, main.op_ll_music };
		ImageView[] arrows = { main.op_img_lamp_arrow, main.img_op_lamp_group_arrow, main.img_op_scene_arrow,
				main.op_img_music_arrow };
		for (int i = 0; i < 4; i++) {
			headers[i].performClick();
			assertEquals(View.VISIBLE, bodies[i].getVisibility());
			assertEquals(R.drawable.a028, icon(arrows[i]));
			headers[i].performClick();
			assertEquals(View.GONE, bodies[i].getVisibility());
			assertEquals(R.drawable.a008, icon(arrows[i]));
		}
	}
}
