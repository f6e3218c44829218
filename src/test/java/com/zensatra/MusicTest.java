/*
 * Tests the music features: music groups created, edited and deleted through their screens;
 * playback that sends frames to the lamps of the playing group; pausing on a ringing call;
 * choosing the lamps of a single track; and the colour cycle and level handling of MainActivity.
 * Tracks are wav files under stubs/tracks. storeMusicGroups writes three tracks and two groups
 * straight into SelfDb before the app starts, so the groups appear without going through the
 * screens.
 */
package com.zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.db.SelfDb;
import com.zensatra.stubs.Lamp;
import com.zensatra.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Music groups, playback that drives the lamps, calls, lamps of a track. */
public class MusicTest extends AppTest {

	/**
	 * The path is made absolute from the working directory, so it can be compared with the paths
	 * the app stores.
	 */
	static String track(String name) {
		return new File("stubs/tracks/" + name + ".wav").getAbsolutePath();
	}

	/** Two music groups, of the tracks Evening and Morning and of Night, for the lamps 0 and 1. */
	static void storeMusicGroups() {
		SelfDb db = new SelfDb(RuntimeEnvironment.getApplication());
		db.addMusic("Evening", track("Evening"));
		db.addMusic("Morning", track("Morning"));
		db.addMusic("Night", track("Night"));
		// The second argument is the comma-terminated list of track ids and the third the list of
		// lamp indices.
		db.addMusicGroup("Dance", "0,1,", "0,1,");
		db.addMusicGroup("Sleep", "2,", "0,");
	}

	@Test
	public void musicGroupsAreCreatedEditedAndDeleted() {
		Lamp white = lamp(3, WHITE_MAC);
		// A group named Party already exists so that the duplicate-name check has something to
		// clash with.
		new SelfDb(gldt).addMusicGroup("Party", "", "");
		MainActivity main = startWith(white);
		main.btn_setting.performClick();
		main.rl_music.performClick();
		MusicGroupActivity groups = next(main);
		groups.btn_add.performClick();
		ModifyMusicGroup edit = next(groups);
		edit.btn_save.performClick();
		assertEquals("Choose some music first", toast());

		edit.btn_add_music.performClick();
		SelectMusicsActivity select = next(edit);
		assertEquals(3, select.lv_musics.getCount());
		assertEquals("Evening", ((TextView) row(select.lv_musics, 0).findViewById(R.id.tv_title)).getText().toString());
		((CheckBox) row(select.lv_musics, 0).findViewById(R.id.ck)).performClick();
		((CheckBox) row(select.lv_musics, 2).findViewById(R.id.ck)).performClick();
		select.btn_done.performClick();
		back(select);
		assertEquals("0,1,", edit.music_ids);
		assertEquals(track("Night"), gldt.getMusicById(1).get("music_path"));

		edit.btn_save.performClick();
		assertEquals("Choose some lamps first", toast());
		// The status button of the first lamp row picks that lamp for the group.
		row(edit.lv_lamps, 0).findViewById(R.id.btn_status).performClick();
		nameWith(edit.btn_save, "", "The name is empty");
		nameWith(edit.btn_save, "Party", "The name is already used");
		nameWith(edit.btn_save, "Dance", "Saved");
		edit.btn_back.performClick();
		back(edit);
		assertEquals(2, groups.lv_music.getCount());

		// Row 0 of the list turns out to be the group stored second, as the check after this edit
		// shows with get(1).
		groups.lv_music.performItemClick(row(groups.lv_music, 0), 0, 0);
		edit = next(groups);
		edit.btn_add_music.performClick();
		select = next(edit);
		// On reopening, the picker shows Night, picked earlier, as checked.
		assertTrue(((CheckBox) row(select.lv_musics, 2).findViewById(R.id.ck)).isChecked());
		((CheckBox) row(select.lv_musics, 1).findViewById(R.id.ck)).performClick();
		select.btn_done.performClick();
		back(select);
		edit.btn_save.performClick();
		assertEquals("Saved", toast());
		assertEquals("0,2,1,", new SelfDb(gldt).getMusicGroups().get(1).get("music_group_musics"));
		edit.btn_back.performClick();
		back(edit);

		groups.btn_back.performClick();
		back(groups);
		main.btn_oper.performClick();
		main.op_rl_music.performClick();
		assertEquals("Dance", main.holder_music[0].tv_name.getText().toString());

		main.rl_music.performClick();
		groups = next(main);
		// After Dance is deleted, only Party remains as the first stored group.
		longClickItem(groups.lv_music, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_del).performClick();
		assertEquals(1, groups.lv_music.getCount());
		assertEquals("Party", new SelfDb(gldt).getMusicGroups().get(0).get("music_group_name"));
	}

