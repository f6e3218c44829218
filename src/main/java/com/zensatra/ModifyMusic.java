/*
 * Lets the user choose which lights belong to one music entry. onCreate reads the music id from
 * the launching intent, then loads that entry and the current light list from the GlobalData
 * application object. It parses the entry's stored light ids into light_ids. Each list row shows
 * one light with a toggle button that adds or removes its id in light_ids, and Save joins that
 * list and passes it to GlobalData.
 */
package com.zensatra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreno.BleString;

import java.util.List;
import java.util.Map;

public class ModifyMusic extends Activity {
	
	Context mContext;
	
	LayoutInflater inflater;
	
	/**
	 * Taken from the "music_id" extra; it is -1 when the extra is absent.
	 */
	int music_id;
	
	Map<String, Object> music_data;
	/**
	 * Working selection that the row buttons edit and Save reads; it starts from the stored
	 * music_lights string.
	 */
	List<Integer> light_ids;
	GlobalData gldt;
	List<Map<String, Object>> curLightState;
	
	ListView lv_lamps;
	Button btn_back;
	Button btn_save;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modif_music);
		
		mContext = this;
		inflater = LayoutInflater.from(mContext);
		music_id = this.getIntent().getIntExtra("music_id", -1);
		
		gldt = (GlobalData) getApplication();
		curLightState = gldt.getCurLightState();
		music_data = gldt.getMusicById(music_id);
		light_ids = Music.getLightIds((String) music_data.get("music_lights"));
		
		// Views are looked up before addListeners, which uses them straight away.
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
				// Joins the non-negative ids, each followed by a comma, so [3, -1, 5] gives
				// "3,5,". The toast shows only when updateMusicLight returns true.
				String str_light_ids = "";
				for (int ii : light_ids) {
					if(ii >= 0) {
						str_light_ids += ii + ",";
					}
				}
				if(gldt.updateMusicLight(mContext, music_id, str_light_ids)){
					Toast.makeText(mContext, BleString.save_success, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
	}
	
	private void findViewIds(){
		lv_lamps = (ListView)findViewById(R.id.lv_lamps);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_save = (Button) findViewById(R.id.btn_save);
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
			Light.setImg(holder.img, (String)m.get("light_type"));
			
			// Rows are recycled, so the label and the listener are set again on every call from
			// the current light_ids and never kept from an earlier light.
			if(light_ids.contains((Integer)m.get("light_id"))){
				holder.btn_status.setText(BleString.added);
			}else {
				holder.btn_status.setText(BleString.add);
			}
			holder.btn_status.setOnClickListener(new AddOnClickListener((Integer)m.get("light_id")));
			
			return convertView;
		}
		
	}
	class AddOnClickListener implements OnClickListener{
		int id;
		AddOnClickListener(int id){
			this.id = id;
		}
		public void onClick(View v) {
			// The button's own label holds the selected state, and "added" means the id is in the
			// list. The Integer cast makes remove delete the value, not the element at that index.
			// The contains check keeps an id from being added twice.
			if(((Button)v).getText().equals(BleString.added)){
				((Button)v).setText(BleString.add);
				light_ids.remove((Integer)id);
			}else {
				((Button)v).setText(BleString.added);
				if(!light_ids.contains((Integer)id)){
					light_ids.add((Integer)id);
				}
				
			}
			
		}
		
	}
}
