package com.zensatra;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreno.BleString;
import com.ixreno.BleUtils;
import com.ixreno.DCTLight;
import com.ixreno.GattAttributes;
import com.ixreno.WhiteLight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * 主界面activity
 * 
 */
public class MainActivity extends Activity {
	/**
	 * Created in addListeners on the main thread, so every message sent from a worker thread is
	 * handled there; it is null until onCreate reaches addListeners, so nothing may send to it
	 * before that.
	 */
	public static Handler handler;
	
	RelativeLayout rl_search;
	RelativeLayout rl_lamp_group;
	RelativeLayout rl_scene;
	RelativeLayout rl_music;
	
	RelativeLayout rl_lamp;
	
	Button btn_oper;
	Button btn_setting;
	
	LinearLayout ll_opersetting;
	
	View sep_lamps;
	LinearLayout ll_lamps;
	ImageView img_lamp_arrow;
	
	LinearLayout ll_oper_sv;
	LinearLayout ll_setting_sv;
	
	//当前程序的一些数据
	GlobalData gldt;
	/**
	 * Set to this activity in onCreate; worker threads use it for Bluetooth calls, player creation
	 * and LightCon setup.
	 */
	Context mContext;
	/**
	 * 60 dp converted to pixels in initdata as 60*densityDPI/160, so at densityDPI 480 it is 180
	 * px; every slider row in the lamp and group lists is given this height.
	 */
	LinearLayout.LayoutParams lp60h;

	//请求打开蓝牙的requestCode
	private static final int REQUEST_ENABLE_BT = 1;	
	/**
	 * Set by checkAllLightIsDisconnected when every listed light reports offline; the next
	 * successful connection event starts a NeedReconnectRunnable sweep and clears it.
	 */
	boolean alldisconnectflag = false;
	
	/**
	 * Log tag with the same value as TAG.
	 */
	static final String Tag = MainActivity.class.getSimpleName();
	/**
	 * 主界面和电话接听的广播服务都有影响
	 */
	/**
	 * 是否有来电
	 */
	public static boolean phoneRing=false;
	/**
	 * 主界面和电话接听的广播服务都有影响
	 */
	/**
	 * 是否闲置状态
	 */
	public static boolean phoneIdle=true;

	
	/**
	 * 在"灯设置"的子页面中，打开"灯"的箭头及view布局界面
	 * */
	RelativeLayout op_rl_lamp;
	View op_sep_lamp;
	LinearLayout op_ll_lamp;
	ImageView op_img_lamp_arrow;
	
	/**
	 * 在"灯设置"的子页面中，打开"灯组"的箭头及view布局界面
	 */
	RelativeLayout op_rl_lamp_group;
	View op_sep_lamp_group;
	LinearLayout op_ll_lamp_group;
	ImageView img_op_lamp_group_arrow;
	
	/**
	 * 在"灯设置"的子页面中，打开"场景"的箭头及view布局界面
	 */
	RelativeLayout op_rl_scene;
	View op_sep_scene;
	LinearLayout op_ll_scene;
	ImageView img_op_scene_arrow;

	
	/**
	 * 在"灯设置"的子页面中，打开"音乐"的箭头及view布局界面
	 */
	RelativeLayout op_rl_music;
	View op_sep_music;
	LinearLayout op_ll_music;
	ImageView op_img_music_arrow;

	/**
	 * 是否"灯组"是打开状态
	 */
	boolean op_lamp_group_ex = false;
	/**
	 * 是否"场景"是打开状态
	 */
	boolean op_scene_ex = false;
	/**
	 * 是否"音乐"是打开状态
	 */
	boolean op_music_ex = false;
	/**
	 * 是否"灯"是打开状态
	 */
	boolean lamps_ex = false;
	/**
	 * 是否"灯"是打开状态,在执行界面
	 */
	boolean op_lamps_ex = false;

	/**
	 * 当前音乐组所有的灯
	 * */
	List<Map<String,Object>> music_maps = new ArrayList<Map<String,Object>>();
	/**
	 * 当前音乐播放文件的文件路径的列表
	 */
	List<String> curMusicPaths=new ArrayList<String>();
	
	/**
	 * Replaced by the player thread for each track, since it is tied to that track's audio
	 * session; released before replacement and in onDestroy.
	 */
	Visualizer visualizer;
	/*
	 *是否能链接到蓝牙的方式，通过总的互斥信号量来控制，一次只能一个灯连接；每个灯是单独的连接线程
	 **/
	private static Semaphore _semaphore = new Semaphore(1, true);
	
	//多媒体处理的变量，播放装置
	private MediaPlayer mp;

	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * 当前在播放的音乐组号
	 */
	int curPosG=-1;
	/**
	 * 当前播放的音乐在数组中的序号
	 */
	int music_pos_in=0;
	
	/**
	 * 音乐播放时，是否要换音乐
	 */
	boolean changMusic = false;
	
