/*
 * Screen for choosing which lamps belong to a group. The intent's group id selects an existing
 * group, whose stored id list seeds light_ids, or is -1 for a new one. Each known lamp is listed
 * with an add/added button that edits light_ids. Save writes that list back: a new group is first
 * named in a dialog and created, then both paths go through updateLightGroup, which flags the
 * group list for refresh and closes the screen.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreno.BleString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyLampGroup extends Activity {
	Map<String, Object> group_data=new HashMap<String,Object>();
	/**
	 * The membership being edited. It stays empty for a new group, and both the rows and the
	 * toggle listener read and change it.
	 */
	List<Integer> light_ids=new ArrayList<Integer>();
	ListView lv_lamps;
	Button btn_back;
	Button btn_save;
	Context mContext;
	int group_id;
	GlobalData gldt;
	List<Map<String,Object>> curLightState;
	LayoutInflater inflater;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_modif_lamp_group);
		mContext = this;
		inflater=LayoutInflater.from(mContext);
		Intent mIntent=getIntent();
		group_id=mIntent.getIntExtra("group_id",-1);
		gldt=(GlobalData) this.getApplication();
		curLightState=gldt.getCurLightState();
		if(group_id!=-1){
			group_data=gldt.getGroupById(group_id);
			light_ids=Group.getLightIds((String)group_data.get("group_lights"));
		}
		findViewIds();
		addListeners();
	}
	private void addListeners() {
		LampsAdapter adapter = new LampsAdapter();
		lv_lamps.setAdapter(adapter);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)mContext).finish();
			}
		});
		btn_save.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An empty selection is refused before any naming or storage happens.
				if(light_ids.size()==0){
					Toast.makeText(mContext, BleString.no_light,Toast.LENGTH_SHORT).show();
				}else{
					if(group_id==-1){
						showInputNameDialog();
					}else{
						updateLightGroup();
					}
				}
			}
		});
	}
	
	void updateLightGroup(){
		String str_light_ids="";
		// Each kept id is followed by a comma, so ids 3 and 7 become "3,7,". Negative ids are
		// dropped.
		for(int ii:light_ids){
			if(ii>=0)str_light_ids+=ii+",";
		}
		if(gldt.updateGroupLight(mContext,group_id,str_light_ids)){
			Toast.makeText(mContext, BleString.save_success,Toast.LENGTH_SHORT).show();	
		}
		// The refresh flag is set and the screen closes whether or not the update succeeded. Only
		// the toast depends on the result.
		GlobalData.isLampGroupsfreshflag=true;
		((Activity)mContext).finish();
	}
	void showInputNameDialog(){
		LocalInputNameDialog groupNDialog = new LocalInputNameDialog(mContext, R.style.dialog1);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = (gldt.screenWidthDip -50)* gldt.densityDPI/160;
        groupNDialog.getWindow().setAttributes(lp);
        groupNDialog.show();
	}
	private void findViewIds() {
		lv_lamps=(ListView) findViewById(R.id.lv_lamps);
		btn_back=(Button) this.findViewById(R.id.btn_back);
		btn_save=(Button) this.findViewById(R.id.btn_save);
	}
	class AddOnClickListener implements View.OnClickListener {
		int id;
		AddOnClickListener(int light_id) {
			id = light_id;
		}
		@Override
		public void onClick(View v) {
			// The button text serves as the toggle state: "added" means the lamp is in the list.
			if (((Button) v).getText().equals(BleString.added)){
				((Button) v).setText(BleString.add);
				// Boxing the id makes this remove the value rather than the element at that index.
				light_ids.remove(Integer.valueOf(id));
			}else{
				((Button) v).setText(BleString.added);
				// The contains check keeps an id from being added twice.
				if(!light_ids.contains(id))light_ids.add(id);
			}
		}
	}
	class LocalInputNameDialog extends InputNameDialog{
		public LocalInputNameDialog(Context context, int theme) {
			super(context, theme);
		}
		@Override
		public void setTitle(TextView tv_title) {
			tv_title.setText(BleString.input_light_group_name);
		}
		@Override
		public void dealOk(String group_name) {
			// Rejects empty input. The caller has already trimmed the text, so blank input arrives
			// as an empty string.
			if(group_name == null || "".equals(group_name.trim())){
				Toast.makeText(mContext, BleString.invalid_light_group_name, Toast.LENGTH_SHORT).show();
			} else{
				boolean isName=false;
				List<Map<String, Object>> curGroupInfo = gldt.getGroups();
				for (Map<String, Object> groupinfo : curGroupInfo) {
					// Names match only when equal after trimming, and case counts, so "Hall" and
					// "hall" are different names.
					if (group_name.trim().equals(groupinfo.get("group_name").toString().trim())) {
						Toast.makeText(mContext, BleString.light_group_name_existed,Toast.LENGTH_SHORT).show();
						isName=true;
						break;
					} else {
						isName=false;
						continue;
					}
				}
				if(!isName){
					// group_id takes the new id here, so the following update targets the created
					// group. A result of -1 skips the update and leaves the screen open.
					group_id=gldt.addGroup(mContext,group_name);
					if(group_id!=-1)updateLightGroup();
				}
			}
		}
		
	}
	class LampsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return curLightState.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_modify_lamp_group, null);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.btn_status = (Button) convertView.findViewById(R.id.btn_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String,Object> map = curLightState.get(position);
			holder.tv_name.setText((String)map.get(Light.LIGHT_NAME));
			int state=Light.LIGHT_STATE_OFF_LINE;
			try{
				// A missing or non-Integer state makes the unboxing or cast throw. The catch
				// leaves the lamp treated as offline.
				state=(Integer)map.get(Light.LIGHT_STATE);
			}catch(Exception ex){
				
			}
			if(light_ids.contains((Integer)map.get(Light.LIGHT_ID))){
				holder.btn_status.setText(BleString.added);
			}else{
				holder.btn_status.setText(BleString.add);
			}
			// Only online lamps get a toggle listener. Offline rows show a generic icon and their
			// button does nothing, though its label still reflects membership.
			if(state==Light.LIGHT_STATE_ON_LINE){
				Light.setImg(holder.img, (String) map.get(Light.LIGHT_TYPE));
				holder.btn_status.setOnClickListener(new AddOnClickListener((Integer) map.get(Light.LIGHT_ID)));
			}else{
				holder.img.setImageResource(R.drawable.a031);
				// a recycled row may still carry the listener of another lamp
				holder.btn_status.setOnClickListener(null);
			}
			return convertView;
		}
		class ViewHolder {
			ImageView img;
			TextView tv_name;
			Button btn_status;
		}
	}
}