	@Test
	public void playbackDrivesTheLampsOfItsGroup() {
		Lamp white = new Lamp(3, "Alpha", WHITE_MAC);
		Lamp rgb = new Lamp(1, "Beta", RGB_MAC);
		storeMusicGroups();
		MainActivity main = startWith(white, rgb);
		main.op_rl_music.performClick();
		// Group 0 is Dance, which plays Evening then Morning on lamps 0 and 1, here the white and
		// the RGB lamp.
		main.holder_music[0].btn_start_stop.performClick();
		until("the first track plays", 3000, () -> "Evening.wav".equals(Phone.playing()));
		assertEquals(R.drawable.a026, shadowOf(main.holder_music[0].img.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.m_middle2, shadowOf(main.holder_music[0].btn_start_stop.getDrawable()).getCreatedFromResId());
		// Each lamp type gets its own command byte at index 1: 0x01 for the white lamp and 0x03
		// for the RGB lamp.
		until("captures drive both lamps", 3000, () -> frames(white, 0x01) > 3 && frames(rgb, 0x03) > 3);
		Set<String> colours = new HashSet<String>();
		// Each colour frame's bytes 2 to 4 are scaled back by 254 over byte 6, then bucketed by 20
		// so that small jitter does not count as a new colour. For example, byte 2 of 100 with
		// byte 6 of 200 gives 100*254/200 = 127, which falls in bucket 6.
		for (byte[] f : rgb.received) {
			if (f[1] == 0x03 && f[6] != 0) {
				colours.add((f[2] & 0xff) * 254 / (f[6] & 0xff) / 20 + "," + (f[3] & 0xff) * 254 / (f[6] & 0xff) / 20
						+ "," + (f[4] & 0xff) * 254 / (f[6] & 0xff) / 20);
			}
		}
		assertTrue("the colour moves: " + colours, colours.size() > 1);

		main.holder_music[0].btn_start_stop.performClick();
		assertEquals(R.drawable.m_middle3, shadowOf(main.holder_music[0].btn_start_stop.getDrawable()).getCreatedFromResId());
		// The 300 ms wait lets frames already sent arrive before the count is taken. The next 600
		// ms must then add none.
		run(300);
		int sent = white.received.size();
		run(600);
		assertEquals("paused music drives nothing", sent, white.received.size());
		assertNull(Phone.playing());

		// Resumes playback before stepping, so next and prior change the playing track.
		main.holder_music[0].btn_start_stop.performClick();
		main.holder_music[0].btn_next.performClick();
		until("the next track", 3000, () -> "Morning.wav".equals(Phone.playing()));
		main.holder_music[0].btn_prior.performClick();
		until("the prior track", 3000, () -> "Evening.wav".equals(Phone.playing()));

		// Starting the other group stops the first, and the two groups' icons swap.
		main.holder_music[1].btn_start_stop.performClick();
		until("the other group's track", 3000, () -> "Night.wav".equals(Phone.playing()));
		assertEquals(R.drawable.a024, shadowOf(main.holder_music[0].img.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.a026, shadowOf(main.holder_music[1].img.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aRingingCallPausesTheMusicAndLightsTheLamps() {
		Lamp white = lamp(3, WHITE_MAC);
		storeMusicGroups();
		SelfDb db = new SelfDb(gldt);
		// addMusic returns the new id, which becomes the group's one-entry list. The file Gone
		// does not exist, so this group cannot play.
		db.addMusicGroup("Zed", db.addMusic("Gone", track("Gone")) + ",", "0,");
		MainActivity main = startWith(white);
		main.op_rl_music.performClick();
		main.holder_music[2].btn_start_stop.performClick();
		run(300);
		assertNull("a track that cannot be opened", Phone.playing());
		main.holder_music[1].btn_start_stop.performClick();
		until("music plays", 3000, () -> "Night.wav".equals(Phone.playing()) && frames(white, 0x01) > 0);

		// While the phone rings the music pauses, and the lamp is set to level 250. When the call
		// goes idle the music resumes.
		Phone.call(TelephonyManager.EXTRA_STATE_RINGING);
		until("the music pauses", 2000, () -> Phone.playing() == null);
		run(300);
		assertEquals(250, white.level);

		Phone.call(TelephonyManager.EXTRA_STATE_IDLE);
		until("the music goes on", 2000, () -> "Night.wav".equals(Phone.playing()));
	}

	@Test
	public void theLampsOfATrackAreChosenAndSaved() {
		Lamp white = lamp(3, WHITE_MAC);
		Lamp rgb = lamp(1, RGB_MAC);
		startWith(white, rgb);
		// The track is added after start, and the screen opens straight on its id.
		int music = gldt.addMusic(gldt, "Evening", track("Evening"));
		ModifyMusic screen = open(ModifyMusic.class,
				new Intent(RuntimeEnvironment.getApplication(), ModifyMusic.class).putExtra("music_id", music));
		// Picking row 1 is stored as the lamp list "1,".
		row(screen.lv_lamps, 1).findViewById(R.id.btn_status).performClick();
		screen.btn_save.performClick();
		assertEquals("Saved", toast());
		assertEquals("1,", new SelfDb(gldt).getMusics().get(0).get("music_lights"));
	}

	@Test
	public void captureLevelsAndTheColourCycle() {
		Lamp rgb = lamp(1, RGB_MAC);
		storeMusicGroups();
		MainActivity main = startWith(rgb);
		int r = main.music_r, g = main.music_g, b = main.music_b;
		// 72 calls to changeMusicRGB make one full cycle, coming back to the start colour and
		// state 0. Every channel stays within 0 to 254, and after the twelfth call blue has
		// reached 252 in state 1.
		for (int i = 0; i < 72; i++) {
			main.changeMusicRGB();
			assertTrue(main.music_r <= 254 && main.music_g <= 254 && main.music_b <= 254);
			assertTrue(main.music_r >= 0 && main.music_g >= 0 && main.music_b >= 0);
			if (i == 11) {
				assertEquals(252, main.music_b);
				assertEquals(1, main.RGB_change_state);
			}
		}
		assertEquals(0, main.RGB_change_state);
		assertEquals(r, main.music_r);
		assertEquals(g, main.music_g);
		assertEquals(b, main.music_b);

		main.op_rl_music.performClick();
		main.holder_music[1].btn_start_stop.performClick();
		until("music plays", 3000, () -> "Night.wav".equals(Phone.playing()));
		// The capture listener is built directly and fed waveforms with no visualizer, so the test
		// controls the samples.
		MainActivity.DataCaptureListener listener = main.new DataCaptureListener();
		// Both waveforms must produce colour frames, each with its own level in byte 6: 250 for
		// the all-127 samples and 192 for the alternating ones.
		byte[] loud = new byte[128];
		java.util.Arrays.fill(loud, (byte) 127);
		listener.onWaveFormDataCapture(null, loud, 0);
		byte[] mean = new byte[128];
		for (int i = 0; i < mean.length; i++) {
			// The samples alternate between 72 and 56 (128 − 72).
			mean[i] = (byte) (i % 2 == 0 ? 72 : 128 - 72);
		}
		listener.onWaveFormDataCapture(null, mean, 0);
		until("both levels sent", 2000, () -> sent(rgb, 0x03, 6, 250) && sent(rgb, 0x03, 6, 192));

		main.holder_music[1].btn_start_stop.performClick();
		// Adding two paths gives the group three tracks alongside Night. Next from position 2
		// wraps to 0, and prior wraps from 0 back to 2.
		main.curMusicPaths.add(track("Morning"));
		main.curMusicPaths.add(track("Evening"));
		main.music_pos_in = 2;
		main.holder_music[1].btn_next.performClick();
		assertEquals(0, main.music_pos_in);
		main.holder_music[1].btn_prior.performClick();
		assertEquals(2, main.music_pos_in);
		// Group 0 is not the one playing, so its buttons leave the position as it was.
		main.holder_music[0].btn_next.performClick();
		assertEquals("only the playing group moves", 2, main.music_pos_in);
	}
}
