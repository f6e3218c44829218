/*
 * Lets the user tick songs from the device's MediaStore audio and returns them as a
 * comma-separated id string. One Cursor, kept open for the activity's life, supplies the rows.
 * checked_data maps cursor positions to tick state and is pre-filled from the paths of the group
 * given by music_group_id. On done, each ticked path is matched to a known music or added through
 * gldt.addMusic, and the ids go back in the result Intent under "music_ids". The order in onCreate
 * matters: group paths must be loaded before getSDMusics compares against them.
 */
package com.zensatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreno.BleUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectMusicsActivity extends Activity {
	ImageButton btn_back;
	Cursor cursor;
	List<Integer> music_ids;
	List<Map<String,Object>>curMusicinfo;
	Button btn_done;
	Context mContext;
	ListView lv_musics;
	GlobalData gldt;
	LayoutInflater inflater;
	int music_group_id;
	/**
	 * Ids of songs already in the group, mapped to their stored file paths; it stays empty when no
	 * group id was passed.
	 */
	Map<Integer, String> music_data = new HashMap<Integer, String>();
	/**
	 * Cursor position to ticked state, holding one entry per cursor row.
	 */
	Map<Integer, Boolean> checked_data = new HashMap<Integer, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_musics);
		gldt=(GlobalData) getApplication();
		mContext = this;
		inflater = LayoutInflater.from(mContext);
		music_group_id = getIntent().getIntExtra("music_group_id", -1);
		curMusicinfo=gldt.getMusics();
		getSelectedMusicData();
		getSDMusics();
		findViewIds();
		addListeners();
	}
	@Override
	protected void onDestroy() {
		cursor.close();
		super.onDestroy();
	}
	void getSelectedMusicData() {
		// -1 is the default when the Intent carries no "music_group_id"; in that case nothing is
		// pre-ticked.
		if (music_group_id != -1) {
			music_ids = BleUtils.getIdsfromString((String) (gldt.getMusicGroupById(music_group_id).get("music_group_musics")));
			for (int id:music_ids) {
				String path = (String) (gldt.getMusicById(id).get("music_path"));
				music_data.put(id, path);
			}
		}
	}

	private void addListeners() {
		MusicListAdapter adapter = new MusicListAdapter();
		lv_musics.setAdapter(adapter);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) mContext).finish();
			}
		});
		btn_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String music_ids="";
				for(int i=0;i<checked_data.size();i++){
					// Key i is a cursor position, so the cursor is moved there to read that song's
					// columns.
					if(checked_data.get(i)){
						cursor.moveToPosition(i);
						String music_path=cursor.getString(cursor.getColumnIndex(Audio.Media.DATA));
						String title=cursor.getString(cursor.getColumnIndex(Audio.Media.TITLE));
						boolean isExist=false;
						for(Map<String,Object> m:curMusicinfo){
							// The stored path is compared with the trimmed cursor path, and the
							// first match reuses its id.
							if(m.get("music_path").equals(music_path.trim())){
								music_ids+=m.get("music_id")+",";
								isExist=true;
								break;
							}
						}
						if(!isExist){
							// A song not yet known is added; when the add returns -1, the song is
							// left out of the string.
							int music_id=gldt.addMusic(mContext, title, music_path);
							if(music_id!=-1){
								music_ids+=music_id+",";
							}
						}
					}
				}
				Intent intent=new Intent(mContext, ModifyMusicGroup.class);
				// Ticked songs with ids 3 and 7 give "3,7," with a trailing comma; with nothing
				// ticked, the string is empty.
				intent.putExtra("music_ids", music_ids);
				((Activity) mContext).setResult(Activity.RESULT_OK, intent);
				((Activity) mContext).finish();
			}			
		});
	}
	void getSDMusics() {
		cursor = this.getContentResolver().query(
				Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { Audio.Media.TITLE, Audio.Media.DURATION,
						Audio.Media.ARTIST, Audio.Media._ID,
						Audio.Media.DISPLAY_NAME, Audio.Media.DATA }, null,
				null, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			String data = cursor
					.getString(cursor.getColumnIndex(Audio.Media.DATA));
			// containsValue scans every stored group path for each cursor row.
			if (music_data != null && music_data.containsValue(data)) {
				checked_data.put(i, true);
			} else {
				checked_data.put(i, false);
			}
			cursor.moveToNext();
		}
		// Rewinds the cursor after the scan; getView still positions it for each row itself.
		cursor.moveToFirst();
	}

	private void findViewIds() {
		lv_musics = (ListView) findViewById(R.id.lv_musics);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_done=(Button) findViewById(R.id.btn_done);
	}

	class MusicListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			// The cursor is shared, so it is moved to this row before any column is read.
			cursor.moveToPosition(pos);
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.ll_select_music, null);
				holder = new ViewHolder();
				holder.ck = (CheckBox) view.findViewById(R.id.ck);
				holder.tv_artist = (TextView) view.findViewById(R.id.tv_artist);
				holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.ck.setChecked(checked_data.get(pos));
			// A new listener is attached on every bind, so a recycled checkbox writes to the row
			// it now shows.
			holder.ck.setOnClickListener(new LocalOnClickListener(pos));
			holder.tv_artist.setText(cursor.getString(cursor
					.getColumnIndex(Audio.Media.ARTIST)));
			holder.tv_title.setText(cursor.getString(cursor
					.getColumnIndex(Audio.Media.TITLE)));

			return view;
		}
	}

	class ViewHolder {
		CheckBox ck;
		TextView tv_title, tv_artist;
	}

	class LocalOnClickListener implements View.OnClickListener {
		int pos;

		LocalOnClickListener(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			// Only records the tick; the done button reads the map later.
			checked_data.put(pos, ((CheckBox) v).isChecked());
		}
	}
}
