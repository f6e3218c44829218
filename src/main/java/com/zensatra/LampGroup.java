/*
 * Lists the lamp groups held by the application object and lets the user open, create or delete
 * them. curGroupInfo holds the loaded groups and is shared by the adapter, the click listeners and
 * the long-press dialog, which all look entries up by list position. A tap opens the edit screen
 * with the group's id, and the add button opens it with -1. A long press shows a dialog whose
 * delete removes the group and reloads the list.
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

public class LampGroup extends Activity {
    ListView lv_lamp_group;
    Button btn_back,btn_add;
    Button btn_add_bottom;
    Context mContext;
    GlobalData gldt;
    LayoutInflater inflater;
    LampGroupsAdapter adapter;
    List<Map<String,Object>> curGroupInfo;
    LinearLayout ll_add;
    EditText et_add;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_lamp_group);
        mContext = this;
        gldt=(GlobalData) this.getApplication();
        curGroupInfo=gldt.getGroups();
       	inflater=LayoutInflater.from(mContext);
        findViewIds();
        addListeners();
    }
    /**
     * Reloads the groups after a delete. Replacing the reference alone would leave the ListView
     * showing stale rows, hence the notify. The null check covers calls made before addListeners
     * has created the adapter.
     */
    void refreshGroup(){
    	curGroupInfo=gldt.getGroups();
    	if(adapter!=null)adapter.notifyDataSetChanged();
    }
    private void addListeners() {
    	adapter = new LampGroupsAdapter();
    	lv_lamp_group.setAdapter(adapter);
    	btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((Activity)mContext).finish();
			}
    	});
    	lv_lamp_group.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent=new Intent(mContext,ModifyLampGroup.class);
				mIntent.putExtra("group_id", (Integer)curGroupInfo.get(position).get("group_id"));
	        	mContext.startActivity(mIntent);	
			}
    	});
    	lv_lamp_group.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The dialog keeps the position. Its title is read from the list at once, while
				// the delete looks the id up again when pressed.
				LocalRecordsLCDialog lrLCDialog = new LocalRecordsLCDialog(mContext, R.style.dialog1, position);
        		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	            lp.gravity = Gravity.CENTER;
	            // Converts the screen width less 50 dp into pixels. With 360 dp and 480 dpi, (360
	            // - 50) * 480 / 160 gives 930 px, and multiplying before the integer division
	            // avoids losing the fraction.
	            lp.width = (gldt.screenWidthDip -50)* gldt.densityDPI/160;
	            lrLCDialog.getWindow().setAttributes(lp);
	            lrLCDialog.show();
				return true;
			}
    	});
    	btn_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent mIntent=new Intent(mContext,ModifyLampGroup.class);
				// An id of -1 tells the edit screen to create a new group instead of loading one.
				mIntent.putExtra("group_id", -1);
	        	mContext.startActivity(mIntent);
			}
    	});
    	btn_add_bottom.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
			}
    	});
    }

    private void findViewIds() {
        lv_lamp_group =  (ListView) this.findViewById(R.id.lv_lamp_group);
        btn_back = (Button) this.findViewById(R.id.btn_back);
        ll_add =  (LinearLayout) this.findViewById(R.id.ll_add);
        et_add =(EditText) this.findViewById(R.id.et_add);
        btn_add_bottom = (Button) this.findViewById(R.id.btn_add_bottom);
        btn_add= (Button) this.findViewById(R.id.btn_add);
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reloaded on each resume so that groups created or changed in the edit screen appear when
    	// the user comes back.
    	curGroupInfo=gldt.getGroups();
    	if(adapter!=null)adapter.notifyDataSetChanged();
    }
    @Override
    public void onBackPressed() {
    	// Back first hides the add panel when it is showing, and leaves the screen only when the
    	// panel is already hidden.
    	if(ll_add.getVisibility()==View.VISIBLE)ll_add.setVisibility(View.GONE);
    	else super.onBackPressed();
    }
    class LampGroupsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return curGroupInfo.size();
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
			// Rows are recycled: a row is inflated only when no old view is offered, and the
			// holder kept in its tag saves repeated view lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_lamp_group, null);
				holder=new ViewHolder();
				holder.tv_name=(TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder=(ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText((String)curGroupInfo.get(position).get("group_name"));
			return convertView;
		}
    	class ViewHolder{
    		TextView tv_name;
    	}    	
    }
    
    class LocalRecordsLCDialog extends RecordsLCDialog{
    	String title;
    	int pos;
		public LocalRecordsLCDialog(Context context, int theme,int position) {
			super(context, theme);
			pos=position;
			title=(String)curGroupInfo.get(pos).get("group_name");
		}
		@Override
		public void dealModify() {	
		}	
		@Override
		public void dealDel() {
			// The list is reloaded only when the delete reports success.
			if(gldt.deleteGroup(mContext, (Integer)curGroupInfo.get(pos).get("group_id"))){
				refreshGroup();
			}
		}
		@Override
		public void setTitle(TextView tv_name) {
			tv_name.setText(title);
		}
		@Override
		public void setModifyName(Button btn_modify) {
			btn_modify.setText(BleString.str_modify);
		}
		@Override
		public void setDeleteName(Button btn_delete) {
			btn_delete.setText(BleString.str_delete);
		}
    }
}
