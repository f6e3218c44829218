/*
 * Lists the scenes held by the application-wide GlobalData and opens ModifyScene for a tapped
 * scene or for a new one. A long press opens a dialog that can delete that scene. The list reads
 * curSceneInfo, which is fetched again on every resume and after a successful delete before the
 * adapter is told to redraw, so changes made elsewhere show up. findViewIds must run before
 * addListeners, because the listeners and adapter are attached to the views it finds.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreno.BleString;

import java.util.List;
import java.util.Map;

public class SceneActivity extends Activity {
	Button btn_back,btn_add,btn_add_bottom;
	Context mContext;
	LayoutInflater inflater;
	ListView lv_scene;
	EditText et_add;
	LinearLayout ll_add;
	ScenesAdapter adapter;
	GlobalData gldt;
	/**
	 * Rows drawn by the adapter, each a map holding "scene_id" as an Integer and "scene_name" as a
	 * String; the field is replaced rather than edited, so the adapter always reads the latest
	 * fetch.
	 */
	List<Map<String,Object>>curSceneInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene);
		mContext=this;
		inflater=LayoutInflater.from(mContext);
		gldt=(GlobalData) getApplication();
		curSceneInfo=gldt.getScenes();
		findViewIds();
		addListeners();
	}
	/**
	 * Called after a delete: it fetches the list again, redraws it and raises the static
	 * GlobalData.isScenesfreshflag so other readers of that flag can tell the scenes changed.
	 */
	void refreshScene(){
		curSceneInfo=gldt.getScenes();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		GlobalData.isScenesfreshflag=true;
	}
	private void addListeners() {
		adapter = new ScenesAdapter();
		lv_scene.setAdapter(adapter);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) mContext).finish();
			}
		});
		lv_scene.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long position) {
				Intent intent=new Intent(mContext, ModifyScene.class);
				// The row position indexes curSceneInfo directly, since the adapter draws its rows
				// in that same order.
				intent.putExtra("scene_id", (Integer)curSceneInfo.get(pos).get("scene_id"));
				mContext.startActivity(intent);			
			}			
		});
		
		lv_scene.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				LocalRecordsLCDialog dlg = new LocalRecordsLCDialog(mContext,
						R.style.dialog1, pos);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(); 
				lp.gravity = Gravity.CENTER; 
			// Converts dip to pixels, using the screen width minus a 50 dip margin; for example,
			// 360 dip at 480 dpi gives (360-50)*480/160 = 930 px.
			lp.width=(gldt.screenWidthDip-50)*gldt.densityDPI/160;
				dlg.getWindow().setAttributes(lp); 
				dlg.show();
				// Returning true consumes the long press, so the plain item click does not also
				// fire.
				return true;
			}

		});
		btn_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ModifyScene.class);
				// -1 takes the place of a real scene id, which the row tap passes instead, so the
				// editor opens with no existing scene.
				intent.putExtra("scene_id",-1);
				mContext.startActivity(intent);
			}			
		});
		btn_add_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	private void findViewIds() {
		lv_scene = (ListView) findViewById(R.id.lv_scene);
	    btn_back = (Button) findViewById(R.id.btn_back);
	    ll_add=(LinearLayout) findViewById(R.id.ll_add);
	    et_add=(EditText) findViewById(R.id.et_add);
	    btn_add_bottom=(Button) findViewById(R.id.btn_add_bottom);
	    btn_add=(Button) findViewById(R.id.btn_add);
	}
	@Override
	public void onBackPressed() {
		// Back first hides the add panel when it is showing; only a press with the panel hidden
		// leaves the screen.
		if(ll_add.getVisibility()==View.VISIBLE){
			ll_add.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading here makes edits saved in ModifyScene appear when this screen returns.
		curSceneInfo=gldt.getScenes();
		if(adapter!=null){
			    adapter.notifyDataSetChanged();			
		}
	}
	/**
	 * 长按本地列表出现dialog的类
	 */
	class LocalRecordsLCDialog extends RecordsLCDialog {
		int pos;
		String title;

		public LocalRecordsLCDialog(Context context, int theme, int pos) {
			super(context, theme);
			this.pos = pos;
			// The title is taken from the row once, when the dialog is built.
			title=(String) curSceneInfo.get(pos).get("scene_name");
		}

		@Override
		public void dealDel() {
			// The row is looked up again when delete is pressed, and the list is refreshed only if
			// the delete reports success.
			if (gldt.deleteScene(mContext, (Integer)curSceneInfo.get(pos).get("scene_id"))){
				refreshScene();
			}
			}

		@Override
		public void dealModify() {
			
		}

		@Override
		public void setTitle(TextView tv_title) {
			tv_title.setText(title);
		}
		
		@Override
		public void setModifyName(Button btn_modify){
			btn_modify.setText(BleString.str_modify);
		}
		
		@Override
		public void setDeleteName(Button btn_del){
			btn_del.setText(BleString.str_delete);
		}
	}
	class ScenesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return curSceneInfo.size();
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
			ViewHolder holder;
			// Recycled row views keep their ViewHolder in the tag, so findViewById runs only for
			// newly inflated rows.
			if (view == null) {
				view = inflater.inflate(R.layout.listitem_scenes, null);
				holder = new ViewHolder();
				holder.tv_name=(TextView) view.findViewById(R.id.tv_name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tv_name.setText((String) curSceneInfo.get(pos).get("scene_name"));
			return view;
		}

		class ViewHolder {
			TextView tv_name;
		}
	}
}
