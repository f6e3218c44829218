/*
 * Lists the music groups held in GlobalData. Tapping a row opens ModifyMusicGroup with that
 * group's id, and the add button opens it with -1. A long press opens a dialog whose delete
 * removes the group and reloads the list. onResume reloads the list only when the static
 * GlobalData.isMusicGroupsfreshflag has been set elsewhere.
 */
package com.zensatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreno.BleString;

import java.util.List;
import java.util.Map;

public class MusicGroupActivity extends Activity {
	ListView lv_music;
	Button btn_back, btn_add;
	Context mContext;
	GlobalData gldt;
	/**
	 * The adapter reads this field on every call, so replacing it and then notifying the adapter
	 * is enough to show new data.
	 */
	List<Map<String, Object>> curMusicGroupInfo;
	MusicsAdapter adapter;
	
	LayoutInflater inflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);
		
		mContext = this;
		
		inflater = LayoutInflater.from(mContext);
		
		gldt = (GlobalData)getApplication();
		curMusicGroupInfo = gldt.getMusicGroups();
		
		findViewIds();
		addListeners();
	}
	
	@Override
	protected void onResume() {
		// The flag is cleared before reloading, so a later resume with no changes does not reload
		// again.
		if(GlobalData.isMusicGroupsfreshflag) {
			GlobalData.isMusicGroupsfreshflag = false;
			refreshMusic();
		}
		super.onResume();
	}
	
	void refreshMusic() {
		// A fresh list is fetched rather than refreshing the old one; adapter is null only before
		// addListeners has run.
		curMusicGroupInfo = gldt.getMusicGroups();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void addListeners() {
		adapter = new MusicsAdapter();
		lv_music.setAdapter(adapter);
		
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				((Activity)mContext).finish();
			}
		});
		
		lv_music.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent i = new Intent(mContext, ModifyMusicGroup.class);
				// position indexes the same list the adapter shows, so the chosen row's group id
				// is passed on.
				i.putExtra("music_group_id", (Integer)curMusicGroupInfo.get(position).get(MusicGroup.MUSIC_GROUP_ID) );
				mContext.startActivity(i);
				
			}
		});
		lv_music.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				LocalRecordsLCDialog dlcDlg = new LocalRecordsLCDialog(mContext, R.style.dialog1, position );
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.gravity = Gravity.CENTER;
				// Dialog width is the screen width minus 50 dp, in pixels; e.g. 360 dp at 320 dpi
				// gives 310 * 320 / 160 = 620 px.
				lp.width = (gldt.screenWidthDip - 50) * gldt.densityDPI / 160;
				dlcDlg.getWindow().setAttributes(lp);
				dlcDlg.show();
				// Returning true consumes the long press, so the item click does not also open the
				// editor.
				return true;
			}});
		
		btn_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(mContext, ModifyMusicGroup.class);
				// Passes -1 instead of a stored group id.
				i.putExtra("music_group_id", -1 );
				mContext.startActivity(i);
			}
		});
	}
	
	class MusicsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return curMusicGroupInfo.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;
			if(view == null) {
				view = inflater.inflate(R.layout.listitem_musics, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			Map<String, Object> map = curMusicGroupInfo.get(position);
			// Each row shows only the group's name.
			holder.tv_name.setText( (String) map.get( MusicGroup.MUSIC_GROUP_NAME ));
			return view;
		}
		
		
		class ViewHolder {
			TextView tv_name;
		}
		
	}
	
	
	private void findViewIds() {
		lv_music = (ListView) findViewById(R.id.lv_music);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_add = (Button) findViewById(R.id.btn_add);
	}
	
	class LocalRecordsLCDialog extends RecordsLCDialog {
		int pos;
		String title;
		
		public LocalRecordsLCDialog(Context context, int theme, int pos) {
			super(context, theme);
			this.pos = pos;
			// The title is read once here from the row that was long-pressed.
			title = (String) curMusicGroupInfo.get(pos).get(MusicGroup.MUSIC_GROUP_NAME);
		}

		@Override
		public void setTitle(TextView tv) {
			tv.setText(title);
		}
		
		@Override
		public void setModifyName(Button btn) {
			btn.setText(BleString.str_modify);
		}
		
		@Override
		public void setDeleteName(Button btn) {
			btn.setText(BleString.str_delete);
		}

		@Override
		public void dealModify() {}

		@Override
		public void dealDel() {
			// Deletes the group at the long-pressed position, and the list is reloaded only when
			// GlobalData reports that the delete succeeded.
			if( gldt.deleteMusicGroup(mContext, (Integer) curMusicGroupInfo.get(pos).get(MusicGroup.MUSIC_GROUP_ID)) ) {
				refreshMusic();
			}
		}
		
	}
	
}
