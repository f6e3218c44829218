/*
 * Creates or edits a music group, which pairs a string of selected music ids with a set of light
 * ids. A music_group_id of -1 means a new group; for any other id, onCreate preloads the group's
 * stored light ids and music ids from GlobalData. Music ids come back from SelectMusicsActivity
 * through onActivityResult. Light ids come from toggle buttons in the lamp list, where only online
 * lights respond. Save checks that both are non-empty, then either updates the existing group or
 * asks for a name and adds a new one.
 */
package com.zensatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreno.BleString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModifyMusicGroup extends Activity {
	Context mContext;
	
	LayoutInflater inflater;
	
	int music_group_id;
	
	/**
	 * Starts empty so a new group has a list for the row buttons to fill; for an existing group
	 * onCreate replaces it with the parsed stored ids.
	 */
	List<Integer> light_ids = new ArrayList<Integer>();
	
	
	GlobalData gldt;
	List<Map<String, Object>> curLightState;
	
	Map<String, Object> music_group_data;
	
	ListView lv_lamps;
	Button btn_back;
	Button btn_save;
	
	Button btn_add_music;
	
	/**
	 * Comma-separated music ids, empty until loaded from the group or returned by
	 * SelectMusicsActivity.
	 */
	String music_ids = "";
	/**
	 * Kept as a field because the name dialog's dealOk reads it after the Save click has returned.
	 */
	String str_light_ids = "";
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modif_musicgroup);
		
		mContext = this;
		inflater = LayoutInflater.from(mContext);
		music_group_id = this.getIntent().getIntExtra("music_group_id", -1);
		
		gldt = (GlobalData) getApplication();
		curLightState = gldt.getCurLightState();
		if(music_group_id != -1)
		{
			music_group_data = gldt.getMusicGroupById(music_group_id);
			light_ids = Music.getLightIds((String) music_group_data.get("music_group_lights"));
			music_ids = (String) music_group_data.get("music_group_musics");
		}
		
		
		findViewIds();
		addListeners();
	}
	
	private void addListeners(){
		LampsAdapter adp = new LampsAdapter();
		lv_lamps.setAdapter(adp);
		
		btn_back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				((Activity)mContext).finish();
			}
		});
		
		btn_save.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Rebuilt on each Save from the non-negative ids, each followed by a comma, so [2,
				// 7] gives "2,7,". Music is checked before lights, so when both are empty only the
				// no-music toast shows.
				str_light_ids = "";
				for (int ii : light_ids) {
					if(ii >= 0) {
						str_light_ids += ii + ",";
					}
				}
				if(music_ids.trim().equals("")) {
					Toast.makeText(mContext, BleString.no_music, Toast.LENGTH_SHORT).show();
				}else if(str_light_ids.trim().equals("")){
					Toast.makeText(mContext, BleString.no_light, Toast.LENGTH_SHORT).show();
				}else {
					if(music_group_id == -1)
					{
						showInputNameDialog();
					}else {
						if(gldt.updateMusicGroup(mContext,music_group_id, str_light_ids, music_ids)){
							Toast.makeText(mContext, BleString.save_success, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		btn_add_music.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SelectMusicsActivity.class);
				// Request code 17 must match the check in onActivityResult.
				intent.putExtra("music_group_id", music_group_id);
				((Activity)mContext).startActivityForResult(intent, 17);
				
			}
		});
		
	}
	class LocalInputNameDialog extends InputNameDialog{

		public LocalInputNameDialog(Context context, int theme) {
			super(context, theme);
		}


		public void setTitle(TextView t) {
			t.setText(BleString.input_music_name);
			
		}

		/**
		 * Blank names are rejected. Otherwise the trimmed name is compared with every existing
		 * group name, and the first match ends the call before anything is saved. addMusicGroup
		 * receives the name untrimmed.
		 */
		public void dealOk(String name) {
			if(name == null || "".equals(name.trim())) {
				Toast.makeText(mContext, BleString.str_name_null, Toast.LENGTH_SHORT).show();
			}else {
				for (Map<String, Object> m : gldt.getMusicGroups()) {
					if (m.get("music_group_name").toString().trim().equals(name.trim())){
						Toast.makeText(mContext, BleString.str_name_existed, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if(gldt.addMusicGroup(mContext, name, music_ids, str_light_ids)){
					Toast.makeText(mContext, BleString.save_success, Toast.LENGTH_SHORT).show();
				}
				
			}
			
			
		}
		
		
	}
	void showInputNameDialog(){
		LocalInputNameDialog d = new LocalInputNameDialog(mContext, R.style.dialog1);
		WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.gravity = Gravity.CENTER;
		// Width in pixels from the screen width in dip less a 50 dip margin; for example, 360 dip
		// at 320 dpi gives (360 - 50) * 320 / 160 = 620. The multiplication runs before the
		// integer division.
		wl.width = (gldt.screenWidthDip - 50) * gldt.densityDPI/160;
		d.getWindow().setAttributes(wl);
		d.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 17) {
			if (resultCode == Activity.RESULT_OK) {
				// Only a RESULT_OK reply replaces music_ids; any other result keeps the earlier
				// value.
				Bundle bd = data.getExtras();
				music_ids = bd.getString("music_ids");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



	private void findViewIds(){
		lv_lamps = (ListView)findViewById(R.id.lv_lamps);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_add_music = (Button) findViewById(R.id.btn_add_music);
	}
	
	
	class LampsAdapter extends BaseAdapter{

		public int getCount() {
			return curLightState.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		
		class ViewHolder{
			ImageView img;
			TextView tv_name;
			Button btn_status;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_modify_lamp_group, null);
				holder = new ViewHolder();
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.btn_status = (Button) convertView.findViewById(R.id.btn_status);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Map<String, Object> m = curLightState.get(position);
			holder.tv_name.setText((String)m.get("light_name"));
			
			
			if(light_ids != null && light_ids.contains((Integer)m.get("light_id"))){
				holder.btn_status.setText(BleString.added);
			}else {
				holder.btn_status.setText(BleString.add);
			}
			
			// A missing or non-Integer light_state is caught and leaves the light treated as
			// offline.
			int light_state = Light.LIGHT_STATE_OFF_LINE;
			try{
				light_state = (Integer) m.get("light_state");
			}catch (Exception e) {
			}
			// Offline lights get a fixed image and no click listener. Clearing the listener
			// matters because a recycled row may still hold one from an online light.
			if(light_state == Light.LIGHT_STATE_ON_LINE) {
				Light.setImg(holder.img, (String)m.get("light_type"));
				holder.btn_status.setOnClickListener(new AddOnClickListener((Integer)m.get("light_id")));
			}else {
				holder.img.setImageResource(R.drawable.a031);
				holder.btn_status.setOnClickListener(null);
			}
			
			return convertView;
		}
		
	}
	class AddOnClickListener implements OnClickListener{
		int id;
		AddOnClickListener(int id){
			this.id = id;
		}
		public void onClick(View v) {
			// Same toggle as the row label. The Integer cast selects remove(Object), and contains
			// skips an id that is already in the list.
			if(((Button)v).getText().equals(BleString.added)){
				((Button)v).setText(BleString.add);
				light_ids.remove((Integer)id);
			}else {
				((Button)v).setText(BleString.added);
				if(light_ids != null&& !light_ids.contains((Integer)id)){
					light_ids.add((Integer)id);
				}
				
			}
			
		}
		
	}
}