	/**
	 * Player loop for the current music group: each pass plays curMusicPaths at music_pos_in,
	 * attaches a new Visualizer to the track's audio session and polls every 500 ms. A track ends
	 * 2000 ms before its duration, or early when changMusic is raised, in which case the index
	 * left by a button or by startMusic is played next without advancing. The loop runs until the
	 * path list is empty or polling throws.
	 */
	class ExecuteMusicRunnable implements Runnable{
		String nextpath;
		boolean firstflag = true;
		@Override
		public void run() {
			while(curMusicPaths.size()!=0){
				nextpath = curMusicPaths.get(music_pos_in);
				mp = MediaPlayer.create(mContext, Uri.parse(nextpath));
				try {
					mp.prepare();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mp.start();
				
				// The previous visualizer is bound to the previous track's session, so it is
				// disabled and released before one is made for the new session.
				if(visualizer!=null){
					visualizer.setEnabled(false);
					visualizer.release();
				}
				visualizer = new Visualizer(mp.getAudioSessionId());
				// Uses the smallest capture size the platform allows; the rate 10000 is in
				// millihertz, i.e. ten waveform captures a second, with FFT capture turned off.
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]); 
				visualizer.setDataCaptureListener(new DataCaptureListener(), 10000, true, false);
				visualizer.setEnabled(true);
				
				try {
					// Polling stops 2000 ms before the end, so the last two seconds of every track
					// are skipped: a 180000 ms track leaves this loop at about 178000 ms.
					while(mp!=null && mp.getCurrentPosition()<mp.getDuration()-2000){
						Thread.sleep(500);
						Log.w(TAG, ":"+mp.getCurrentPosition()+":"+mp.getDuration());
						// changMusic is written on the main thread by the track buttons and by
						// startMusic; the player is released here and the flag is cleared just
						// below before the loop restarts.
						if(changMusic){
							if(mp!=null){
								mp.release();
							}
							break;
						}
					}
					
				} catch (Exception e) {
					// Any failure while polling ends the thread; startMusic then finds it no
					// longer alive and starts a new one for the next group.
					e.printStackTrace();
					return;
				}
				// A requested change keeps music_pos_in as the caller set it, so the next pass
				// plays exactly the chosen track.
				if(changMusic){
					changMusic=false;
					continue;
				}
				if(mp==null){
					break;
				}
				mp.release();
				// A track that ran to its end advances with wrap-around: with three paths, index 2
				// becomes 3 and is reset to 0.
				music_pos_in++;
				if(music_pos_in>=curMusicPaths.size()){
					music_pos_in=0;
				}
				
			}
		}
		
	}
	
	
	/**
	 * Turns each waveform capture into a brightness level for the music group's lights, and pauses
	 * playback while a call rings.
	 */
	class DataCaptureListener implements Visualizer.OnDataCaptureListener {
		/**
		 * True while playback is paused for a call; set in the ringing branch and cleared on
		 * resume, so pause and resume each happen once per call.
		 */
		boolean resumeflag = false;
		@Override
		public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
				int samplingRate) {
			// Only logs; the visualizer is registered with FFT capture off, so waveform captures
			// are what drive the lights.
			Log.w(Tag, "onFftDataCapture");
		}

		@Override
		public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
			
			// Takes the normal path unless phoneRing is true and phoneIdle is false at the same
			// time; neither static flag is assigned anywhere in this class.
			if(!phoneRing||phoneIdle){
				
				if(resumeflag){
					mp.start();
					resumeflag=false;
				}
				try {
					// No level is sent while the player is paused or stopped; a player that throws
					// here is treated the same way.
					if(!mp.isPlaying()) return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// Java bytes are signed, so adding 128 maps each sample from -128..127 onto 0..255
				// before summing.
				int sum = 0;
				for (byte b : bytes) {
					sum = sum + b + 128;
				}
				// For a 128-byte capture the division gives the mean shifted sample: 128 samples
				// of value 0 sum to 16384 and give 128. Levels above 250 are capped at 250, the
				// same level sent when a call rings.
				int metadata = sum/128;
				if(metadata>250) metadata = 250;
				Log.w(Tag, "onWaveFormDataCapture::::::::::"+metadata+"%%%%%%%%%%%%"+this);
				excuteBrightness(metadata);
			}else{
				if(!resumeflag){
					// On the first capture of a ringing call the lights go to level 250 and the
					// track pauses; later captures during the call do nothing because resumeflag
					// is already set.
					excuteBrightness(250);
					mp.pause();
					resumeflag=true;
				}
			}
		}
	}
	
	
	/**
	 * Phase 0..5 of the colour walk stepped by changeMusicRGB; shared by all brightness threads.
	 */
	int RGB_change_state = 0;
	/**
	 * -1 until the first brightness command; afterwards moved to the current time only when more
	 * than 1000 ms have passed since the stored value.
	 */
	long rgblastchange= -1;
	
	/**
	 * Order matters: getScreenParas must run before initdata, which needs densityDPI; the inflater
	 * and all DB reads must be ready before findViewByIds builds rows from them; and addListeners
	 * creates the handler that ConnectAllLights' worker threads post to, so it comes before
	 * connecting.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		gldt = (GlobalData)getApplication();
		gldt.getScreenParas();
		mContext = this;
		
		BleString.init(mContext);
		gldt.createDemo(mContext);
		
		//先初始化基本信息
		initdata();

		//BLE初始化
		BleUtils.initBle(mContext);
		
		//读取绑定地址
		gldt.initBindingAddr(mContext);
		
		//程序启动，初始化数据
		gldt.readLightInfoFromDB(mContext);
		gldt.readGroupsfromDb(mContext);
		gldt.readScenesfromDb(mContext);
		gldt.readMusicGroupsfromDb(mContext);
		gldt.readMusicsfromDb(mContext);
		
		//初始化界面
		initstate();
		inflater = LayoutInflater.from(mContext);

		findViewByIds();
		addListeners();
		
		// Only logs the allowed capture-size range; ExecuteMusicRunnable uses its first entry.
		int[] range = Visualizer.getCaptureSizeRange();
		BleUtils.printInteger(range);
		//先连接所有的灯
		ConnectAllLights();
		
		// findViewByIds leaves the settings page visible, so the operation page is switched on
		// last.
		showOpPage();
	}
	
	/**
	 * Shows the operation list and hides the settings list; the tab strip background marks the
	 * active page, matching btn_oper's handler.
	 */
	void showOpPage(){
		ll_opersetting.setBackgroundResource(R.drawable.a009);
		ll_oper_sv.setVisibility(View.VISIBLE);
		ll_setting_sv.setVisibility(View.GONE);
	}
	
	/**
	 * Runs ConnectAllLights from a new thread after 5000 ms; ConnectAllLights wraps its dialog
	 * calls in runOnUiThread, so it works from this thread too.
	 */
	void ConnectAllLightsDelay(){
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ConnectAllLights();
			}
		}).start();
	}
	
	/**
	 * Gives every light a fresh LightCon and starts one ConnectRunnable per light, staggered by 20
	 * ms in list order (0, 20, 40 ms and so on), so the fair semaphore tends to hand out the
	 * connect permit in that order. With at least one light a CheckConnected watcher starts; with
	 * none the progress dialog closes at once.
	 */
	void ConnectAllLights(){
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				gldt.showprocess1(mContext);
			}
		});
		int i=0;
		for(Map<String,Object> map:gldt.getCurLightState()){
			
			String light_mac = (String) map.get("light_mac");
			// The holder is put before its thread starts, because ConnectRunnable and the GATT
			// callback look it up by MAC and expect it present.
			gldt.getLightCons().put((String) map.get("light_mac"), new LightCon());
			new Thread(new ConnectRunnable(light_mac,i*20)).start();
			++i;
		}
		if(i!=0){
			new Thread(new CheckConnected()).start();
		}else{
			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					gldt.dismissprocess1();
				}
			});
		}
	}
	
	/**
	 * Watches startup connections: every 500 ms it lists lights whose state is missing or not
	 * online. An empty list closes the progress dialog at once; after 21 polls, about 10.5 s, the
	 * failed names are posted as MSG_REFRESH for a toast. Either way it ends with the group list
	 * marked for rebuild.
	 */
	class CheckConnected implements Runnable{
		int num = 0;
		@Override
		public void run() {
			while(true){
				++num;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String info = "";
				for(Map<String,Object> map:gldt.getCurLightState()){
					// Each failed light adds its name, the connect_fail string and a newline.
					String str_connect_fail = BleString.connect_fail;
					if(map.get("light_state") != null){
						if(Light.LIGHT_STATE_ON_LINE!=(Integer)map.get("light_state")){
							info+=map.get("light_name")+str_connect_fail+"\n";
						}
					}else{
						info+=map.get("light_name")+str_connect_fail+"\n";
					}
				}
				if(info.equals("")){
					GlobalData.isLampGroupsfreshflag = true;
					gldt.dismissprocess1();
					return;
				}
				if(num>20){
					Message msg = new Message();
					msg.obj = info;
					msg.what = SelfMessage.MSG_REFRESH;
					handler.sendMessage(msg);
					gldt.dismissprocess1();
					GlobalData.isLampGroupsfreshflag = true;
					break;
				}
			}
			
		}
				
	}
	/**
	 * 对一个灯连接的线程，连接成功后的操作在{@code SearchBluetoothGattCallback}中进行
	 */
	class ConnectRunnable implements Runnable{
		String light_mac;
		int delay;
		ConnectRunnable(String light_mac,int delay){
			this.light_mac = light_mac;
			this.delay =delay;
		}
		
		/**
		 * Holds the single connect permit from acquire until ServicesAfter returns it after EE03
		 * is found, or until the 10000 ms wait below runs out. An interrupt during the start delay
		 * or while waiting for the permit ends the thread with no connection.
		 */
		@Override
		public void run() {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				return;
			}
			try {
				// The semaphore is fair, so waiting connect and reconnect threads receive the
				// permit in the order they asked for it.
				_semaphore.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				return;
			}
			long startl = System.currentTimeMillis();
			BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
			// Blocks, polling every 500 ms, while Bluetooth is off; onResume asks the user to turn
			// it on.
			while(!mBluetoothAdapter.isEnabled()){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
			// A LightCon for this MAC must already exist; ConnectAllLights, LLLampOnClickListener
			// and NeedReconnectRunnable each put a fresh one before starting this thread.
			gldt.getLightCons().get(light_mac).mDeviceAddress = light_mac;
			gldt.getLightCons().get(light_mac).device = mBluetoothAdapter.getRemoteDevice(light_mac);
			if (gldt.getLightCons().get(light_mac).device == null) {
	            Log.w(TAG, "Device not found.  Unable to connect.");
	            _semaphore.release();
				return;
	        }
			gldt.getLightCons().get(light_mac).mDeviceName = gldt.getLightCons().get(light_mac).device.getName();
			BluetoothGattCallback mGattCallback  =new SearchBluetoothGattCallback(light_mac);
			// If the holder already has a GATT client it is asked to reconnect, and this thread
			// ends here without waiting.
			if(gldt.getLightCons().get(light_mac).mBluetoothGatt!=null){
				gldt.getLightCons().get(light_mac).mBluetoothGatt.connect();
				return;
			}
			try {
				// autoConnect true lets the platform keep trying in the background until the
				// device is reachable; results arrive on SearchBluetoothGattCallback.
				gldt.getLightCons().get(light_mac).mBluetoothGatt = gldt.getLightCons().get(light_mac).device.connectGatt(mContext, true, mGattCallback);
			} catch (Exception ee) {
				ee.printStackTrace();
				return;
			}
			// initflag is set by the callback when EE03 is found. The 10000 ms limit is counted
			// from just after acquiring the permit, so time spent waiting for Bluetooth counts
			// too.
			while(!(((SearchBluetoothGattCallback)mGattCallback).initflag)){
				try {
					Thread.sleep(50);
					long nowl = System.currentTimeMillis();
					if(nowl-startl>10000){
						_semaphore.release();
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	
	}
	void getPbyLightMac(String light_mac){
		
	}
	/**
	 * 对指定的灯开启通知、校验并读取信息，然后释放连接信号量
	 */
	void distore(String light_mac){
		
		// Must run off the main thread, since its three pauses add up to 580 ms; they space out
		// three GATT requests because Android's GATT client serves one outstanding request at a
		// time.
		try {
			Thread.sleep(80);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gldt.getLightCons().get(light_mac).setEE01Notify(mContext);
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gldt.getLightCons().get(light_mac).setEE02Verify();
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gldt.getLightCons().get(light_mac).getInfo(mContext);
		_semaphore.release();
		Message msg = new Message();
		msg.what = SelfMessage.MSG_RECONNECT_SUCCESS;
		handler.sendMessage(msg);
	}
	
	/**
	 * Static, so the registered state is shared by every instance of this activity, while the
	 * receiver object belongs to one instance.
	 */
	static boolean isPhoneServerOn = false;
	PhoneStateReceiver phone_server;
	
	/**
	 * Registers phone_server for the custom phone broadcast action only when isPhoneServerOn is
	 * false, reusing the receiver once created; repeated calls are no-ops.
	 */
	void registerPhoneServer() {
		if (!isPhoneServerOn) {
			if (phone_server == null) {
				phone_server = new PhoneStateReceiver();
			}
			registerReceiver(phone_server, new IntentFilter("com.zensatra.phoneserver"));
			Log.i(Tag, "registerReceiver  phone server");
			isPhoneServerOn = true;
		}
		
	}

	/**
	 * Unregisters once; a second call does nothing because the flag is already false. Called on
	 * pause, destroy and back.
	 */
	void unregisterPhoneServer() {
		if (isPhoneServerOn && phone_server != null) {
			unregisterReceiver(phone_server);
			Log.i(Tag, "unregisterReceiver  phone server");
			isPhoneServerOn = false;
		}
	}
	/**
	 * Sets alldisconnectflag only when every listed light's state equals LIGHT_STATE_OFF_LINE; a
	 * light with no state yet counts as not offline. With an empty light list the flag becomes
	 * true.
	 */
	void checkAllLightIsDisconnected(){
		for(Map<String,Object> map:gldt.getCurLightState()){
			String light_mac = (String) map.get("light_mac");
			if(!Integer.valueOf(Light.LIGHT_STATE_OFF_LINE).equals(gldt.getLightByMac(light_mac).get("light_state"))){
				alldisconnectflag = false;
				return;
			}
		}
		alldisconnectflag = true;
		Log.i(TAG,"All Is Disconnected");
	}
	
	void initstate() {
		
	}
	
	void initCurLightState(){
		
	}
	
	/**
	 * 初始化60dp高的布局参数
	 */
	void initdata(){
		lp60h = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,60*gldt.densityDPI/160);
	}

	
	/**
	 * 增加页面组件的响应
	 * */
	private void addListeners(){
		// The no-argument Handler binds to the calling thread's looper, which is the main thread
		// because onCreate calls this; every message first dismisses the GlobalData progress
		// dialog, whatever its code.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				gldt.dismissprocess();
				switch (msg.what) {
				case SelfMessage.MSG_REFRESH:                  //灯连接不上就显示
					// obj carries the newline-separated failure list built by CheckConnected.
					Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case SelfMessage.MSG_REFRESH_LAMP_STATE:
					refreshLampState();
					break;
				case SelfMessage.MSG_BIND_SUCCESS:
					Toast.makeText(mContext, BleString.bind_success, Toast.LENGTH_SHORT).show();
					break;
				case SelfMessage.MSG_BIND_FAIL:
					Toast.makeText(mContext, BleString.bind_fail, Toast.LENGTH_SHORT).show();
					break;
				case SelfMessage.MSG_UNBIND_SUCCESS:
					Toast.makeText(mContext, BleString.unbind_success, Toast.LENGTH_SHORT).show();
					break;
				case SelfMessage.MSG_UNBIND_FAIL:
					Toast.makeText(mContext, BleString.unbind_fail, Toast.LENGTH_SHORT).show();
					break;	
				case SelfMessage.MSG_RECONNECTING:
					// For the three reconnect codes obj is a row position in holder_lamps, which
					// must still match the list built by initLLLamps.
					int p = (Integer)msg.obj;
					holder_lamps[p].btn_reconnect.setVisibility(View.INVISIBLE);
					holder_lamps[p].pb_reconnect.setVisibility(View.VISIBLE);
					break;
				case SelfMessage.MSG_RECONNECT_FAIL:
					p = (Integer)msg.obj;
					holder_lamps[p].btn_reconnect.setVisibility(View.VISIBLE);
					holder_lamps[p].pb_reconnect.setVisibility(View.INVISIBLE);
					break;
				case SelfMessage.MSG_RECONNECT_SUCCESS:
					p = (Integer)msg.obj;
					holder_lamps[p].btn_reconnect.setVisibility(View.INVISIBLE);
					holder_lamps[p].pb_reconnect.setVisibility(View.INVISIBLE);
					break;
				case SelfMessage.MSG_REFRESH_MUSIC:                //对应音乐开始播放
					// Greys every music row, then highlights the row whose index is in obj.
					for(Holder_Music holder:holder_music){
						holder.img.setImageResource(R.drawable.a024);
						holder.tv_name.setTextColor(0xffaaaaaa);
					}
					int start_pos = (Integer)msg.obj;
					holder_music[start_pos].img.setImageResource(R.drawable.a026);
					holder_music[start_pos].tv_name.setTextColor(0xff000000);
					break;
				}
			}
		};
		
		// Each settings row opens an editor activity; on return, onResume rebuilds any section
		// whose GlobalData refresh flag is set.
		rl_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SearchLamp.class);
				mContext.startActivity(intent);
			}
		});
		rl_lamp_group.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, LampGroup.class);
				mContext.startActivity(intent);
			}
		});
		rl_scene.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SceneActivity.class);
				mContext.startActivity(intent);
			}
		});
		rl_music.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MusicGroupActivity.class);
				mContext.startActivity(intent);
			}
		});
		// Both tab buttons redraw lamp rows from GlobalData before switching, so icons and sliders
		// show the latest reported state.
		btn_oper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshLampState();
				ll_opersetting.setBackgroundResource(R.drawable.a009);
				ll_oper_sv.setVisibility(View.VISIBLE);
				ll_setting_sv.setVisibility(View.GONE);
				
			}
		});
		btn_setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshLampState();
				ll_opersetting.setBackgroundResource(R.drawable.a002);
				ll_oper_sv.setVisibility(View.GONE);
				ll_setting_sv.setVisibility(View.VISIBLE);
			}
		});
		
		// Toggles the settings lamp list; when expanding, a pending isLampsfreshflag rebuilds both
		// lamp lists first and is cleared.
		rl_lamp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (lamps_ex) {
					ll_lamps.setVisibility(View.GONE);
					sep_lamps.setVisibility(View.GONE);
					img_lamp_arrow.setImageResource(R.drawable.a008);
				} else {
					if(GlobalData.isLampsfreshflag){
						GlobalData.isLampsfreshflag = false;
						refrehLamps();
					}
					ll_lamps.setVisibility(View.VISIBLE);
					sep_lamps.setVisibility(View.VISIBLE);
					img_lamp_arrow.setImageResource(R.drawable.a028);
					
					
				}
				lamps_ex = !lamps_ex;
			}
		});
		/**
		 * 执行灯的界面
		 */
		op_rl_lamp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same toggle for the operation lamp list; lamps_ex and op_lamps_ex are tracked
				// apart, though refrehLamps rebuilds both lists.
				if (op_lamps_ex) {
					op_ll_lamp.setVisibility(View.GONE);
					op_sep_lamp.setVisibility(View.GONE);
					op_img_lamp_arrow.setImageResource(R.drawable.a008);
				} else {
					if(GlobalData.isLampsfreshflag){
						GlobalData.isLampsfreshflag = false;
						refrehLamps();
					}
					op_ll_lamp.setVisibility(View.VISIBLE);
					op_sep_lamp.setVisibility(View.VISIBLE);
					op_img_lamp_arrow.setImageResource(R.drawable.a028);
				}
				op_lamps_ex=!op_lamps_ex;
			}
			
		});
		
		
		op_rl_lamp_group.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if (op_lamp_group_ex) {
					op_ll_lamp_group.setVisibility(View.GONE);
					op_sep_lamp_group.setVisibility(View.GONE);
					img_op_lamp_group_arrow.setImageResource(R.drawable.a008);
				} else {
					// isLampGroupsfreshflag is not cleared here, so every expansion rebuilds the
					// group rows until onResume clears it.
					if(GlobalData.isLampGroupsfreshflag){
						refrehLampGroups();
					}
					op_ll_lamp_group.setVisibility(View.VISIBLE);
					op_sep_lamp_group.setVisibility(View.VISIBLE);
					img_op_lamp_group_arrow.setImageResource(R.drawable.a028);
				}
				op_lamp_group_ex=!op_lamp_group_ex;
			}
			
		});
		
		
		op_rl_scene.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Scenes are not rebuilt on expanding; only onResume rebuilds them.
				if (op_scene_ex) {
					op_ll_scene.setVisibility(View.GONE);
					op_sep_scene.setVisibility(View.GONE);
					img_op_scene_arrow.setImageResource(R.drawable.a008);
				} else {
					
					op_ll_scene.setVisibility(View.VISIBLE);
					op_sep_scene.setVisibility(View.VISIBLE);
					img_op_scene_arrow.setImageResource(R.drawable.a028);
				}
				op_scene_ex=!op_scene_ex;
			}
			
		});
		op_rl_music.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (op_music_ex) {
					op_ll_music.setVisibility(View.GONE);
					op_sep_music.setVisibility(View.GONE);
					op_img_music_arrow.setImageResource(R.drawable.a008);
				} else {
					// Music rows are rebuilt on expanding only when the flag is set, and clearing
					// it lets later expansions keep the existing rows.
					if(GlobalData.isMainMusicGroupsfreshflag){
						GlobalData.isMainMusicGroupsfreshflag = false;
						refrehMusics();
					}
					op_ll_music.setVisibility(View.VISIBLE);
					op_sep_music.setVisibility(View.VISIBLE);
					op_img_music_arrow.setImageResource(R.drawable.a028);
				}
				op_music_ex=!op_music_ex;
			}
			
		});
		
	}
	
	
	
	/**
	 * 本activity查找组件
	 */
	private void findViewByIds() {
		rl_search = (RelativeLayout)findViewById(R.id.rl_search);
		rl_lamp_group = (RelativeLayout)findViewById(R.id.rl_lamp_group);
		rl_scene = (RelativeLayout)findViewById(R.id.rl_scene);
		rl_music = (RelativeLayout)findViewById(R.id.rl_music);
		
		rl_lamp = (RelativeLayout)findViewById(R.id.rl_lamp);
		
		btn_oper = (Button)findViewById(R.id.btn_oper);
		btn_setting = (Button)findViewById(R.id.btn_setting);
		ll_opersetting = (LinearLayout)findViewById(R.id.ll_opersetting);
		
		sep_lamps = findViewById(R.id.sep_lamps);
		ll_lamps = (LinearLayout)findViewById(R.id.ll_lamps);
		img_lamp_arrow = (ImageView)findViewById(R.id.img_lamp_arrow);
		
		ll_oper_sv = (LinearLayout)findViewById(R.id.ll_oper_sv);
		ll_setting_sv = (LinearLayout)findViewById(R.id.ll_setting_sv);
		// Starts on the settings page; onCreate switches to the operation page through showOpPage.
		ll_oper_sv.setVisibility(View.GONE);
		ll_setting_sv.setVisibility(View.VISIBLE);
		
		// Each init call fills the container looked up just before it and relies on inflater and
		// lp60h already set in onCreate.
		initLLLamps();
		op_rl_lamp=(RelativeLayout)findViewById(R.id.op_rl_lamp);
		op_sep_lamp=findViewById(R.id.op_sep_lamp);
		op_ll_lamp=(LinearLayout)findViewById(R.id.op_ll_lamp);
		op_img_lamp_arrow = (ImageView)findViewById(R.id.op_img_lamp_arrow);
		initOpLLLamps();
				
		op_rl_lamp_group=(RelativeLayout)findViewById(R.id.op_rl_lamp_group);
		op_sep_lamp_group=findViewById(R.id.op_sep_lamp_group);
		op_ll_lamp_group=(LinearLayout)findViewById(R.id.op_ll_lamp_group);
		img_op_lamp_group_arrow = (ImageView)findViewById(R.id.img_op_lamp_group_arrow);
		initOpLampGroup();
		
		op_rl_scene=(RelativeLayout)findViewById(R.id.op_rl_scene);
		op_sep_scene=findViewById(R.id.op_sep_scene);
		op_ll_scene=(LinearLayout)findViewById(R.id.op_ll_scene);
		img_op_scene_arrow = (ImageView)findViewById(R.id.img_op_scene_arrow);
		initOpScene();
		
		
		op_rl_music=(RelativeLayout)findViewById(R.id.op_rl_music);
		op_sep_music=findViewById(R.id.op_sep_music);
		op_ll_music=(LinearLayout)findViewById(R.id.op_ll_music);
		op_img_music_arrow=(ImageView)findViewById(R.id.op_img_music_arrow);
		initOpMusic();
		
		// initBind needs both bind views looked up first.
		rl_bind = (RelativeLayout)findViewById(R.id.rl_bind);
		img_bind = (ImageView)findViewById(R.id.img_bind);
		initBind();
	}
	ImageView img_bind;
	RelativeLayout rl_bind;
	/**
	 * The bind icon mirrors the static GlobalData.isbindflag. A click sends bind or unbind
	 * commands to every light and flips the flag at once, without waiting for any write; each
	 * light's result arrives later as its own toast.
	 */
	void initBind(){
		
		if(GlobalData.isbindflag){
			img_bind.setImageResource(R.drawable.a033);
		}else{
			img_bind.setImageResource(R.drawable.a034);
		}
		rl_bind.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(GlobalData.isbindflag){					
					img_bind.setImageResource(R.drawable.a034);
					unBindAll();
				}else{
					img_bind.setImageResource(R.drawable.a033);
					BindAll();
				}
				GlobalData.isbindflag=!GlobalData.isbindflag;
			}
		});
	}
	
	
	/**
	 * One BindRunnable thread per light; they run in no fixed order and each posts its own result,
	 * so N lights give N toasts.
	 */
	void BindAll(){
		for(Map<String,Object> map:gldt.getCurLightState()){
			new Thread(new BindRunnable(map,true)).start();
		}
	}
	void unBindAll(){
		for(Map<String,Object> map:gldt.getCurLightState()){
			new Thread(new BindRunnable(map,false)).start();
		}
	}
	/**
	 * Builds and writes one bind or unbind command for one light; lights with no LightCon or GATT
	 * client are skipped with no toast. The command is 12 bytes: light type, a status byte, six
	 * zero payload bytes, then the four GlobalData.BindingAddr bytes, and bind and unbind differ
	 * only in the status byte.
	 */
	class BindRunnable implements Runnable{
		Map<String,Object> light_map;
		boolean isBind;
		String light_mac;
		BindRunnable(Map<String,Object> map,boolean isBind){
			light_map = map;
			this.isBind = isBind;
			light_mac = (String)map.get("light_mac");
		}
		@Override
		public void run() {
			LightCon lightcon = gldt.getLightCons().get(light_mac);
			if(lightcon == null){
				Log.w(TAG,"lightcon is null:"+light_mac);
				return;
			}
			if (lightcon.mBluetoothGatt == null) return;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			byte[] cmd;
			String str_type = (String)light_map.get("light_type");
			// light_type is stored as a numeric string and parsed here to become the first command
			// byte.
			int type = Integer.parseInt(str_type);
			if(isBind){
				
			    cmd = new byte[]{(byte) type,	// Type
						(byte) 0x20,		// Status
						(byte) 0x00,		// RGB-R
						(byte) 0x00,		// RGB-G
						(byte) 0x00,		// RGB-B
						(byte) 0x00,		// RGB-W
						(byte) 0x00,		// RGB-C
						(byte) 0x00,		// DIM
						(GlobalData.BindingAddr[0]),
				        (GlobalData.BindingAddr[1]),
				        (GlobalData.BindingAddr[2]),
				        (GlobalData.BindingAddr[3])
				        
				};
			}else{
				cmd = new byte[]{(byte) type,		// Type
						(byte) 0x21,		// Status
						(byte) 0x00,		// RGB-R
						(byte) 0x00,		// RGB-G
						(byte) 0x00,		// RGB-B
						(byte) 0x00,		// RGB-W
						(byte) 0x00,		// RGB-C
						(byte) 0x00,		// DIM
						(GlobalData.BindingAddr[0]),
				        (GlobalData.BindingAddr[1]),
				        (GlobalData.BindingAddr[2]),
				        (GlobalData.BindingAddr[3])
				};
			}
			
			Message msg = new Message();
			msg.obj = null;
			// writeToEE03 reports success as a boolean; obj stays null because these toasts need
			// no row position.
			if(lightcon.writeToEE03(cmd)){			
				if(isBind){
					msg.what=SelfMessage.MSG_BIND_SUCCESS;
				}else{
					msg.what=SelfMessage.MSG_UNBIND_SUCCESS;
				}
			}else{				
				if(isBind){
					msg.what=SelfMessage.MSG_BIND_FAIL;
				}else{
					msg.what=SelfMessage.MSG_UNBIND_FAIL;
				}
			}
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 开始播放音乐
	 * @param start_pos
	 */
	void startMusic(int start_pos) {
		// Does nothing when start_pos is already the current group; pausing and resuming that
		// group go through BtnStartOrStopOnClickListener.
		if (curPosG != start_pos) {
			// Highlights the chosen row and greys every other one.
			for(int i=0;i<holder_music.length;i++){
				if(i!=start_pos){
					holder_music[i].tv_name.setTextColor(0xffaaaaaa);
					holder_music[i].img.setImageResource(R.drawable.a024);
					holder_music[i].btn_next.setImageResource(R.drawable.m_right1);
					holder_music[i].btn_prior.setImageResource(R.drawable.m_left1);
					holder_music[i].btn_start_stop.setImageResource(R.drawable.m_middle1);
				}else{
					holder_music[i].tv_name.setTextColor(0xff000000);
					holder_music[i].img.setImageResource(R.drawable.a026);
					holder_music[i].btn_next.setImageResource(R.drawable.m_right2);
					holder_music[i].btn_prior.setImageResource(R.drawable.m_left2);
					holder_music[i].btn_start_stop.setImageResource(R.drawable.m_middle2);
				}
			}
			
			registerPhoneServer();
			
			// Both lists are rebuilt from the group's stored ID strings; every listed music ID
			// must resolve through getMusicById, whose map is read directly, while light IDs
			// become the maps that excuteBrightness drives.
			curMusicPaths.clear();
			music_maps.clear();
			//取出当前音乐组中所有的音乐路径与灯ids
			String str_music_ids = (String) gldt.getMusicGroups().get(start_pos).get("music_group_musics");
			List<Integer> music_ids = BleUtils.getIdsfromString(str_music_ids);
			String str_light_ids = (String) gldt.getMusicGroups().get(start_pos).get("music_group_lights");
			List<Integer> light_ids = BleUtils.getIdsfromString(str_light_ids);
			String path;
			for(int id:music_ids){
				path = (String) gldt.getMusicById(id).get("music_path");
				curMusicPaths.add(path);
			}
			for(int id:light_ids){
				Map<String,Object> map_light = gldt.getLightById(id);
				music_maps.add(map_light);
			}
			// A newly chosen group always starts from its first track.
			music_pos_in=0;
			curPosG=start_pos;
			// The first group starts the player thread, and so does a group after it has ended.
			// Otherwise later groups only raise changMusic, and the running thread picks up the
			// refilled lists within about 500 ms.
			if(thread_music==null || !thread_music.isAlive()){
				thread_music = new Thread(new ExecuteMusicRunnable());
				thread_music.start();
			}else{
				changMusic=true;
			}
		}
	}
	/**
	 * Created by startMusic, again once it has ended; null means no group has been played yet.
	 */
	Thread thread_music;
	
	/**
	 * Re-reads the current group's light IDs on every capture and rebuilds music_maps only when
	 * the number of IDs differs from the cached list, so edits that keep the count keep the cached
	 * maps. curPosG must be a valid group index, which startMusic sets before the player thread
	 * starts.
	 */
	void updateMusicLights(){
		String str_light_ids = (String) gldt.getMusicGroups().get(curPosG).get("music_group_lights");
		List<Integer> light_ids = BleUtils.getIdsfromString(str_light_ids);
		if(light_ids.size() != music_maps.size()){
			music_maps.clear();
			for(int id:light_ids){
				Map<String,Object> map_light = gldt.getLightById(id);
				music_maps.add(map_light);
			}
		}
	}
	/**
	 * Called from the visualizer about ten times a second, and with 250 when a call rings. Each
	 * call advances the shared colour one step, then starts one BrightnessSeekBarRunnable thread
	 * per music light with level p.
	 */
	void excuteBrightness(int p){
		updateMusicLights();
		changeMusicRGB();
		for(int i=0;i<music_maps.size();i++){
			Map<String,Object> map = music_maps.get(i);
			new Thread(new BrightnessSeekBarRunnable(i*1,map,p)).start();
		}
	}
	
	/**
	 * Starting colour of the music walk; changeMusicRGB comes back to exactly these values after a
	 * full cycle.
	 */
	final static int MUSIC_R_INIT = 249;
	final static int MUSIC_G_INIT = 12;
	final static int MUSIC_B_INIT = 12;
	int music_r = MUSIC_R_INIT;
	int music_g = MUSIC_G_INIT;
	int music_b = MUSIC_B_INIT;
	/**
	 * Six-phase colour walk: each call moves one channel by 20 and changes phase once that channel
	 * passes its bound. Phase 0 raises blue, 1 lowers red, 2 raises green, 3 lowers blue, 4 raises
	 * red, 5 lowers green. From 249,12,12, blue needs 12 calls to reach 252 and leave phase 0,
	 * then red falls to 9 in 12 calls; every phase takes 12 calls, so the colour returns to
	 * 249,12,12 after 72 calls, with channels staying within 9..252.
	 */
	void changeMusicRGB(){
		if(RGB_change_state == 0){
			music_b+=20;
			RGB_change_state = music_b <= 240 ? 0 : 1;
		}else 
		
		if(RGB_change_state == 1){
			music_r-=20;
			RGB_change_state =  music_r < 22 ? 2 : 1;
		}else 
		
		if(RGB_change_state == 2){
			music_g+=20;
			RGB_change_state =  music_g > 240 ? 3 : 2;
		}else 
		
		if(RGB_change_state == 3){
			music_b-=20;
			RGB_change_state =  music_b < 22 ? 4 : 3;
		}else 
		
		if(RGB_change_state == 4){
			music_r+=20;
			RGB_change_state =  music_r > 240 ? 5 : 4;
		}else 
		
		if(RGB_change_state == 5){
			music_g-=20;
			RGB_change_state =  music_g < 22 ? 0 : 5;
		}
		Log.w(TAG, "music_r:"+music_r+",music_g:"+music_g+"music_b:"+music_b);
	}
	
	/**
	 * 初始化音乐component
	 */
	LayoutInflater inflater;
	/**
	 * One holder per music group, in gldt.getMusicGroups() order; replaced whenever initOpMusic
	 * runs.
	 */
	Holder_Music[] holder_music;
	/**
	 * Appends one row per music group to op_ll_music, with prior, play/pause and next buttons
	 * bound to the row index. When that group is already current (curPosG equals the index) the
	 * row is drawn highlighted and the middle icon follows mp.isPlaying(), so a rebuild keeps the
	 * playing state visible; mp must exist in that case.
	 */
	void initOpMusic() {
		List<Map<String, Object>> curMusicGroupInfo = gldt.getMusicGroups();
		holder_music = new Holder_Music[curMusicGroupInfo.size()];
		for (int i = 0; i < curMusicGroupInfo.size(); ++i) {
			Map<String, Object> map = curMusicGroupInfo.get(i);	
			LinearLayout ll_music = (LinearLayout) inflater.inflate(R.layout.ll_op_music, null);
			op_ll_music.addView(ll_music);
			holder_music[i] = new Holder_Music();
			holder_music[i].img = (ImageView) ll_music.findViewById(R.id.img);
			holder_music[i].tv_name = (TextView)ll_music.findViewById(R.id.tv_name);
			holder_music[i].btn_prior = (ImageButton)ll_music.findViewById(R.id.btn_prior);
			holder_music[i].btn_start_stop = (ImageButton)ll_music.findViewById(R.id.btn_start_stop);
			holder_music[i].btn_next = (ImageButton)ll_music.findViewById(R.id.btn_next);
			holder_music[i].tv_name.setText((String) map.get("music_group_name"));
			holder_music[i].btn_prior.setOnClickListener(new BtnPriorOnClickListener(i));
			holder_music[i].btn_next.setOnClickListener(new BtnNextOnClickListener(i));
			holder_music[i].btn_start_stop.setOnClickListener(new BtnStartOrStopOnClickListener(i));
			if(curPosG==i){
				if (mp.isPlaying()) {
				    holder_music[i].btn_start_stop.setImageResource(R.drawable.m_middle2);
				}else{
					holder_music[i].btn_start_stop.setImageResource(R.drawable.m_middle3);
				}
				holder_music[i].tv_name.setTextColor(0xff000000);
				holder_music[i].img.setImageResource(R.drawable.a026);
				holder_music[i].btn_next.setImageResource(R.drawable.m_right2);
				holder_music[i].btn_prior.setImageResource(R.drawable.m_left2);
			}
		}
	}
	class Holder_Music {
		ImageView img;
		TextView tv_name;
		ImageButton  btn_prior;
		ImageButton  btn_start_stop;
		ImageButton  btn_next;
	}
	/**
	 * Acts only on the playing group: advances music_pos_in with wrap-around and raises
	 * changMusic, and the player thread switches to that track within about 500 ms.
	 */
	class BtnNextOnClickListener implements View.OnClickListener{
		int p;
		BtnNextOnClickListener(int p){
			this.p = p;
		}
		@Override
		public void onClick(View v) {
			if(curPosG==p){
				music_pos_in++;
				if(music_pos_in>=curMusicPaths.size()){
					music_pos_in=0;
				}
				changMusic = true;
			}
		}
	}
/**
 * Steps back with wrap-around, so index 0 of three tracks becomes 2; buttons of other groups do
 * nothing.
 */
class BtnPriorOnClickListener implements View.OnClickListener{
		int p;
		BtnPriorOnClickListener(int p){
			this.p = p;
		}
		@Override
		public void onClick(View v) {
			if(curPosG==p){
				music_pos_in--;
				if(music_pos_in<0){
					music_pos_in=curMusicPaths.size()-1;
				}
				changMusic = true;		
			}
		}
	}
	
	/**
	 * A press on another group's button starts that group. On the current group it toggles the
	 * player: pausing also unregisters the phone receiver and shows the paused icon, resuming
	 * registers it again.
	 */
	class BtnStartOrStopOnClickListener implements View.OnClickListener{
		int p;
		BtnStartOrStopOnClickListener(int p){
			this.p = p;
		}
		
		@Override
		public void onClick(View v) {
			if(curPosG!=p){
				startMusic(p);
				return;
			}
			if(mp!=null){
				if (mp.isPlaying()) {
					mp.pause();
					unregisterPhoneServer();
					((ImageButton)v).setImageResource(R.drawable.m_middle3);
				}else{
					mp.start();
					registerPhoneServer();
					((ImageButton)v).setImageResource(R.drawable.m_middle2);
				}
			}
		}
	}
	/**
	 * Starts the music group at the stored position; startMusic ignores it when that group is
	 * already current.
	 */
	class executeMusicOnClickListener implements View.OnClickListener{
		int start_pos = 0;
		executeMusicOnClickListener(int p){
			this.start_pos = p;
		}
		@Override
		public void onClick(View v) {
			startMusic(start_pos);
		}
	}
	
	
	
	
	/**
	 * Appends one row per scene to op_ll_scene; each row's listener keeps its position for
	 * highlighting and its scene_id for execution.
	 */
	void initOpScene(){
		List<Map<String, Object>> curSceneInfo = gldt.getScenes();
		holder_scene = new ViewHolder_Scene[curSceneInfo.size()];
		for (int i = 0; i < curSceneInfo.size(); ++i) {
			Map<String, Object> map = curSceneInfo.get(i);	
			LinearLayout ll_scene = (LinearLayout) inflater.inflate(R.layout.ll_op_lamp_scene, null);
			op_ll_scene.addView(ll_scene);
			holder_scene[i] = new ViewHolder_Scene();
			holder_scene[i].img = (ImageView) ll_scene.findViewById(R.id.img);
			holder_scene[i].tv_name = (TextView)ll_scene.findViewById(R.id.tv_name);
			holder_scene[i].tv_name.setText((String) map.get("scene_name"));
			ll_scene.setOnClickListener(new executeSceneOnClickListener(i, (Integer)map.get("scene_id")));
		}
	}
	/**
	 * Clears the rows first because initOpScene only appends.
	 */
	void refreshOpScenes(){
		op_ll_scene.removeAllViews();
		initOpScene();
	}
	class executeSceneOnClickListener implements View.OnClickListener{
		int scene_id;
		int pos;
		executeSceneOnClickListener(int pos,int scene_id){
			this.scene_id = scene_id;
			this.pos = pos;
		}
		
		
		@Override
		public void onClick(View v) {
			// Greys every scene row, then highlights the clicked one; the highlight is lost when
			// the rows are rebuilt.
			for(ViewHolder_Scene holder:holder_scene){
				holder.img.setImageResource(R.drawable.a010);
				holder.tv_name.setTextColor(0xffaaaaaa);
			}
			holder_scene[pos].img.setImageResource(R.drawable.a017);
			holder_scene[pos].tv_name.setTextColor(0xff000000);
			executeScene(scene_id);
		}
	}
	
	/**
	 * Reads the scene's light IDs and starts one ExecuteSceneRunnable thread per light that still
	 * exists; IDs with no light map are skipped. The scene itself must exist, since its map is
	 * read directly.
	 */
	void executeScene(int scene_id){
		List<Integer> list = Scene.getLightIds((String)gldt.getSceneById(scene_id).get("scene_lights"));
		for(int i=0;i<list.size();i++){
			int id = list.get(i);
			Map<String,Object> map_light = gldt.getLightById(id);
			if(map_light==null) continue;
			new Thread(new ExecuteSceneRunnable(mContext,i*1, (String)map_light.get("light_mac"), scene_id,(String)map_light.get("light_type"))).start();
		}
	}
		
	
	/**
	 * initOpLampGroup only appends, so the old rows are removed first.
	 */
	void refrehLampGroups(){
		op_ll_lamp_group.removeAllViews();
		initOpLampGroup();
	}
	
	/**
	 * 执行界面，灯组
	 */
	ViewHolder_LampGroup[] holder_op_lampgroups;
	/**
	 * Builds one row per group and picks its controls from the group's lights. A group with a type
	 * 1 or 4 light opens GroupRegulation on click. Otherwise a type 2 light gives it brightness
	 * and warm sliders (holder type 1), and type 3 lights alone give one brightness slider (holder
	 * type 2). Slider rows are added right after the group row, hidden, and shown by LampGroupEx.
	 */
	void initOpLampGroup() {
		List<Map<String, Object>> groups = gldt.getGroups();
		int len = groups.size();
		holder_op_lampgroups = new ViewHolder_LampGroup[len];
		for (int i = 0; i < len; ++i) {
			//set ll_lamp_group
			LinearLayout ll_lamp_group =
					(LinearLayout) inflater.inflate(R.layout.ll_op_lamp_group, null);
			op_ll_lamp_group.addView(ll_lamp_group);
			
			//set ViewHolder_LampGroup
			holder_op_lampgroups[i] = new ViewHolder_LampGroup();
			TextView tv_name = (TextView)ll_lamp_group.findViewById(R.id.tv_name);
			tv_name.setText((String) groups.get(i).get("group_name"));
			
			// The light list comes from the group's stored group_lights string via
			// Group.getLightIds.
			Map<String, Object> group_data = gldt.getGroupById((Integer) groups.get(i).get("group_id"));
			List<Integer> light_ids = Group.getLightIds((String) group_data.get("group_lights"));
			
			
			

			boolean isRGBEnable = false;
			boolean isWhiteFlag = false;
			boolean isDCTFlag = false;

			int g_bright = 0;
			int g_dct = 0;
			// Scanning stops at the first type 1 or 4 light. Starting slider values come from the
			// last type 2 or 3 light scanned; a type 2 light missing either value gives brightness
			// 0 and warm 0.
			for(int id:light_ids){
				Map<String,Object> map = gldt.getLightById(id);
				if(map==null) continue;

				if(map.get("light_type").equals("1")||map.get("light_type").equals("4")){
					isRGBEnable=true;
					break;
				}
				if(map.get("light_type").equals("2")){
					isWhiteFlag=true;
					isDCTFlag=true;
					g_dct = 0;
					try {
						g_bright = (Integer)map.get("light_brightness");
						g_dct = (Integer)map.get("light_warm_color");
					} catch (Exception e) {
						g_bright = 0;
					}
				}
				if(map.get("light_type").equals("3")){
					isWhiteFlag=true;
					g_bright = 0;
					try {
						g_bright = (Integer)map.get("light_brightness");
					} catch (Exception e) {
					}
				}
			}
			// Holder type numbers describe the slider layout, not a light type: 1 is brightness
			// plus warm, 2 is brightness only.
			if(!isRGBEnable){
				if(isWhiteFlag&&isDCTFlag){
					holder_op_lampgroups[i].rl_seek_dct1 = (RelativeLayout) inflater.inflate(R.layout.rl_seakbar, null);
					holder_op_lampgroups[i].rl_seek_dct2 = (RelativeLayout) inflater.inflate(R.layout.rl_seakbar1, null);
					holder_op_lampgroups[i].rl_seek_dct1.setLayoutParams(lp60h);
					holder_op_lampgroups[i].rl_seek_dct2.setLayoutParams(lp60h);
					holder_op_lampgroups[i].seekbar_w = (SeekBar) holder_op_lampgroups[i].rl_seek_dct1.findViewById(R.id.seekbar);
					// Group sliders end at 254, the scale BrightnessSeekBarRunnable divides by.
					holder_op_lampgroups[i].seekbar_w.setMax(254);
					holder_op_lampgroups[i].seekbar_d = (SeekBar) holder_op_lampgroups[i].rl_seek_dct2.findViewById(R.id.seekbar);
					holder_op_lampgroups[i].dct_sep = inflater.inflate(R.layout.sep, null);
					
					op_ll_lamp_group.addView(holder_op_lampgroups[i].rl_seek_dct1);
					op_ll_lamp_group.addView(holder_op_lampgroups[i].dct_sep);
					op_ll_lamp_group.addView(holder_op_lampgroups[i].rl_seek_dct2);

					holder_op_lampgroups[i].seekbar_w.setMax(254);
					holder_op_lampgroups[i].seekbar_d.setMax(254);
					

					holder_op_lampgroups[i].seekbar_w.setProgress(g_bright);
					holder_op_lampgroups[i].seekbar_d.setProgress(g_dct);
					holder_op_lampgroups[i].rl_seek_dct1.setVisibility(View.GONE);
					holder_op_lampgroups[i].rl_seek_dct2.setVisibility(View.GONE);
					holder_op_lampgroups[i].type = 1;
					// Listeners are attached after setProgress, so setting the starting values
					// here sends nothing to the lights.
					holder_op_lampgroups[i].seekbar_w.setOnSeekBarChangeListener(new BrightnessSeakBarChangedListener(light_ids));
					holder_op_lampgroups[i].seekbar_d.setOnSeekBarChangeListener(new WarmSeakBarChangedListener(light_ids));
				}else{
					if (isWhiteFlag) {
						holder_op_lampgroups[i].rl_seek_dct1 = (RelativeLayout) inflater.inflate(R.layout.rl_seakbar, null);
						holder_op_lampgroups[i].rl_seek_dct1.setLayoutParams(lp60h);
						holder_op_lampgroups[i].seekbar_w = (SeekBar) holder_op_lampgroups[i].rl_seek_dct1.findViewById(R.id.seekbar);
						holder_op_lampgroups[i].seekbar_w.setMax(250);
						
						op_ll_lamp_group.addView(holder_op_lampgroups[i].rl_seek_dct1);
						holder_op_lampgroups[i].seekbar_w.setMax(254);

						holder_op_lampgroups[i].seekbar_w.setProgress(g_bright);
						holder_op_lampgroups[i].rl_seek_dct1.setVisibility(View.GONE);
						holder_op_lampgroups[i].type = 2;
						holder_op_lampgroups[i].seekbar_w.setOnSeekBarChangeListener(new BrightnessSeakBarChangedListener(light_ids));
					}
					
				}
				// A group with neither type 2 nor type 3 lights still gets LampGroupEx, with
				// holder type 0 and no sliders; its click takes the brightness-only branch, finds
				// no slider, catches the error and returns.
				ll_lamp_group.setOnClickListener(new LampGroupEx(i,light_ids));
			}
			if(isRGBEnable){
				ll_lamp_group.setOnClickListener(new GoToGroupRegulation((Integer) groups.get(i).get("group_id")));
			}

		}
	}
	
	/**
	 * Toggles a group's slider rows; ex is true when the next click expands. Expanding re-reads
	 * the group's lights so the sliders show current values, and because the slider listeners
	 * ignore fromUser, any value change made here by setProgress is also sent to every light in
	 * the group.
	 */
	class LampGroupEx implements View.OnClickListener{
		boolean ex = true;
		int p;
		List<Integer> light_ids;
		LampGroupEx(int p,List<Integer> light_ids){
			this.p = p;
			this.light_ids = light_ids;
		}
		@Override
		public void onClick(View v) {
			if(holder_op_lampgroups[p].type == 1){
				if(ex){

					try {
						holder_op_lampgroups[p].rl_seek_dct1.setVisibility(View.VISIBLE);
						holder_op_lampgroups[p].rl_seek_dct2.setVisibility(View.VISIBLE);
						holder_op_lampgroups[p].dct_sep.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						return;
					}

					
					int g_bright;
					int g_dct;
					// Type 3 lights seen before the first type 2 light set the brightness slider;
					// the first type 2 light sets both sliders and ends the scan.
					for(int id:light_ids){
						Map<String,Object> map = gldt.getLightById(id);
						if(map==null) continue;
						if(map.get("light_type").equals("2")){
							g_bright = 0;
							g_dct = 0;
							try {
								g_bright = (Integer)map.get("light_brightness");
								g_dct = (Integer)map.get("light_warm_color");
							} catch (Exception e) {
								g_bright = 0;
							}
							holder_op_lampgroups[p].seekbar_w.setProgress(g_bright);
							holder_op_lampgroups[p].seekbar_d.setProgress(g_dct);
							break;
						}
						if(map.get("light_type").equals("3")){
							g_bright = 0;
							try {
								g_bright = (Integer)map.get("light_brightness");
							} catch (Exception e) {
							}
							holder_op_lampgroups[p].seekbar_w.setProgress(g_bright);
						}
					}

				}else{
					holder_op_lampgroups[p].rl_seek_dct1.setVisibility(View.GONE);
					holder_op_lampgroups[p].rl_seek_dct2.setVisibility(View.GONE);
					holder_op_lampgroups[p].dct_sep.setVisibility(View.GONE);
				}
				}else{
					if(ex){
						try {
							holder_op_lampgroups[p].rl_seek_dct1.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							return;
						}
						// Brightness-only rows take their value from the first type 2 or 3 light
						// found.
						for(int id:light_ids){
							Map<String,Object> map = gldt.getLightById(id);
							if(map==null) continue;
							int g_bright;
							if(map.get("light_type").equals("2")){
								g_bright = 0;
								try {
									g_bright = (Integer)map.get("light_brightness");
								} catch (Exception e) {
								}
								holder_op_lampgroups[p].seekbar_w.setProgress(g_bright);
								break;
							}
							if(map.get("light_type").equals("3")){
								g_bright = 0;
								try {
									g_bright = (Integer)map.get("light_brightness");
								} catch (Exception e) {
								}
								holder_op_lampgroups[p].seekbar_w.setProgress(g_bright);
								break;
							}
						}

					}else{
						holder_op_lampgroups[p].rl_seek_dct1.setVisibility(View.GONE);
					}
				}
				// Not reached when an expand fails, so the next click tries to expand again.
				ex=!ex;

		}
	};

	/**
	 * Every progress change, by the user or by setProgress, goes to all lights of the group, one
	 * thread per light.
	 */
	class BrightnessSeakBarChangedListener implements SeekBar.OnSeekBarChangeListener{
		List<Integer> light_ids;
		BrightnessSeakBarChangedListener(List<Integer> light_ids){
			this.light_ids = light_ids;
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Log.w(TAG, "onProgressChanged:"+progress);
			excuteBrightness4group(progress,light_ids);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
	}

	/**
	 * IDs with no light map are skipped; each remaining light gets its own
	 * BrightnessSeekBarRunnable with the slider value.
	 */
	void excuteBrightness4group(int p,List<Integer> light_ids){
		for(int i=0;i<light_ids.size();++i){
			int id = light_ids.get(i);
			Map<String,Object> map = gldt.getLightById(id);
			if(map==null) continue;
			new Thread(new BrightnessSeekBarRunnable(i*1,map, p)).start();
		}
	}
	/**
	 * Only type 2 lights take warm values; other lights in the group are left alone.
	 */
	void excuteWarm4group(int p,List<Integer> light_ids){
		for(int i=0;i<light_ids.size();++i){
			int id = light_ids.get(i);
			Map<String,Object> map = gldt.getLightById(id);
			if(map==null) continue;
			if(map.get("light_type").equals("2")){
				new Thread(new DCTWarmSeekBarRunnable(mContext,(String) map.get("light_mac"), p)).start();
			}
		}


	}

	/**
	 * Builds and writes one 12-byte brightness command for a light, shared by the music visualizer
	 * and the group brightness sliders. The first byte is the light type and the last four are
	 * GlobalData.BindingAddr. Any exception, such as a missing map value, is logged and drops the
	 * command.
	 */
	class BrightnessSeekBarRunnable implements Runnable{
		String type;
		int progress;
		int delay;
		String light_mac;
		Map<String,Object> map;
		BrightnessSeekBarRunnable(int p,Map<String,Object> map,int progress){
			if(map!=null){
				this.light_mac = (String) map.get("light_mac");
				this.progress = progress;
				this.delay = p;
				this.map = map;
				type = (String) map.get("light_type");
			}
		}
		@Override
		public void run() {
			LightCon lightcon = gldt.getLightCons().get(light_mac);
			if (lightcon == null) {
				Log.w(TAG, "lightcon is null:"+light_mac);
				return;
			}
			if (lightcon.mBluetoothGatt == null) return;

			long nowt = System.currentTimeMillis();
			if(rgblastchange==-1){
				rgblastchange=nowt;
			}else{
				if(nowt-rgblastchange>1000){
					rgblastchange=nowt;
				}
			}
			
			byte[] cmd=null;
			try {
				// Each music channel is scaled by progress/254: with music_r 249 and progress 127,
				// r is 127*249/254 = 124. The unscaled colour is stored in the light's map.
				if(type.equals("1")){
					int r0 = music_r;
					int g0 = music_g;
					int b0 = music_b;
					
					//按进度条的亮度（0~254）缩放颜色
					int r = progress*r0/254;
					int g = progress*g0/254;
					int b = progress*b0/254;

					cmd = new byte[]{
							(byte) 0x01,	// Type
							(byte) 0x03,				// Status
							(byte) r,			// R
							(byte) g,			// G
							(byte) b,			// B
							(byte) 0x00,			// W
							(byte) progress,			// Gross
							(byte) 0x00,			// DIM
							(GlobalData.BindingAddr[0]),
							(GlobalData.BindingAddr[1]),
							(GlobalData.BindingAddr[2]),
							(GlobalData.BindingAddr[3])
					};
					gldt.getLightByMac(light_mac).put("light_rgb_r", r0);
					gldt.getLightByMac(light_mac).put("light_rgb_g", g0);
					gldt.getLightByMac(light_mac).put("light_rgb_b", b0);
				}else if(type.equals("3")){

					 cmd = new byte[]{
							(byte) 0x03,	// Type
							(byte) 0x01,	// Status
							(byte) progress,			// White
							(byte) 0x00,			
							(byte) 0x00,			
							(byte) 0x00,			
							(byte) 0x00,			
							(byte) 0x00,			
							(GlobalData.BindingAddr[0]),
							(GlobalData.BindingAddr[1]),
							(GlobalData.BindingAddr[2]),
							(GlobalData.BindingAddr[3])
					};

				}else if(type.equals("2")){
					// Splits the level between cold and warm by the stored light_cold_color share:
					// with cold_color 100 and progress 200, cold is 200*100/254 = 78 and warm is
					// 200*154/254 = 121. Progress is held between 1 and DCTLight.MAX_BRIGHTNESS,
					// channels under 5 become 0, and if both end at 0 nothing is sent and the
					// stored brightness stays as it was.
					int cold_color = (Integer) map.get("light_cold_color");
					int newvalue_warm = 254-cold_color;
					int newvalue_cold = cold_color;
					if(progress == 0){
						progress=1;
					}
					if(progress>DCTLight.MAX_BRIGHTNESS) progress=DCTLight.MAX_BRIGHTNESS;
					int cold = progress*newvalue_cold/254;
					int warm = progress*newvalue_warm/254;
					if(cold<5) cold=0;
					if(cold>254) cold=254;
					if(warm<5) warm=0;
					if(warm>254) warm=254;
					cmd = new byte[]{
							(byte) 0x02,	// Type
							(byte) 0x02,				// Status
							(byte) cold,			// Cold
							(byte) warm,			// Warm
							(byte) 0x00,
							(byte) 0x00,			
							(byte) 0x00,			
							(byte) 0x00,			
							(GlobalData.BindingAddr[0]),
							(GlobalData.BindingAddr[1]),
							(GlobalData.BindingAddr[2]),
							(GlobalData.BindingAddr[3])
					};
					if(cold==0&&warm==0){
						return;
					}

				}else if(type.equals("4")){

					// Same colour scaling as type 1, with the light's stored light_brightness_w
					// sent unchanged in the eighth byte.
					int r0 = music_r;
					int g0 = music_g;
					int b0 = music_b;
					int white = (Integer) map.get("light_brightness_w");

					int r = progress*r0/254;
					int g = progress*g0/254;
					int b = progress*b0/254;
					
				    	cmd = new byte[]{
								(byte) 0x04,	// Type
								(byte) 0x03,				// Status
								(byte) r,			// R
								(byte) g,			// G
								(byte) b,			// B
								(byte) 0x00,			// W
								(byte) progress,			// Gross
								(byte) white,			// DIM
								(GlobalData.BindingAddr[0]),
								(GlobalData.BindingAddr[1]),
								(GlobalData.BindingAddr[2]),
								(GlobalData.BindingAddr[3])
						};
					
					gldt.getLightByMac(light_mac).put("light_rgb_r", r0);
					gldt.getLightByMac(light_mac).put("light_rgb_g", g0);
					gldt.getLightByMac(light_mac).put("light_rgb_b", b0);
				}
				
				
				lightcon.writeToEE03(cmd);

				// The sent level is stored after the write call whatever it returned, so sliders
				// and group rows show it.
				gldt.getLightByMac(light_mac).put("light_brightness", progress);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Like the brightness listener, sends every change, setProgress ones included, to the group's
	 * type 2 lights.
	 */
	class WarmSeakBarChangedListener implements SeekBar.OnSeekBarChangeListener{
		List<Integer> light_ids;
		WarmSeakBarChangedListener(List<Integer> light_ids){
			this.light_ids = light_ids;
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Log.w(TAG, "onProgressChanged:"+progress);
			excuteWarm4group(progress,light_ids);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
	}
	
	/**
	 * 执行界面场景的holder
	 */
	ViewHolder_Scene[] holder_scene = null;
	
	/**
	 * Opens GroupRegulation with the group_id extra; attached to groups that contain a type 1 or 4
	 * light.
	 */
	class GoToGroupRegulation implements View.OnClickListener{
		int group_id;
		
		GoToGroupRegulation(int group_id){
			this.group_id = group_id;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, GroupRegulation.class);
			intent.putExtra("group_id", group_id);
			mContext.startActivity(intent);
		}
		
	}
	
	/**
	 * 刷新指定的编辑界面灯
	 */
	void refrehLamps(){
		// Both lamp lists are cleared and rebuilt together, which keeps holder_lamps and
		// holder_op_lamps the same length and order; LLLampOnClickListener and refreshLampState
		// rely on that.
		ll_lamps.removeAllViews();
		op_ll_lamp.removeAllViews();
		initLLLamps();
		initOpLLLamps();
	}
	
	/**
	 * 刷新指定的编辑音乐
	 */
	void refrehMusics(){
		// Clears first because initOpMusic only appends.
		op_ll_music.removeAllViews();
		initOpMusic();
	}
	
	/**
	 * 初始化执行界面的灯
	 */
	ViewHolder_Lamp[] holder_op_lamps;
	/**
	 * Settings-page rows; index i matches entry i of gldt.getCurLightState() at the last rebuild,
	 * and the reconnect messages use that index.
	 */
	ViewHolder_Lamp[] holder_lamps;
	/**
	 * Appends one row per light to op_ll_lamp: name, an icon chosen by light type when online or a
	 * grey offline icon, then hidden slider rows for type 2 (brightness and warm) and type 3
	 * (brightness) lights, then a separator. Slider listeners are attached only to lights online
	 * at build time, after setProgress, so the starting value is not sent; these rows have no
	 * progress spinner.
	 */
	void initOpLLLamps() {
		List<Map<String, Object>> curLightState = gldt.getCurLightState();
		int len = curLightState.size();
		holder_op_lamps = new ViewHolder_Lamp[len];
		for (int i = 0; i < len; ++i) {
			Map<String, Object> map = curLightState.get(i);
			
			LinearLayout ll_lamp =
					(LinearLayout) inflater.inflate(R.layout.ll_lamp, null);
			holder_op_lamps[i] = new ViewHolder_Lamp();
			holder_op_lamps[i].light_mac = (String) map.get("light_mac");

			holder_op_lamps[i].btn_reconnect = (Button) ll_lamp.findViewById(R.id.btn_reconnect);
			holder_op_lamps[i].img = (ImageView)ll_lamp.findViewById(R.id.img);
			holder_op_lamps[i].tv_name = (TextView)ll_lamp.findViewById(R.id.tv_name);
			holder_op_lamps[i].tv_name.setText((String) map.get("light_name"));
			if(map.get("light_state")!=null&&Light.LIGHT_STATE_ON_LINE==(Integer)map.get("light_state")){
				if("1".equals(map.get("light_type"))){
					holder_op_lamps[i].img.setImageResource(R.drawable.a021);
				}else if("4".equals(map.get("light_type"))){
					holder_op_lamps[i].img.setImageResource(R.drawable.a050);
				}else if("2".equals(map.get("light_type"))){
					holder_op_lamps[i].img.setImageResource(R.drawable.a022);
				}else if("3".equals(map.get("light_type"))){
					holder_op_lamps[i].img.setImageResource(R.drawable.a014);
				}
				holder_op_lamps[i].tv_name.setTextColor(0xff000000);
			}else{
				holder_op_lamps[i].img.setImageResource(R.drawable.a031);
				holder_op_lamps[i].tv_name.setTextColor(0xffaaaaaa);
			}
			op_ll_lamp.addView(ll_lamp);
			
				if("1".equals(map.get("light_type"))){
					holder_op_lamps[i].type = "1";
				}else if("4".equals(map.get("light_type"))){
					holder_op_lamps[i].type = "4";
				}else if("2".equals(map.get("light_type"))){
					holder_op_lamps[i].rl_seek_dct1 = (RelativeLayout) inflater.inflate(R.layout.rl_seakbar, null);
					holder_op_lamps[i].rl_seek_dct2 = (RelativeLayout) inflater.inflate(R.layout.rl_seakbar1, null);
					holder_op_lamps[i].rl_seek_dct1.setLayoutParams(lp60h);
					holder_op_lamps[i].rl_seek_dct2.setLayoutParams(lp60h);
					holder_op_lamps[i].seekbar_w = (SeekBar) holder_op_lamps[i].rl_seek_dct1.findViewById(R.id.seekbar);
					holder_op_lamps[i].seekbar_w.setMax(DCTLight.MAX_BRIGHTNESS);
					holder_op_lamps[i].seekbar_d = (SeekBar) holder_op_lamps[i].rl_seek_dct2.findViewById(R.id.seekbar);
					holder_op_lamps[i].dct_sep = inflater.inflate(R.layout.sep, null);

					op_ll_lamp.addView(holder_op_lamps[i].rl_seek_dct1);
					op_ll_lamp.addView(holder_op_lamps[i].dct_sep);
					op_ll_lamp.addView(holder_op_lamps[i].rl_seek_dct2);
					
					holder_op_lamps[i].rl_seek_dct1.setVisibility(View.GONE);
					holder_op_lamps[i].rl_seek_dct2.setVisibility(View.GONE);
					holder_op_lamps[i].type = "2";
					if(map.get("light_state")!=null&&Light.LIGHT_STATE_ON_LINE==(Integer)map.get("light_state")){
						// An online type 2 light must have light_brightness and light_warm_color
						// set, as both are unboxed here.
						holder_op_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						holder_op_lamps[i].seekbar_d.setProgress((Integer) map.get("light_warm_color"));
						holder_op_lamps[i].seekbar_w.setOnSeekBarChangeListener(new DCTBrightSeakBarChangedListener(mContext,(String) map.get("light_mac")));
						holder_op_lamps[i].seekbar_d.setOnSeekBarChangeListener(new DCTWarmSeakBarChangedListener(mContext,(String) map.get("light_mac")));
					}
				
					
				}else if("3".equals(map.get("light_type"))){
					holder_op_lamps[i].rl_seek_w = (RelativeLayout)
							inflater.inflate(R.layout.rl_seakbar, null);
					holder_op_lamps[i].rl_seek_w.setLayoutParams(lp60h);
					holder_op_lamps[i].seekbar_w = (SeekBar) holder_op_lamps[i].rl_seek_w
							.findViewById(R.id.seekbar);
					holder_op_lamps[i].seekbar_w.setMax(WhiteLight.MAX_BRIGHTNESS);
					op_ll_lamp.addView(holder_op_lamps[i].rl_seek_w);
					
					holder_op_lamps[i].rl_seek_w.setVisibility(View.GONE);
					holder_op_lamps[i].type = "3";
					if(map.get("light_state")!=null&&Light.LIGHT_STATE_ON_LINE==(Integer)map.get("light_state")){
						holder_op_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						holder_op_lamps[i].seekbar_w.setOnSeekBarChangeListener(new WhiteSeakBarChangedListener(mContext,(String) map.get("light_mac")));
					}
					
				}
				op_ll_lamp.addView(inflater.inflate(R.layout.sep, null));
			
			// false marks the operation list, where clicks open regulation screens or toggle
			// sliders; the settings list passes true.
			ll_lamp.setOnClickListener(new LLLampOnClickListener(i,false));
			holder_op_lamps[i].btn_reconnect.setOnClickListener(new ReconnectOnClickListener(i));
		}
	}
	
	/**
	 * Settings-page twin of initOpLLLamps, appending to ll_lamps; its rows also get a progress
	 * spinner, a reconnect button shown only for offline lights, and a long-press menu for rename
	 * and delete.
	 */
	void initLLLamps() {
		List<Map<String, Object>> curLightState = gldt.getCurLightState();
		int len = curLightState.size();
		holder_lamps = new ViewHolder_Lamp[len];
		for (int i = 0; i < len; ++i) {
			Map<String, Object> map = curLightState.get(i);
			
			LinearLayout ll_lamp = (LinearLayout) inflater.inflate(R.layout.ll_lamp, null);
			holder_lamps[i] = new ViewHolder_Lamp();
			holder_lamps[i].light_mac = (String) map.get("light_mac");

			holder_lamps[i].btn_reconnect = (Button) ll_lamp.findViewById(R.id.btn_reconnect);
			holder_lamps[i].pb_reconnect = (ProgressBar) ll_lamp.findViewById(R.id.pb_reconnect);
			holder_lamps[i].img = (ImageView)ll_lamp.findViewById(R.id.img);
			holder_lamps[i].tv_name = (TextView)ll_lamp.findViewById(R.id.tv_name);
			holder_lamps[i].tv_name.setText((String) map.get("light_name"));
			if(map.get("light_state")!=null&&Light.LIGHT_STATE_ON_LINE==(Integer)map.get("light_state")){
				if("1".equals(map.get("light_type"))){
					holder_lamps[i].img.setImageResource(R.drawable.a021);
				}else if("4".equals(map.get("light_type"))){
					holder_lamps[i].img.setImageResource(R.drawable.a050);
				}else if("2".equals(map.get("light_type"))){
					holder_lamps[i].img.setImageResource(R.drawable.a022);
				}else if("3".equals(map.get("light_type"))){
					holder_lamps[i].img.setImageResource(R.drawable.a014);
				}
				holder_lamps[i].tv_name.setTextColor(0xff000000);
			}else{
				holder_lamps[i].img.setImageResource(R.drawable.a031);
				holder_lamps[i].tv_name.setTextColor(0xffaaaaaa);
			}
			ll_lamps.addView(ll_lamp);
			
				if("1".equals(map.get("light_type"))){
					holder_lamps[i].type = "1";
				}else if("4".equals(map.get("light_type"))){
					holder_lamps[i].type = "4";
				}else if("2".equals(map.get("light_type"))){
					holder_lamps[i].rl_seek_dct1 = (RelativeLayout) inflater.inflate(R.layout.rl_seakbar, null);
					holder_lamps[i].rl_seek_dct2 = (RelativeLayout) inflater.inflate(R.layout.rl_seakbar1, null);
					holder_lamps[i].rl_seek_dct1.setLayoutParams(lp60h);
					holder_lamps[i].rl_seek_dct2.setLayoutParams(lp60h);
					holder_lamps[i].seekbar_w = (SeekBar) holder_lamps[i].rl_seek_dct1.findViewById(R.id.seekbar);
					holder_lamps[i].seekbar_w.setMax(DCTLight.MAX_BRIGHTNESS);
					holder_lamps[i].seekbar_d = (SeekBar) holder_lamps[i].rl_seek_dct2.findViewById(R.id.seekbar);
					holder_lamps[i].dct_sep = inflater.inflate(R.layout.sep, null);

					ll_lamps.addView(holder_lamps[i].rl_seek_dct1);
					ll_lamps.addView(holder_lamps[i].dct_sep);
					ll_lamps.addView(holder_lamps[i].rl_seek_dct2);
					
					holder_lamps[i].rl_seek_dct1.setVisibility(View.GONE);
					holder_lamps[i].rl_seek_dct2.setVisibility(View.GONE);
					holder_lamps[i].type = "2";
					if(map.get("light_state")!=null&&Light.LIGHT_STATE_ON_LINE==(Integer)map.get("light_state")){
						holder_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						holder_lamps[i].seekbar_w.setOnSeekBarChangeListener(new DCTBrightSeakBarChangedListener(mContext,(String) map.get("light_mac")));
						holder_lamps[i].seekbar_d.setProgress((Integer) map.get("light_warm_color"));
						holder_lamps[i].seekbar_d.setOnSeekBarChangeListener(new DCTWarmSeakBarChangedListener(mContext,(String) map.get("light_mac")));
					}
					
					
				}else if("3".equals(map.get("light_type"))){
					holder_lamps[i].rl_seek_w = (RelativeLayout)
							inflater.inflate(R.layout.rl_seakbar, null);
					holder_lamps[i].rl_seek_w.setLayoutParams(lp60h);
					holder_lamps[i].seekbar_w = (SeekBar) holder_lamps[i].rl_seek_w
							.findViewById(R.id.seekbar);
					holder_lamps[i].seekbar_w.setMax(WhiteLight.MAX_BRIGHTNESS);
					ll_lamps.addView(holder_lamps[i].rl_seek_w);
					holder_lamps[i].rl_seek_w.setVisibility(View.GONE);
					holder_lamps[i].type = "3";
					// Only this type 3 setup is guarded, so a missing brightness skips that
					// light's listener instead of stopping the whole build.
					try {
						if(map.get("light_state")!=null&&Light.LIGHT_STATE_ON_LINE==(Integer)map.get("light_state")){
							holder_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
							holder_lamps[i].seekbar_w.setOnSeekBarChangeListener(new WhiteSeakBarChangedListener(mContext,(String) map.get("light_mac")));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			if(map.get("light_state")!=null&&(Integer)map.get("light_state")==Light.LIGHT_STATE_ON_LINE){
				holder_lamps[i].btn_reconnect.setVisibility(View.GONE);
			}else{
				holder_lamps[i].btn_reconnect.setVisibility(View.VISIBLE);
			}
			ll_lamps.addView(inflater.inflate(R.layout.sep, null));
			
			ll_lamp.setOnClickListener(new LLLampOnClickListener(i,true));
			holder_lamps[i].btn_reconnect.setOnClickListener(new ReconnectOnClickListener(i));
			ll_lamp.setOnLongClickListener(new LLLampOnLongClickListener(i));
		}
	}
	
	/**
	 * On either list, clicking a light that is offline or has no state yet closes its old GATT
	 * client, installs a new LightCon and starts ConnectRunnable after 20 ms. Only on the
	 * operation list does an online light then open RGBRegulation (type 1) or RGBWRegulation (type
	 * 4) with its MAC, or toggle its slider rows (types 2 and 3).
	 */
	class LLLampOnClickListener implements View.OnClickListener{
		int pos;
		boolean issetting;
		LLLampOnClickListener(int p,boolean issetting){
			this.pos = p;
			this.issetting = issetting;
		}
		
		@Override
		public void onClick(View v) {
			// The MAC comes from holder_lamps even for the operation list, which works because
			// both arrays are built from the same light list in the same order.
			String light_mac = holder_lamps[pos].light_mac;
			ViewHolder_Lamp holder;
			if(issetting){
				holder=holder_lamps[pos];
			}else{
				holder=holder_op_lamps[pos];
			}
			Map<String, Object> map = gldt.getLightByMac(holder.light_mac);
			if(map.get("light_state")==null||Light.LIGHT_STATE_OFF_LINE==(Integer)map.get("light_state")){
				try {
					// Errors while closing a missing client are ignored; the reconnect proceeds
					// either way.
					gldt.getLightCons().get(light_mac).mBluetoothGatt.close();
				} catch (Exception e) {
				}
				gldt.getLightCons().put((String) map.get("light_mac"), new LightCon());
				new Thread(new ConnectRunnable(light_mac,20)).start();
				Log.i(TAG,"reconnect to"+light_mac);
			}
			
			/*
			 * 添加显示拖动控件，并跳到RGB调控界面
			 * */
			if(!issetting){
				if(map.get("light_state")!=null&&Light.LIGHT_STATE_ON_LINE==(Integer)map.get("light_state")){
					if("1".equals(holder.type)){
						Intent intent = new Intent(mContext, RGBRegulation.class);
						intent.putExtra("light_mac", holder_lamps[pos].light_mac);
						mContext.startActivity(intent);
					}else if("4".equals(holder.type)){
						Intent intent = new Intent(mContext, RGBWRegulation.class);
						intent.putExtra("light_mac", holder_lamps[pos].light_mac);
						mContext.startActivity(intent);
						
					}else if("2".equals(holder_lamps[pos].type)){
						if(holder.rl_seek_dct1.getVisibility()!=View.VISIBLE){	
							holder.rl_seek_dct1.setVisibility(View.VISIBLE);
							holder.rl_seek_dct2.setVisibility(View.VISIBLE);
							holder.dct_sep.setVisibility(View.VISIBLE);
						}else{
							holder.rl_seek_dct1.setVisibility(View.GONE);
							holder.rl_seek_dct2.setVisibility(View.GONE);
							holder.dct_sep.setVisibility(View.GONE);
							
						}
						
					}else if("3".equals(holder_lamps[pos].type)){
						if(holder.rl_seek_w.getVisibility()!=View.VISIBLE){	
							holder.rl_seek_w.setVisibility(View.VISIBLE);
						}else{
							holder.rl_seek_w.setVisibility(View.GONE);
							
						}
					}
					
				}
			}
		}

	}
	
	/**
	 * Opens the rename/delete dialog for the row, centred and (screenWidthDip - 50) dp wide in
	 * pixels: with screenWidthDip 360 and densityDPI 320 that is 310*320/160 = 620 px. Returning
	 * true keeps the long press from also counting as a click.
	 */
	class LLLampOnLongClickListener implements View.OnLongClickListener{
		int pos;
		LLLampOnLongClickListener(int p){
			this.pos = p;
		}
		
		@Override
		public boolean onLongClick(View v) {
			LocalRecordsLCDialog dialog = new LocalRecordsLCDialog(mContext,R.style.dialog1,pos);
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.gravity = Gravity.CENTER;	
			lp.width = (gldt.screenWidthDip-50)*gldt.densityDPI/160;
			dialog.getWindow().setAttributes(lp);
			
			dialog.show();
			return true;
		}

	};
	
	/**
	 * Binds the generic records dialog to one light by list position; the title is read at
	 * construction, so it shows the name as it was when the dialog opened.
	 */
	class LocalRecordsLCDialog extends RecordsLCDialog{

		int pos;
		String title;
		public LocalRecordsLCDialog(Context context, int theme,int p) {
			super(context, theme);
			pos = p;
			title = (String) gldt.getCurLightState().get(pos).get("light_name");
		}

		@Override
		public void dealModify() {
			showInputNameDialog(pos);
		}

		@Override
		public void dealDel() {
			
			// Rows are rebuilt and the GATT connection dropped only when deleteLight succeeds; on
			// failure nothing changes.
			String light_mac = (String) gldt.getCurLightState().get(pos).get("light_mac");
			if(gldt.deleteLight(mContext, light_mac)){
				refrehLamps();
				DisConnectDevice(light_mac);
			}
		}

		@Override
		public void setTitle(TextView v) {
			v.setText(title);
		}

		@Override
		public void setModifyName(Button b) {
			b.setText(BleString.str_rename);
			b.setVisibility(View.VISIBLE);
		}

		@Override
		public void setDeleteName(Button b) {
			b.setText(BleString.str_delete);
		}
		
	}
	
	/**
	 * 修改灯的名字，开启一个自定义窗口
	 * @param pos
	 */
	void showInputNameDialog(int pos){
		// Uses the same width formula as the long-press dialog.
		LocalInputNameDialog dialog = new LocalInputNameDialog(mContext,R.style.dialog1,pos);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.gravity = Gravity.CENTER;	
		lp.width = (gldt.screenWidthDip-50)*gldt.densityDPI/160;
		dialog.getWindow().setAttributes(lp);
		
		dialog.show();
	}
	/**
	 * Renames the light at list position pos with the text the user enters.
	 */
	class LocalInputNameDialog extends InputNameDialog{
		int pos;
		public LocalInputNameDialog(Context context, int theme,int p) {
			super(context, theme);
			pos = p;
		}

		@Override
		public void dealOk(String light_name) {
			String light_mac = (String) gldt.getCurLightState().get(pos).get("light_mac");
			// Only the exact empty string is rejected here; a name made of spaces passes this
			// check.
			if("".equals(light_name)){
				Toast.makeText(mContext, BleString.invalid_light_name, Toast.LENGTH_SHORT).show();
				return;
			}
			else{
				// Names are compared trimmed against every light, including the one being renamed,
				// so keeping the current name is reported as already existing; the name is saved
				// as typed, untrimmed.
				for(Map<String,Object> map:gldt.getCurLightState()){
					if(light_name.trim().equals(map.get("light_name").toString().trim())){
						Toast.makeText(mContext, BleString.light_group_name_existed, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				 if(gldt.updatelightname(mContext, light_mac, light_name)){
					 Toast.makeText(mContext, BleString.rename_success, Toast.LENGTH_SHORT).show();
				 }
			}
			// Rows are rebuilt after an update attempt whatever updatelightname returned, but not
			// after the rejections above.
			refrehLamps();
			
		}

		@Override
		public void setTitle(TextView t) {
			t.setText(BleString.input_light_name);
		}
	}
	/**
	 * 断开指定灯的连接
	 */
	void DisConnectDevice(String light_mac) {
		// After closing, the MAC maps to null in getLightCons, so later lookups for it return null
		// instead of a holder; a light with no GATT client keeps its holder.
		if(gldt.getLightCons().get(light_mac).mBluetoothGatt!=null){
			gldt.getLightCons().get(light_mac).mBluetoothGatt.disconnect();
			gldt.getLightCons().get(light_mac).mBluetoothGatt.close();
			gldt.getLightCons().put(light_mac, null);
		}
	}
	
	/**
	 * 按当前状态刷新所有灯的显示
	 * */
	void refreshLampState(){
		// Redraws both lamp lists in place from GlobalData without rebuilding them; the handler
		// runs it on MSG_REFRESH_LAMP_STATE. Rows past holder_lamps.length are skipped, and any
		// exception silently ends the rest of the pass.
		try {
			List<Map<String, Object>> curLightState = gldt.getCurLightState();
			int len = curLightState.size();
			for (int i = 0; i < len&&i<holder_lamps.length; ++i) {
				Map<String, Object> map = curLightState.get(i);
				
				if(map.get("light_state")!=null&&Light.LIGHT_STATE_ON_LINE==(Integer)map.get("light_state")){
					if("1".equals(map.get("light_type"))){
						holder_op_lamps[i].img.setImageResource(R.drawable.a021);
						holder_lamps[i].img.setImageResource(R.drawable.a021);
					}else if("4".equals(map.get("light_type"))){
						holder_op_lamps[i].img.setImageResource(R.drawable.a050);
						holder_lamps[i].img.setImageResource(R.drawable.a050);
					}else if("2".equals(map.get("light_type"))){
						holder_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						holder_lamps[i].seekbar_d.setProgress((Integer) map.get("light_warm_color"));
						
						holder_op_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						holder_op_lamps[i].seekbar_d.setProgress((Integer) map.get("light_warm_color"));
						holder_op_lamps[i].img.setImageResource(R.drawable.a022);
						holder_lamps[i].img.setImageResource(R.drawable.a022);
						holder_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						// Fresh listeners are attached after the values are set, which also covers
						// rows built while the light was offline; setProgress on a row that
						// already had a listener fires it when the value changes.
						holder_lamps[i].seekbar_w.setOnSeekBarChangeListener(new DCTBrightSeakBarChangedListener(mContext,(String) map.get("light_mac")));
						holder_lamps[i].seekbar_d.setProgress((Integer) map.get("light_warm_color"));
						holder_lamps[i].seekbar_d.setOnSeekBarChangeListener(new DCTWarmSeakBarChangedListener(mContext,(String) map.get("light_mac")));
						holder_op_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						holder_op_lamps[i].seekbar_w.setOnSeekBarChangeListener(new DCTBrightSeakBarChangedListener(mContext,(String) map.get("light_mac")));
						holder_op_lamps[i].seekbar_d.setProgress((Integer) map.get("light_warm_color"));
						holder_op_lamps[i].seekbar_d.setOnSeekBarChangeListener(new DCTWarmSeakBarChangedListener(mContext,(String) map.get("light_mac")));
					}else if("3".equals(map.get("light_type"))){
						holder_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						
						holder_op_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						holder_op_lamps[i].img.setImageResource(R.drawable.a014);
						holder_lamps[i].img.setImageResource(R.drawable.a014);
						holder_op_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						holder_op_lamps[i].seekbar_w.setOnSeekBarChangeListener(new WhiteSeakBarChangedListener(mContext,(String) map.get("light_mac")));
						holder_lamps[i].seekbar_w.setProgress((Integer) map.get("light_brightness"));
						holder_lamps[i].seekbar_w.setOnSeekBarChangeListener(new WhiteSeakBarChangedListener(mContext,(String) map.get("light_mac")));
					}
					holder_op_lamps[i].tv_name.setTextColor(0xff000000);
					holder_lamps[i].tv_name.setTextColor(0xff000000);
					holder_lamps[i].btn_reconnect.setVisibility(View.GONE);
				}else{
					// Offline lights are greyed, show the reconnect button and have their
					// operation-page sliders hidden; listeners already attached stay in place.
					holder_op_lamps[i].img.setImageResource(R.drawable.a031);
					holder_op_lamps[i].tv_name.setTextColor(0xffaaaaaa);
					holder_lamps[i].img.setImageResource(R.drawable.a031);
					holder_lamps[i].tv_name.setTextColor(0xffaaaaaa);
					holder_lamps[i].btn_reconnect.setVisibility(View.VISIBLE);
					if("1".equals(map.get("light_type"))){
						
					}else if("2".equals(map.get("light_type"))){
						holder_op_lamps[i].rl_seek_dct1.setVisibility(View.GONE);
						holder_op_lamps[i].rl_seek_dct2.setVisibility(View.GONE);
						holder_op_lamps[i].dct_sep.setVisibility(View.GONE);
					}else if("3".equals(map.get("light_type"))){
						holder_op_lamps[i].rl_seek_w.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
		
	/**
	 * Toggles a reconnect for row p: with no entry in reconnectMap it starts ReconnectRunnable and
	 * shows the spinner; with one running it asks it to stop and shows the button again at once.
	 */
	class ReconnectOnClickListener implements View.OnClickListener{
		int p;
		ReconnectOnClickListener(int p){
			this.p = p;
		}
		@Override
		public void onClick(View v) {
			String light_mac = holder_lamps[p].light_mac;
			if(reconnectMap.get(light_mac)==null){
				ReconnectRunnable runnable = new ReconnectRunnable(light_mac,0,p);
				new Thread(runnable).start();
				reconnectMap.put(light_mac, runnable);
				Message msg = new Message();
				msg.obj = p;
				msg.what = SelfMessage.MSG_RECONNECTING;
				handler.sendMessage(msg);
			}else{
				reconnectMap.get(light_mac).setReturn(true);
				Message msg = new Message();
				msg.obj = p;
				msg.what = SelfMessage.MSG_RECONNECT_FAIL;
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * MAC to running ReconnectRunnable; the runnable puts null when it ends, so a null value means
	 * no reconnect is in progress for that light.
	 */
	Map<String,ReconnectRunnable> reconnectMap = new HashMap<String,ReconnectRunnable>();
	/**
	 * Retries a light's connection until EE03 is found or the user cancels: each attempt closes
	 * the old GATT client, clears its services and connects with a new
	 * SearchBluetoothGattCallback, waiting up to 5000 ms. A timed-out attempt returns the permit
	 * and starts over. Missing device, cancel and success each post a result for row p and clear
	 * the reconnectMap entry.
	 */
	class ReconnectRunnable implements Runnable{
		/**
		 * Set from the main thread through setReturn and checked only while waiting for services,
		 * so a cancel takes effect once the attempt holds the permit.
		 */
		boolean retrunflag = false;
		/**
		 * Marks a timed-out attempt so the outer loop retries; reset before that retry.
		 */
		boolean flag = false;
		String light_mac;
		int delay;
		int p;
		ReconnectRunnable(String light_mac,int delay,int p){
			this.light_mac = light_mac;
			this.delay = delay;
			this.p = p;
		}
		public void setReturn(boolean r){
			this.retrunflag = r;
		}
		@Override
		public void run() {
			while(true){
				// Each attempt holds the connect permit, as ConnectRunnable does. The paths below
				// give it back, and ServicesAfter does once EE03 is found.
				_semaphore.acquireUninterruptibly();
				long startl = System.currentTimeMillis();
				BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
				while(!mBluetoothAdapter.isEnabled()){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Needs an existing LightCon whose device was filled in by an earlier
				// ConnectRunnable.
				if (gldt.getLightCons().get(light_mac).device == null) {
		            Log.w(TAG, "Device not found.  Unable to connect.");
		            _semaphore.release();
					Message msg = new Message();
					msg.obj = p;
					msg.what = SelfMessage.MSG_RECONNECT_FAIL;
					handler.sendMessage(msg);
					reconnectMap.put(light_mac, null);
					return;
		        }
				
				gldt.getLightCons().get(light_mac).mBluetoothGatt.disconnect();
				gldt.getLightCons().get(light_mac).mBluetoothGatt.close();
				gldt.getLightCons().get(light_mac).clearServer();
				BluetoothGattCallback mGattCallback  =new SearchBluetoothGattCallback(light_mac);
				
				gldt.getLightCons().get(light_mac).mBluetoothGatt = 
						gldt.getLightCons().get(light_mac).device.connectGatt(mContext, true, mGattCallback);
				while(!(((SearchBluetoothGattCallback)mGattCallback).initflag)){
					if(retrunflag){
						_semaphore.release();
						Message msg = new Message();
						msg.obj = p;
						msg.what = SelfMessage.MSG_RECONNECT_FAIL;
						handler.sendMessage(msg);
						reconnectMap.put(light_mac, null);
						return;
					}
					try {
						Thread.sleep(50);
						long nowl = System.currentTimeMillis();
						// Timed from just after acquiring the permit, so waiting for Bluetooth
						// counts against the 5000 ms.
						if(nowl-startl>5000){
							_semaphore.release();
							flag = true;
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(flag){
					flag = false;
				}else{
					break;
				}
			}
			// Reached only after EE03 was found; MSG_RECONNECT_SUCCESS hides both the button and the
			// spinner.
			Message msg = new Message();
			msg.obj = p;
			msg.what = SelfMessage.MSG_RECONNECT_SUCCESS;
			handler.sendMessage(msg);
			reconnectMap.put(light_mac, null);
			
		}
	}
	
	/**
	 * Icon and name of one operation-page scene row, recoloured when a scene is chosen.
	 */
	class ViewHolder_Scene{
		ImageView img;
		TextView tv_name;
	}
	
	/**
	 * Per-connection GATT callback for one light, created by ConnectRunnable and
	 * ReconnectRunnable. The platform calls it on a Binder thread, so view updates go through the
	 * handler while light state is written straight into the GlobalData maps.
	 */
	class SearchBluetoothGattCallback extends BluetoothGattCallback{
		String light_mac;
		/**
		 * Becomes true when EE03 is found; the connecting thread polls it to stop waiting.
		 */
		boolean initflag = false;
		SearchBluetoothGattCallback(String light_mac){
			this.light_mac = light_mac;
		}
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				
				// Discovery starts only while isServerOn() is false; the disconnect branch below
				// calls clearServer.
				if(!gldt.getLightCons().get(light_mac).isServerOn()){
					// Attempts to discover services after successful connection.
					Log.i(TAG, "Attempting to start service discovery:");
					gldt.getLightCons().get(light_mac).mBluetoothGatt.discoverServices();
				}
				
				// The first light to connect after all lights went offline starts one
				// NeedReconnectRunnable sweep and clears the flag.
				if(alldisconnectflag){
					System.out.println("NeedReconnectRunnable start");
					new Thread(new NeedReconnectRunnable()).start();
					alldisconnectflag = false;
				}
				
				
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				// A disconnect marks the light offline, asks the main thread to redraw, then
				// checks whether every light is now offline.
				gldt.getLightCons().get(light_mac).clearServer();
				gldt.getLightByMac(light_mac).put("light_state",Light.LIGHT_STATE_OFF_LINE);
				Message msg = new Message();
				msg.obj = null;
				msg.what = SelfMessage.MSG_REFRESH_LAMP_STATE;
				handler.sendMessage(msg);
				checkAllLightIsDisconnected();
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {

				// Looks only at the first service whose UUID string equals GattAttributes.CC02 and
				// stores its EE01, EE02 and EE03 characteristics in ee_char under those names.
				// Finding EE03 ends the connecting thread's wait and starts ServicesAfter so setup
				// continues off this callback thread. UUID.toString gives lower-case text, so the
				// constants must be in that form to match.
				List<BluetoothGattService> gattServices = gldt.getLightCons().get(light_mac).mBluetoothGatt.getServices();
				for (BluetoothGattService gattService : gattServices) {
					String uuid = gattService.getUuid().toString();
					if(!uuid.equals(GattAttributes.CC02)){
						continue;
					}
					Log.w(TAG, "find CCO2: ");

					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
		
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						
						String cuuid = gattCharacteristic.getUuid().toString();
						if(cuuid.equals(GattAttributes.EE01)){
							Log.w(TAG, "find EE01: ");
							gldt.getLightCons().get(light_mac).ee_char.put("EE01", gattCharacteristic);
						}
						if(cuuid.equals(GattAttributes.EE02)){
							Log.w(TAG, "find EE02: ");
							gldt.getLightCons().get(light_mac).ee_char.put("EE02", gattCharacteristic);
						}
						if(cuuid.equals(GattAttributes.EE03)){
							Log.w(TAG, "find EE03: ");
							gldt.getLightCons().get(light_mac).ee_char.put("EE03", gattCharacteristic);
							initflag = true;
							new Thread(new ServicesAfter(light_mac)).start();
						}
						
						
						
					}
					// Stops after the first CC02 service.
					break;
				}
				
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onCharacteristicRead received: " + status);
			}
			Log.w(TAG, "onCharacteristicRead received: " + status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Decodes a status report from the light; byte 0 is the light type and picks the
			// layout, and channel bytes are read as unsigned 0..255. Reports of types 1 to 4 mark
			// the light online and set isLampsfreshflag; any report, known type or not, posts
			// MSG_REFRESH_LAMP_STATE.
			Log.w(TAG, "characteristic.getUuid: "+characteristic.getUuid().toString());
			byte[] rbyte=characteristic.getValue();
			BleUtils.printByte(rbyte);
			//处理灯返回的状态数据
			switch (rbyte[0]){
			case 1 : 
				int r=rbyte[2]<0? rbyte[2]+256:rbyte[2];
				int g=rbyte[3]<0? rbyte[3]+256:rbyte[3];
				int b=rbyte[4]<0? rbyte[4]+256:rbyte[4];
				int bright=rbyte[6]<0? rbyte[6]+256:rbyte[6];
				
				// Brightness is 255 minus byte 6, and each colour is 255 minus its byte, scaled to
				// that brightness: with byte 6 at 155 and a red byte of 205, brightness is 100 and
				// red is 50*255/100 = 127. Byte 6 at 255 gives brightness 0, the division throws
				// and all three colours stay 255.
				int brightness_a = 255 - bright;
				int rgb_r = 255;
				int rgb_g = 255;
				int rgb_b = 255;
				try {
					rgb_r = (255-r)*255/brightness_a;
					rgb_g = (255-g)*255/brightness_a;
					rgb_b = (255-b)*255/brightness_a;
				} catch (Exception e) {
				}
				
				gldt.getLightByMac(light_mac).put("light_brightness", brightness_a);
				gldt.getLightByMac(light_mac).put("light_rgb_r", rgb_r);
				gldt.getLightByMac(light_mac).put("light_rgb_g", rgb_g);
				gldt.getLightByMac(light_mac).put("light_rgb_b", rgb_b);
				gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
				GlobalData.isLampsfreshflag = true;
				break;
			case 2:
				int cold=rbyte[2]<0? rbyte[2]+256:rbyte[2];
				int warm=rbyte[3]<0? rbyte[3]+256:rbyte[3];
				// Brightness is the sum of both channels taken from 255, and each colour is its
				// share of it: with cold 155 and warm 205, brightness is 100 + 50 = 150,
				// cold_color 100*255/150 = 170 and warm_color 50*255/150 = 85. Both bytes at 255
				// give 0, the divisions throw, and cold_color stays 255 while warm_color stays 0.
				int bright1=255-cold+255-warm;

				int cold_color = 255;
				try {
					cold_color = (255-cold)*255/bright1;
				} catch (Exception e) {
				}
				int warm_color = 0;
				
				try {
					warm_color = (255-warm)*255/bright1;
				} catch (Exception e) {
				}
				gldt.getLightByMac(light_mac).put("light_brightness", bright1);
				gldt.getLightByMac(light_mac).put("light_cold_color", cold_color);
				
				gldt.getLightByMac(light_mac).put("light_warm_color", warm_color);
				gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
				GlobalData.isLampsfreshflag = true;
				break;
			case 3:
				int power=rbyte[2]<0? rbyte[2]+256:rbyte[2];
				// Brightness is 255 minus byte 2, so a byte of 55 gives 200.
				gldt.getLightByMac(light_mac).put("light_brightness", 255-power);
				gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
				GlobalData.isLampsfreshflag = true;
				break;
				
			case 4:
				int rgbw_a1=rbyte[2]<0? rbyte[2]+256:rbyte[2];
				int rgbw_a2=rbyte[3]<0? rbyte[3]+256:rbyte[3];
				int rgbw_a3=rbyte[4]<0? rbyte[4]+256:rbyte[4];
				int rgbw_wb=rbyte[6]<0? rbyte[6]+256:rbyte[6];
				int rgbw_wc=rbyte[7]<0? rbyte[7]+256:rbyte[7];
				
				// Same as type 1 using bytes 2 to 4 and 6, plus a white brightness of 255 minus
				// byte 7.
				int brightness_rgbw_a = 255 - rgbw_wb;
				int brightness_rgbw_w = 255 - rgbw_wc;
				int rgbw_r = 255;
				int rgbw_g = 255;
				int rgbw_b = 255;
				try {
					rgbw_r = (255-rgbw_a1)*255/brightness_rgbw_a;
					rgbw_g = (255-rgbw_a2)*255/brightness_rgbw_a;
					rgbw_b = (255-rgbw_a3)*255/brightness_rgbw_a;
				} catch (Exception e) {
				}

				gldt.getLightByMac(light_mac).put("light_brightness", brightness_rgbw_a);
				gldt.getLightByMac(light_mac).put("light_brightness_w", brightness_rgbw_w);
				gldt.getLightByMac(light_mac).put("light_rgb_r", rgbw_r);
				gldt.getLightByMac(light_mac).put("light_rgb_g", rgbw_g);
				gldt.getLightByMac(light_mac).put("light_rgb_b", rgbw_b);
				gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
				GlobalData.isLampsfreshflag = true;
				break;
				
			}
			Message msg = new Message();
			msg.obj = null;
			msg.what = SelfMessage.MSG_REFRESH_LAMP_STATE;
			handler.sendMessage(msg);
		}

		@Override
		public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
			Log.w(TAG, "onCharacteristicWrite status: "+status);
		}
		
		
	}
	
	/**
	 * Finishes a connection after EE03 is found: enables EE01 notifications, runs the EE02 check,
	 * requests the light's info, then returns the permit taken by ConnectRunnable or
	 * ReconnectRunnable and marks the light online. The pauses, 580 ms in all, space out the three
	 * GATT requests, which Android's client serves one at a time, and running on its own thread
	 * keeps the callback thread free.
	 */
	class ServicesAfter implements Runnable{
		String light_mac;
		ServicesAfter(String light_mac){
			this.light_mac = light_mac;
		}
		@Override
		public void run() {
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			gldt.getLightCons().get(light_mac).setEE01Notify(mContext);
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			gldt.getLightCons().get(light_mac).setEE02Verify();
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			gldt.getLightCons().get(light_mac).getInfo(mContext);
			// On success the permit is returned only here, so the next light starts connecting
			// after this light's setup is done.
			_semaphore.release();
			gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
		}
		
	}
	/**
	 * Recovery sweep after every light went offline: waits 5000 ms, then makes five passes 10000
	 * ms apart. Each pass gives every light still marked offline a new LightCon and a
	 * ConnectRunnable delayed 200 ms per list position, so the third light waits 400 ms. Lights
	 * that came back online are left alone, and the sweep ends after about 55 s.
	 */
	class NeedReconnectRunnable implements Runnable{
		@Override
		public void run() {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			for(int j=0;j<5;j++){
				int i=0;
				for(Map<String,Object> map:gldt.getCurLightState()){
					String light_mac = (String) map.get("light_mac");
					Log.i(TAG, "light_mac:::::::::::"+light_mac);
					// The light's state must be set, since it is unboxed for this comparison.
					if((Integer)gldt.getLightByMac(light_mac).get("light_state")
							==Light.LIGHT_STATE_OFF_LINE){
						try {
							gldt.getLightCons().get(light_mac).mBluetoothGatt.disconnect();
							gldt.getLightCons().get(light_mac).mBluetoothGatt.close();
						} catch (Exception e) {
						}
						gldt.getLightCons().put((String) map.get("light_mac"), new LightCon());
						new Thread(new ConnectRunnable(light_mac,i*200)).start();
						Log.i(TAG,"reconnect to"+light_mac);
					}
					i++;
				}
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	/**
	 * Fixed-shape expandable adapter: four groups, each with one child row holding a seek bar.
	 * Group rows show BleString.light followed by the position, so position 2 shows that text with
	 * 2 appended; getGroup and getChild return null and every ID is 0.
	 */
	class ExpandableLampsAdapter extends BaseExpandableListAdapter{

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView =
						inflater.inflate(R.layout.rl_seakbar, null);
				ViewHolder_SeekBar holder = new ViewHolder_SeekBar();
				holder.seekbar = (SeekBar) convertView.findViewById(R.id.seekbar);
				convertView.setTag(holder);
			}else{
				ViewHolder_SeekBar holder = (ViewHolder_SeekBar) convertView.getTag();
			}
			return convertView;
		}

		class ViewHolder_SeekBar{
			SeekBar seekbar;
			
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return 4;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder_Lamp holder;
			if (convertView == null) {
				convertView =
						inflater.inflate(R.layout.ll_lamp, null);
				holder = new ViewHolder_Lamp();
				holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder_Lamp) convertView.getTag();
			}
			holder.tv_name.setText(BleString.light+groupPosition);
			return convertView;
		}
		class ViewHolder_Lamp{
			TextView tv_name;
		}
		@Override
		public int getGroupTypeCount() {
			return 1;
		}


		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Releases the player and visualizer, then disconnects and closes every light's GATT
		// client, so each listed light must still have a LightCon entry; the phone receiver is
		// unregistered last.
		if(mp!=null){
			mp.release();
		}
		if(visualizer != null){
			 visualizer.setEnabled(false);
			 visualizer.release();
		}
		for(Map<String,Object> map:gldt.getCurLightState()){
			String light_mac = (String) map.get("light_mac");
			if(gldt.getLightCons().get(light_mac).mBluetoothGatt!=null){
				gldt.getLightCons().get(light_mac).mBluetoothGatt.disconnect();
				gldt.getLightCons().get(light_mac).mBluetoothGatt.close();
			}
		}
		unregisterPhoneServer();
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
		// fire an intent to display a dialog asking the user to grant permission to enable it.
		BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
		if (!mBluetoothAdapter.isEnabled()){
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
		
		// Each section is rebuilt only when its GlobalData flag was raised, for example by a
		// status report or by CheckConnected, and the flag is cleared first.
		if(GlobalData.isLampsfreshflag){
			GlobalData.isLampsfreshflag = false;
			refrehLamps();
		}
		if (GlobalData.isLampGroupsfreshflag) {
			GlobalData.isLampGroupsfreshflag = false;
			refrehLampGroups();
		}

		if (GlobalData.isScenesfreshflag) {
			GlobalData.isScenesfreshflag = false;
			refreshOpScenes();
		}
		if (GlobalData.isMainMusicGroupsfreshflag) {
			GlobalData.isMainMusicGroupsfreshflag = false;
			refrehMusics();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			// Declining to enable Bluetooth closes the screen; the connect threads would otherwise
			// keep waiting for the adapter.
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onBackPressed() {
		// Unregisters the phone receiver, then System.exit ends the whole process, taking every
		// connect, reconnect and music thread with it.
		unregisterPhoneServer();
		System.exit(0);
		super.onBackPressed();
	}


	
}
