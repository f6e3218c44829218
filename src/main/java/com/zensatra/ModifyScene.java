/*
 * Lets the user choose which lights belong to a scene and then store that choice. The scene comes
 * from the "scene_id" extra, and -1 means a new scene. onCreate loads the scene's light ids from
 * GlobalData, and for an existing scene it starts one thread per light with ExecuteSceneRunnable.
 * The list shows every light in GlobalData's current light state, and the Add/Added label toggles
 * that light's id in the shared light_ids list. Save either asks for a name and creates the scene
 * first, or goes straight to updateScene. updateScene stores the comma-joined ids, starts a
 * SaveSceneRunnable per light to write a save-scene command over its BLE connection, and closes
 * the screen.
 */
package com.zensatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreno.BleString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyScene extends Activity{
	public static final String TAG = ModifyScene.class.getSimpleName();
	Context mContext;
	/**
	 * -1 while the scene does not exist yet; LocalInputNameDialog.dealOk replaces it with the id
	 * returned by addScene.
	 */
	int scene_id;
	Map<String, Object> scene_data = new HashMap<String, Object>();
	/**
	 * Scene membership being edited; the adapter reads it for the labels, AddOnClickListener
	 * changes it, and saveScene and updateScene read it when saving.
	 */
	List<Integer> light_ids = new ArrayList<Integer>();
	/**
	 * One map per known light, which is the adapter's data source, so the list shows all lights
	 * and not just the scene's lights.
	 */
	List<Map<String, Object>> curLightState;
	ListView lv_lamps;
	Button btn_back, btn_save;
	GlobalData gldt;
	LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modif_scene);
		
		mContext = this;
		
		inflater = LayoutInflater.from(mContext);
		
		// A missing extra also gives -1, which takes the new-scene path.
		scene_id = getIntent().getIntExtra("scene_id", -1);
		gldt = (GlobalData)getApplication();
		curLightState = gldt.getCurLightState();
		
		if(scene_id != -1) {
			scene_data = gldt.getSceneById(scene_id);
			// The scene's stored "scene_lights" value becomes the starting membership list.
			light_ids = Scene.getLightIds( (String) scene_data.get("scene_lights") );
		}
		
		// Must run before addListeners, which sets the adapter and click handlers on the views
		// found here.
		findViewIds();
		addListeners();
		
		// A new scene has nothing to run yet, so only an existing scene is executed.
		if(scene_id != -1) executeScene( scene_id );
	}
	
	void executeScene(int scene_id) {
	    
		for(int i=0; i< light_ids.size(); i++) {
			int id = light_ids.get(i);
			Map<String, Object> map = gldt.getLightById(id);
			if(map != null) {
				// Lights that GlobalData no longer knows are skipped, and the second argument
				// grows with the list index (0, 1, 2, ...).
				new Thread(new ExecuteSceneRunnable(mContext, i*1, (String) map.get("light_mac"), scene_id, 
						(String) map.get("light_type") )).start();
			}
		}
	}
	
	void saveScene(int scene_id) {
		for(int i=0; i< light_ids.size(); i++) {
			int id = light_ids.get(i);
			Map<String, Object> map = gldt.getLightById(id);
			if(map == null) continue;
			
			// The delay is the index in milliseconds, so the fourth light starts 3 ms after the
			// first, and each thread then waits another 200 ms in run.
			new Thread(new SaveSceneRunnable( i*1, (String) map.get("light_mac"), scene_id, 
					(String) map.get("light_type") )).start();
		}
	}

	private void addListeners() {
		LampsAdapter adapter = new LampsAdapter();
		lv_lamps.setAdapter(adapter);
		
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((Activity)mContext).finish();
			}
		});
		
		btn_save.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Saving an empty scene is refused with a toast, and nothing is written.
				if(light_ids.size() == 0) {
					//没有选择任何灯
					Toast.makeText(mContext, BleString.no_light, 0).show();
					return;
				} else {
					// A new scene needs a name first; the dialog's dealOk creates it and then
					// calls updateScene itself.
					if(scene_id == -1) {
						showInputNameDialog();
						
					} else {
						updateScene();
					}
				}
			}
		});
		
	}
	
	void showInputNameDialog() {
		LocalInputNameDialog inputDlg = new LocalInputNameDialog(mContext, R.style.dialog1);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.gravity = Gravity.CENTER;
		// Converts the screen width minus 50 dp to pixels; e.g. 360 dp at 480 dpi gives 310 * 480
		// / 160 = 930 px. Multiplying before dividing keeps integer division from dropping the
		// fractional density ratio.
		lp.width = (gldt.screenWidthDip - 50) * gldt.densityDPI / 160;
		inputDlg.getWindow().setAttributes(lp);
		inputDlg.show();
	}
	
	void updateScene() {
		// Builds a comma list with a trailing comma and drops negative ids; e.g. [3, -1, 7]
		// becomes "3,7,".
		String str_light_ids = "";
		for(int ii : light_ids) {
			if(ii >= 0) {
				str_light_ids += ii + ",";
			}
		}
		
		// The toast appears only on a successful update, but saveScene and finish run in either
		// case.
		if( gldt.updateSceneLight(mContext, scene_id, str_light_ids) ) {
			Toast.makeText(mContext, BleString.save_success, 0).show();
		}
		// The save threads keep running after finish, and they use GlobalData's connections rather
		// than this screen's views.
		saveScene(scene_id);
		((Activity)mContext).finish();
	}
	
	private void findViewIds() {
		lv_lamps = (ListView) findViewById(R.id.lv_lamps);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_save = (Button) findViewById(R.id.btn_save);
	}
	
	class LocalInputNameDialog extends InputNameDialog {

		public LocalInputNameDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void setTitle(TextView tv) {
			tv.setText( BleString.input_scene_name );
		}

		@Override
		public void dealOk(String name) {
			// Null, empty and whitespace-only names are rejected.
			if(name == null || "".equals(name.trim()) ) {
				Toast.makeText(mContext, BleString.invalid_scene_name, 0).show();
				return;
			}
			List<Map<String, Object>> curSceneInfo = gldt.getScenes();
			for(Map<String, Object> map :curSceneInfo) {
				// Trimmed names are compared case-sensitively with every stored scene name, so
				// "Home " clashes with "Home".
				if(name.trim().equals( map.get("scene_name").toString().trim()) ) {
					Toast.makeText(mContext, BleString.scene_name_existed, 0).show();
					return;
				}
			}
			
			// Assigns the outer field so that updateScene and saveScene use the new id; if
			// creation returns -1, nothing more happens.
			scene_id = gldt.addScene(mContext, name);
			if(scene_id != -1) {
				updateScene();
			}
		}
		
	}
	
	class SaveSceneRunnable implements Runnable {
		String light_mac, type;
		int sceneId, delay;
		
		/**
		 * delay is in milliseconds; type is the light's "light_type" string.
		 */
		SaveSceneRunnable(int delay, String mac, int scene_id, String type) {
			this.light_mac = mac;
			this.sceneId = scene_id;
			this.type = type;
			this.delay = delay;
		}
		
		@Override
		public void run() {
			try {
				// An interrupt is only printed, and the command is still sent.
				Thread.sleep(delay);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// Connections are looked up by MAC, and a light with no connection or no GATT gets no
			// command.
			LightCon lightcon = gldt.getLightCons().get(light_mac);
			if(lightcon == null) {
				Log.w(TAG, "lightcon is null:" + light_mac);
				return;
			}
			if(lightcon.mBluetoothGatt == null) return;
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Types "1" to "4" become the same number as a byte; any other type string leaves 0.
			byte b_type = 0;
			if("1".equals(type)) {
				b_type = (byte) 1;
			} else if("4".equals(type)) {
				b_type = (byte) 4;
			} else if("2".equals(type)) {
				b_type = (byte) 2;
			} else if("3".equals(type)) {
				b_type = (byte) 3;
			}
			
			// save-scene command: light type, opcode 0x11, scene number, binding address
			byte cmd[] = new byte[12];
			cmd[0] = b_type;
			cmd[1] = (byte) 0x11;
			// The cast keeps only the low 8 bits of the id, e.g. 300 becomes 44; bytes not set
			// here stay 0.
			cmd[5] = (byte) sceneId;
			cmd[8] = GlobalData.BindingAddr[0];
			cmd[9] = GlobalData.BindingAddr[1];
			cmd[10] = GlobalData.BindingAddr[2];
			cmd[11] = GlobalData.BindingAddr[3];
			
			lightcon.writeToEE03(cmd);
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

		/**
		 * Matches the four values 0 to 3 that getItemViewType returns, so ListView recycles a row
		 * only into a row of the same type.
		 */
		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			// Maps "1" to rgb (0), "2" to ww&cw (1), "3" to white (2) and "4" to rgbw (3); any
			// other string gives -1.
			Map<String, Object> map = curLightState.get(position);
			String light_type = (String)map.get("light_type");
			int type = -1;
			if(light_type.equals("1")) type = 0;// rgb
			else if(light_type.equals("4")) type = 3;//rgbw
			else if(light_type.equals("3")) type = 2;//white
			else if(light_type.equals("2")) type = 1;//ww&cw
			return type;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder_Lamp holder = null;
			int type = getItemViewType(position);
			if(view == null) {
				if(type == 0) {//rgb
					holder = new ViewHolder_Lamp();
					// The rgb and rgbw rows share one layout and differ only in their icon and in
					// which screen a row tap opens.
					view = inflater.inflate(R.layout.listitem_modify_scene_rgb, null);
					
					holder.rl = (RelativeLayout) view.findViewById(R.id.rl);
					holder.img = (ImageView) view.findViewById(R.id.img);
					holder.btn_status = (TextView)view.findViewById(R.id.btn_status);
					holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
					
					view.setTag(holder);
					
				} else if(type == 3) {//rgbw
					holder = new ViewHolder_Lamp();
					view = inflater.inflate(R.layout.listitem_modify_scene_rgb, null);
					
					holder.rl = (RelativeLayout) view.findViewById(R.id.rl);
					holder.img = (ImageView) view.findViewById(R.id.img);
					holder.btn_status = (TextView)view.findViewById(R.id.btn_status);
					holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
					
					view.setTag(holder);
					
				}else if(type == 1) {
					holder = new ViewHolder_Lamp();
					view = inflater.inflate(R.layout.listitem_modify_scene_dct, null);
					
					holder.rl = (RelativeLayout) view.findViewById(R.id.rl);
					holder.img = (ImageView) view.findViewById(R.id.img);
					holder.btn_status = (TextView)view.findViewById(R.id.btn_status);
					holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
					holder.rl_seek_dct1 = (RelativeLayout) view.findViewById(R.id.rl_seek);
					holder.rl_seek_dct2 = (RelativeLayout) view.findViewById(R.id.rl_seek1);
					// Both seek panels start hidden, and DCTEXOnClickListener shows or hides them
					// together.
					holder.rl_seek_dct1.setVisibility(View.GONE);
					holder.rl_seek_dct2.setVisibility(View.GONE);
					holder.seekbar_d = (SeekBar) view.findViewById(R.id.seekbar_d);
					holder.seekbar_w = (SeekBar) view.findViewById(R.id.seekbar_w);
					view.setTag(holder);
				
				}else if(type == 2) {
					holder = new ViewHolder_Lamp();
					view = inflater.inflate(R.layout.listitem_modify_scene, null);
					
					holder.rl = (RelativeLayout) view.findViewById(R.id.rl);
					holder.img = (ImageView) view.findViewById(R.id.img);
					holder.btn_status = (TextView)view.findViewById(R.id.btn_status);
					holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
					holder.rl_seek_w = (RelativeLayout) view.findViewById(R.id.rl_seek);
					// The brightness panel starts hidden until WhiteEXOnClickListener shows it.
					holder.rl_seek_w.setVisibility(View.GONE);
					holder.seekbar_w = (SeekBar) view.findViewById(R.id.seekbar);
					view.setTag(holder);
				
				}
			} else {
				// A recycled view has the same type, so its holder has the same fields filled in.
				holder = (ViewHolder_Lamp) view.getTag();
			}
			
			Map<String, Object> map = curLightState.get(position);
			// A recycled row still carries the listeners of the light it showed before; only an
			// online light gets its own back below.
			holder.rl.setOnClickListener(null);
			holder.btn_status.setOnClickListener(null);
			// rgb and rgbw holders have no seek bars, so the null checks skip them.
			if(holder.seekbar_d != null) holder.seekbar_d.setOnSeekBarChangeListener(null);
			if(holder.seekbar_w != null) holder.seekbar_w.setOnSeekBarChangeListener(null);
			
			if(type == 0) {//rgb
				holder.tv_name.setText( (String)map.get("light_name"));
				
				// The label shows whether this light's id is in light_ids; offline lights still
				// show it but get no click handler below.
				if( light_ids.contains( (Integer) map.get("light_id")) ) {
					holder.btn_status.setText( BleString.added );
				} else {
					holder.btn_status.setText( BleString.add );
				}
				
				// The value stays offline when "light_state" is missing or not an Integer, because
				// unboxing null or the wrong class throws and the catch ignores it.
				int state = Light.LIGHT_STATE_OFF_LINE;
				try {
					state = (int) map.get("light_state");
				} catch (Exception e) {}
				// Only online lights get handlers and the lit icon; offline rows show icon a031
				// and cannot be added, removed or adjusted.
				if(state == Light.LIGHT_STATE_ON_LINE) {//online
					holder.rl.setOnClickListener(new RGBOnClickListener((String) map.get("light_mac")) );
					holder.btn_status.setOnClickListener( new AddOnClickListener( (int)map.get("light_id") ));
					holder.img.setImageResource(R.drawable.a021);
					
				} else {
					holder.img.setImageResource(R.drawable.a031);
				}
			} else if(type == 3) {//rgbw
				holder.tv_name.setText( (String)map.get("light_name"));
			
				if( light_ids.contains( (Integer) map.get("light_id")) ) {
					holder.btn_status.setText( BleString.added );
				} else {
					holder.btn_status.setText( BleString.add );
				}
				
				int state = Light.LIGHT_STATE_OFF_LINE;
				try {
					state = (int) map.get("light_state");
				} catch (Exception e) {}
				if(state == Light.LIGHT_STATE_ON_LINE) {//online
					holder.rl.setOnClickListener(new RGBWOnClickListener((String) map.get("light_mac")) );
					holder.btn_status.setOnClickListener( new AddOnClickListener( (int)map.get("light_id") ));
					holder.img.setImageResource(R.drawable.a050);
				} else {
					holder.img.setImageResource(R.drawable.a031);
				}
			} else if(type == 1) {//dct
				holder.tv_name.setText( (String)map.get("light_name"));
			
				if( light_ids.contains( (Integer) map.get("light_id")) ) {
					holder.btn_status.setText( BleString.added );
				} else {
					holder.btn_status.setText( BleString.add );
				}
				
				int state = Light.LIGHT_STATE_OFF_LINE;
				try {
					state = (int) map.get("light_state");
				} catch (Exception e) {}
				if(state == Light.LIGHT_STATE_ON_LINE) {//online
					holder.btn_status.setOnClickListener( new AddOnClickListener( (int)map.get("light_id") ));
					
					holder.rl.setOnClickListener(new DCTEXOnClickListener(holder) );
					
					// The listeners were cleared above, so setting the progress for this light
					// does not notify the previous light's listener.
					holder.seekbar_d.setProgress( (Integer) map.get("light_warm_color"));
					// Each seek bar gets a listener bound to this row's MAC, so moving it targets
					// this light.
					holder.seekbar_d.setOnSeekBarChangeListener( new DCTWarmSeakBarChangedListener(mContext, (String) map.get("light_mac") ));
					
					holder.seekbar_w.setProgress( (Integer) map.get("light_brightness"));
					holder.seekbar_w.setOnSeekBarChangeListener( new DCTBrightSeakBarChangedListener(mContext, (String) map.get("light_mac") ));
					
					holder.img.setImageResource(R.drawable.a022);
				} else {
					holder.img.setImageResource(R.drawable.a031);
				}
			} else if(type == 2) {//white
				holder.tv_name.setText( (String)map.get("light_name"));
				
				if( light_ids.contains( (Integer) map.get("light_id")) ) {
					holder.btn_status.setText( BleString.added );
				} else {
					holder.btn_status.setText( BleString.add );
				}
				
				int state = Light.LIGHT_STATE_OFF_LINE;
				try {
					state = (int) map.get("light_state");
				} catch (Exception e) {}
				if(state == Light.LIGHT_STATE_ON_LINE) {//online
					holder.btn_status.setOnClickListener( new AddOnClickListener( (int)map.get("light_id") ));
					
					holder.rl.setOnClickListener(new WhiteEXOnClickListener(holder) );
					
					holder.seekbar_w.setProgress( (Integer) map.get("light_brightness"));
					holder.seekbar_w.setOnSeekBarChangeListener( new WhiteSeakBarChangedListener(mContext, (String) map.get("light_mac") ));
					
					holder.img.setImageResource(R.drawable.a014);
				} else {
					holder.img.setImageResource(R.drawable.a031);
				}
			}
			return view;
		}
		
		
	}
	
	
	class RGBOnClickListener implements View.OnClickListener {
		String light_mac;
		
		RGBOnClickListener(String light_mac) {
			this.light_mac = light_mac;
		}

		@Override
		public void onClick(View v) {
			// Opens the colour screen for this light, identified only by its MAC.
			Intent i = new Intent(mContext, RGBRegulation.class);
			i.putExtra("light_mac", light_mac);
			mContext.startActivity(i);
		}
		
	}
	
	class RGBWOnClickListener implements View.OnClickListener {
		String light_mac;
		
		RGBWOnClickListener(String light_mac) {
			this.light_mac = light_mac;
		}

		@Override
		public void onClick(View v) {
			Intent i = new Intent(mContext, RGBWRegulation.class);
			i.putExtra("light_mac", light_mac);
			mContext.startActivity(i);
		}
		
	}

	class AddOnClickListener implements View.OnClickListener {
		int id;
		
		AddOnClickListener(int id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			// The label text itself is the toggle state: "added" means the id is in light_ids.
			if( ((TextView)v).getText().equals(BleString.added)) {
				((TextView)v).setText(BleString.add);
				// Integer.valueOf makes remove take the value rather than treat id as a list
				// index.
				light_ids.remove(Integer.valueOf(id));
			} else {
				((TextView)v).setText(BleString.added);
				// The check keeps an id from being added twice.
				if(!light_ids.contains(id)) {
					light_ids.add(id);
				}
			}
		}
		
	}
	
	class WhiteEXOnClickListener implements View.OnClickListener {
		ViewHolder_Lamp holder;
		
		WhiteEXOnClickListener(ViewHolder_Lamp holder) {
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			// Shows the brightness panel if it is hidden and hides it if it is visible.
			if( holder.rl_seek_w.getVisibility() == View.VISIBLE ) {
				holder.rl_seek_w.setVisibility(View.GONE);
			} else {
				holder.rl_seek_w.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	class DCTEXOnClickListener implements View.OnClickListener {
		ViewHolder_Lamp holder;
		
		DCTEXOnClickListener(ViewHolder_Lamp holder) {
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			// The first panel's visibility decides the new state of both panels, so they always
			// change together.
			if( holder.rl_seek_dct1.getVisibility() == View.VISIBLE ) {
				holder.rl_seek_dct1.setVisibility(View.GONE);
				holder.rl_seek_dct2.setVisibility(View.GONE);
			} else {
				holder.rl_seek_dct1.setVisibility(View.VISIBLE);
				holder.rl_seek_dct2.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
}
