/*
 * Scans for nearby Bluetooth LE lights that are not yet added, connects to them one at a time to
 * read each one's type and current colour or brightness, and lets the user add a found light under
 * a unique name. Scan results fill map_devices, the list rows and the queue device2bconnected. A
 * background ConnectingManageRunnable thread waits out each scan window, then gives every pending
 * device a 12 s ConnDeviceRunnabel attempt. SearchBluetoothGattCallback finds the EE
 * characteristics, parses the light's notified packet into light_type and map_lightinfo, and marks
 * the queue entry done. GlobalData.curPage decides whether callbacks update this page's maps or
 * the global light records.
 */
package com.zensatra;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreno.BleString;
import com.ixreno.BleUtils;
import com.ixreno.GattAttributes;
import com.db.SelfDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The annotation marks the class for API 21, where BluetoothLeScanner, ScanSettings and
 * ScanCallback, used by the scan cycle below, first exist.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SearchLamp extends Activity{
	LampsAdapter adapter;
	Context mContext;
	ListView lv_lamps;
	Button btn_back,btn_refresh;
	/**
	 * Lights already stored in GlobalData; both add paths check new names against it and re-read
	 * it after each successful insert.
	 */
	List<Map<String,Object>> curLightInfo;
	SelfDb selfdb;
	/**
	 * The Application object, which holds the added lights, their LightCon connections and the
	 * progress dialog shared across pages.
	 */
	GlobalData gldt;
	LayoutInflater inflater;
	Handler handler;
	/**
	 * getView appends a mac each time it binds an added row and removes one occurrence when it
	 * binds an unadded one, so a mac can appear here more than once; disNewAdded walks this list.
	 */
	List<String> newAddedMac=new ArrayList<String>();
	public static final String INDENTIFIED_TYPE1="";
	public static final String INDENTIFIED_TYPE2="";
	/**
	 * Maps a mac to the type digit "1" to "4" taken from the first byte of its notified packet;
	 * BtnAddClickListener refuses to add a light with no entry here.
	 */
	Map<String,String> light_type=new HashMap<String,String>();
	Map<String,BluetoothGattCharacteristic> ee_char=new HashMap<String,BluetoothGattCharacteristic>();
	LinearLayout ll_add;
	EditText et_add;
	Button btn_add_bottom;
	Handler mHandler;
	/**
	 * Volatile because the scan runnable writes it on the UI thread while ConnectingManageRunnable
	 * reads it on its own thread to hold off connecting during a scan window.
	 */
	volatile boolean mScanning=false;
	/**
	 * Every device already queued, keyed by mac; both scan callbacks skip a mac found here, so
	 * each device is queued at most once per activity.
	 */
	Map<String,BluetoothDevice> map_devices=new HashMap<String,BluetoothDevice>();
	
	public static final String TAG = SearchLamp.class.getSimpleName();
	ConnectingManageRunnable connectingManageRunnable;
	Thread thread_connecting_manage;
	/**
	 * Set by onBackPressed and onDestroy; ConnectingManageRunnable returns when it sees it true.
	 */
	boolean distroyflag=false;
	boolean connectingflag=false;
	/**
	 * Start time of the current connection attempt, which the manager compares against its 12 s
	 * slot.
	 */
	long conStartTime=-1;
	ConnDeviceRunnabel runnable_connecting;	
	/**
	 * Index in device2bconnected where findDevice2Connect starts its search; -1 means no entry was
	 * pending at the last search.
	 */
	int curConnectingPos=0;
	/**
	 * Synchronized because the scan callback appends while the manager thread reads. Each entry
	 * holds "light_mac" and "state", where state turns true once a packet from that light has been
	 * parsed. This class only appends, so indices stay valid.
	 */
	List<Map<String,Object>> device2bconnected=Collections.synchronizedList(new ArrayList<Map<String,Object>>());
	/**
	 * The LightCon opened on this page for each mac. A retry replaces the entry, and adding a
	 * light hands the same object to GlobalData.
	 */
	Map<String,LightCon> map_lightcon=new HashMap<String,LightCon>();
	/**
	 * Values parsed from each light's packet, copied into the global light record when the light
	 * is added.
	 */
	Map<String,Map<String,Object>> map_lightinfo=new HashMap<String,Map<String,Object>>();
	private static final long SCAN_PERIOD = 10000;
    /**
     * Length of each scan window and of each pause between windows.
     */
    private static final int SCAN_INTERVAL_MS = 2000;       //扫描间隔时间
    private Handler scanHandler = new Handler();
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters = new ArrayList<>();
    int scantime=0;
    /**
     * Each run flips between starting and stopping the scanner and reposts itself 2 s later. Trace
     * from scantime 0: starts at 0 s, 4 s, and so on up to 36 s (scantime 10), each stopped 2 s
     * later; at 40 s the eleventh start stops at once and returns without reposting. That gives
     * ten 2 s windows, and mScanning is left false.
     */
    private Runnable scanRunnable = new Runnable() {

        @Override
        public void run() {
            BluetoothLeScanner scanner =
                    BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (mScanning) {
                scanner.stopScan(scanCallback);

            } else {
                scanner.startScan(scanFilters, scanSettings, scanCallback);
                scantime++;
                // The eleventh start is stopped at once, and the early return skips both the
                // toggle and the repost, which ends the cycle until beginScanning resets scantime.
                if(scantime>10){
                	scanner.stopScan(scanCallback);
                	return ;
                }
            }
            // While this is true the manager thread only sleeps, so connection attempts start only
            // in the 2 s gaps between windows.
            mScanning = !mScanning;
            Log.w(TAG, "zzzzzzzzzzzzzzzzzzzzzzzzzzzz"+scantime);
            scanHandler.postDelayed(this, SCAN_INTERVAL_MS);


        }

    };
    List<String> searchedLightmac=new ArrayList<String> ();
    /**
     * Receives results from the scan cycle above; a new device gets both a queue entry for the
     * connecting thread and a row in the list.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            
            result.getRssi();
            String name=device.getName();
            String light_mac=device.getAddress();
            
            Log.w(TAG, name+":"+light_mac);
            // Devices that advertise no name are ignored.
            if(name==null){
            	return ;
            }
            
            // Only macs neither stored in GlobalData nor already seen are queued; a device seen
            // before a refresh is not listed again, because map_devices is never cleared.
            if (name != null && gldt.isLightAdded(light_mac)==false && map_devices.get(light_mac)==null) {
            	Map<String,Object> map=new HashMap<String,Object>();
               	map.put("light_mac", light_mac);
               	map.put("state", false);
            	map_devices.put(light_mac, device);
            	device2bconnected.add(map);
            	
            	// searchedLightmac backs the rows; the row stays a placeholder until the device's
            	// packet arrives and MSG_ADD_DEVICE puts it into the adapter.
            	searchedLightmac.add(light_mac);
    			adapter.notifyDataSetChanged();
            	
            	}
            
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
	/**
	 * The order matters. findViewIds must run before addListeners, which binds the adapter to
	 * lv_lamps. The adapter must exist before beginScanning, because scan results call
	 * notifyDataSetChanged on it. The manager thread starts last and idles while mScanning is
	 * true.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_searchlamp);
		mContext=this;
		selfdb=new SelfDb(mContext);
		gldt=(GlobalData) this.getApplication();
		curLightInfo=gldt.getCurLightState();
		inflater = LayoutInflater.from(mContext);
		mHandler=new Handler();
		findViewIds();
		addListeners();
		
		beginScanning();
		connectingManageRunnable=new ConnectingManageRunnable();
		thread_connecting_manage=new Thread(connectingManageRunnable);
		thread_connecting_manage.start();
	}
	
	private void addListeners() {
		// This handler runs on the UI thread. It is how the GATT callback, which runs off it,
		// updates the list.
		handler=new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				int what=msg.what;
				switch (what) {
				case SelfMessage.MSG_REFRESH:
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
					break;
				// Sent after a light's packet is parsed. The device is looked up by mac in
				// map_devices and put into the adapter's identified set, which turns its row from
				// a placeholder into an Add/Added row.
				case SelfMessage.MSG_ADD_DEVICE:
					String light_mac=(String)msg.obj;
					if(adapter!=null){
						gldt.dismissprocess();
						
						
						adapter.addDevice(map_devices.get(light_mac));
						adapter.notifyDataSetChanged();
					}
					break;
				// Starts a connection thread for the address in msg.obj, outside the manager
				// thread's one-at-a-time slots.
				case SelfMessage.MSG_START_INT:
					ConnDeviceRunnabel runnable=new ConnDeviceRunnabel(msg.obj.toString());
					Thread thread;
					thread=new Thread(runnable);
					thread.start();
					break;
	
				default:
					break;
				}
			}
		};
		adapter=new LampsAdapter();
		lv_lamps.setAdapter(adapter);
		
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish() leads to onDestroy, which closes the unadded connections;
				// isNeedConnectAll is set here as it is in onBackPressed.
				GlobalData.isNeedConnectAll=true;
				((Activity)mContext).finish();
			}
		});
		btn_refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restarts the ten-window scan cycle and clears the row list.
				beginScanning();
			}
		});
		
	}
	private void findViewIds(){
		lv_lamps=(ListView) findViewById(R.id.lv_lamps);
		btn_back=(Button) findViewById(R.id.btn_back);
		btn_refresh=(Button) findViewById(R.id.btn_refresh);
		
		ll_add=(LinearLayout) findViewById(R.id.ll_add);
		et_add=(EditText) findViewById(R.id.et_add);
		btn_add_bottom=(Button) findViewById(R.id.btn_add_bottom);
	}
	
	/**
	 * Resetting scantime gives a fresh run of ten scan windows. The progress dialog shown here is
	 * dismissed either by SearchDelayRunnbale 10 s later or by the first MSG_ADD_DEVICE.
	 */
	public void beginScanning(){
		scantime=0;
		searchedLightmac.clear();
		ScanSettings.Builder scanSettingsBuilder=new ScanSettings.Builder();
		scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		scanSettings=scanSettingsBuilder.build();
		scanHandler.post(scanRunnable);
		gldt.showprocess(mContext);
		new Thread(new SearchDelayRunnbale()).start();
	}
	
	/**
	 * Row count and order come from searchedLightmac, while mLeDevices holds only devices whose
	 * packet has been parsed. A row shows its type image and Add/Added button only when its mac is
	 * found in mLeDevices.
	 */
	class LampsAdapter extends BaseAdapter{
	    private ArrayList<BluetoothDevice> mLeDevices=new ArrayList<>();
	    public void addDevice(BluetoothDevice device) {
	        // BluetoothDevice equality is by address, so a device reported twice is stored once.
	        if(!mLeDevices.contains(device)) {
	            mLeDevices.add(device);
	        }
	    }
	    public boolean isDeviceIn(BluetoothDevice device) {
	    	return mLeDevices.contains(device);
	    }
	    /**
	     * Matches by trimmed address, which is how getView looks up a row's mac, since rows hold
	     * strings rather than devices.
	     */
	    public boolean isDeviceIn(String light_mac) {
	    	for(int i=0;i<mLeDevices.size();i++){
	    		BluetoothDevice device=mLeDevices.get(i);
		    	String light_mac_t=device.getAddress();
		    	if(light_mac_t.trim().equals(light_mac.trim())){
		    		return true;
		    	}
	    	}
	    	return false;
	    }
	    /**
	     * Indexes mLeDevices, the identified devices in the order their packets arrived.
	     */
	    public BluetoothDevice getDevice(int position) {
	        return mLeDevices.get(position);
	    }
		@Override
		public int getCount() {
			return searchedLightmac.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_lamps, null);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.tv_des = (TextView) convertView.findViewById(R.id.tv_des);
				holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
				holder.btn_status = (Button) convertView.findViewById(R.id.btn_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String light_mac=searchedLightmac.get(position);
			if(this.isDeviceIn(light_mac)){
				// The image is set only once the type is known; a recycled row otherwise keeps its
				// previous image.
				if(light_type.get(light_mac)!=null){
					Light.setImg(holder.img, light_type.get(light_mac));
				}
				holder.tv_name.setText(BleString.light);
				holder.tv_des.setText(BleString.new_device);
				if(gldt.isLightAdded(light_mac)){
					holder.btn_status.setText(BleString.added);
					holder.tv_name.setText((String)gldt.getLightByMac(light_mac).get("light_name"));
					// true makes the listener delete the light instead of opening the name dialog.
					holder.btn_status.setOnClickListener(new BtnAddClickListener(position,true));
					newAddedMac.add(light_mac);
				}else{
					holder.btn_status.setText(BleString.add);
					holder.btn_status.setOnClickListener(new BtnAddClickListener(position,false));
					newAddedMac.remove(light_mac);
				}
			}else{
				holder.img.setImageResource(R.drawable.a031);
				holder.tv_name.setText(BleString.light);
				holder.tv_des.setText(BleString.new_device);
				holder.btn_status.setText(BleString.add);
			}
			return convertView;
		}
		class ViewHolder{
			ImageView img;
			Button btn_status;
			TextView tv_name;
			TextView tv_des;
		}
		
	}
	/**
	 * Opens DeviceControl with the name and address of the identified device at pos, and stops the
	 * legacy LE scan first if one is marked as running.
	 */
	class GoToDeviceControl implements OnClickListener{
		int pos;
		GoToDeviceControl(int p){
			pos=p;
		}
		@Override
		public void onClick(View v) {
			final BluetoothDevice device = adapter.getDevice(pos);
            if (device == null) return;
            final Intent intent = new Intent(mContext, DeviceControl.class);
            intent.putExtra("DEVICE_NAME",device.getName());
			intent.putExtra("DEVICE_ADDRESS", device.getAddress());
        	if(mScanning){
    			final BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
        		mBluetoothAdapter.stopLeScan(mLeScanCallback);
        		mScanning=false;
        	}
			startActivity(intent);
		}	
	}
	/**
	 * isadded, fixed at bind time, selects delete or add. Either way the list is refreshed
	 * afterward so the button label follows the new state.
	 */
	class BtnAddClickListener implements OnClickListener{
		int pos=0;
		boolean isadded=false;
		BtnAddClickListener(int p,boolean b){
			pos=p;
			isadded=b;
		}
		@Override
		public void onClick(View v) {
			// pos is a row of the list, which is backed by searchedLightmac
			if(isadded){
				gldt.deleteLight(mContext,searchedLightmac.get(pos));
			}else{
				String light_mac=searchedLightmac.get(pos);
				String type=light_type.get(light_mac);
				// A light whose packet type was not one of the four parsed kinds has no type, so
				// it cannot be added.
				if(type==null || type.trim().equals("")){
					Toast.makeText(mContext, BleString.device_type_unknown, Toast.LENGTH_SHORT).show();
					return;
				}
				showInputNameDialog(light_mac);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Toggles the inline name panel. When it opens, the text is cleared, focused and the soft
	 * keyboard shown. The bottom button is rebound on every call, so it always adds the mac from
	 * the latest call.
	 */
	void showAddName(String mac_addr){
		if(ll_add.getVisibility()==View.VISIBLE){
			ll_add.setVisibility(View.GONE);
		}else{
			ll_add.setVisibility(View.VISIBLE);
			et_add.setText("");
			et_add.requestFocus();
			InputMethodManager inputManager =(InputMethodManager)et_add.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);    
			inputManager.showSoftInput(et_add, 0);
		}
		btn_add_bottom.setOnClickListener(new ViewAddOnClickListener(mac_addr));

	}
	/**
	 * Inline-panel counterpart of LocalInputNameDialog.dealOk, with the same checks and insert
	 * steps.
	 */
	class ViewAddOnClickListener implements OnClickListener{
		String mac_addr;
		ViewAddOnClickListener(String mac_addr){
			this.mac_addr=mac_addr;
		}
		@Override
		public void onClick(View v) {
			
			String light_name=et_add.getText().toString();
			// Only an exactly empty name is refused here; the duplicate check below compares
			// trimmed names.
			if("".equals(light_name)){
				Toast.makeText(mContext, BleString.invalid_light_name, Toast.LENGTH_SHORT).show();
				return ;
			}
			for(Map<String,Object> map:curLightInfo){
				if(light_name.trim().equals(map.get("light_name").toString().trim())){
					Toast.makeText(mContext, BleString.light_group_name_existed, Toast.LENGTH_SHORT).show();
					return ;
				}
			}
			// On success the parsed values are copied into the new global record. Moving the
			// LightCon into GlobalData also makes disConnectUnAdded leave this connection open.
			boolean flag=gldt.insertLight(mContext, light_name,mac_addr,light_type.get(mac_addr));
			if(flag){
				Map<String,Object> mapinfo=map_lightinfo.get(mac_addr);
				for(String key : mapinfo.keySet()){
					gldt.getLightByMac(mac_addr).put(key, mapinfo.get(key));
				}
				curLightInfo=gldt.getCurLightState();
				gldt.getLightCons().put(mac_addr, map_lightcon.get(mac_addr));
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				ll_add.setVisibility(View.GONE);
				GlobalData.isLampsfreshflag=true;
			}
		}
		
	}
	/**
	 * Width converts dip to pixels. With screenWidthDip 360 and densityDPI 480: (360-50)*480/160 =
	 * 930 px, leaving a 25 dip margin on each side.
	 */
	void showInputNameDialog(String light_mac){
		LocalInputNameDialog dialog=new LocalInputNameDialog(mContext,R.style.dialog1,light_mac);
		WindowManager.LayoutParams wl=new WindowManager.LayoutParams();
		wl.gravity=Gravity.CENTER;
		wl.width=(gldt.screenWidthDip-50)*gldt.densityDPI/160;
		dialog.getWindow().setAttributes(wl);
		dialog.show();
	}
	class LocalInputNameDialog extends InputNameDialog{
		String mac_addr;
		public LocalInputNameDialog(Context context, int theme,String light_mac){
			super(context, theme);
			mac_addr=light_mac;
		}
		/**
		 * Refuses an empty name and any name equal, after trimming, to a stored light's name.
		 * Otherwise it inserts the light, copies its parsed values and LightCon into GlobalData,
		 * and flags the lamp list for refresh.
		 */
		public void dealOk(String light_name) {
			if(!"".equals(light_name)){
				for(Map<String,Object> map:curLightInfo){
					if(light_name.trim().equals(map.get("light_name").toString().trim())){
						Toast.makeText(mContext, BleString.light_group_name_existed, Toast.LENGTH_SHORT).show();
						return ;
					}
				}
				boolean flag=gldt.insertLight(mContext, light_name,mac_addr,light_type.get(mac_addr));
				if(flag){
					// The Add button opens this dialog only once light_type has the mac. Every
					// branch that sets light_type also fills map_lightinfo for the same mac, so
					// mapinfo is present here.
					Map<String,Object> mapinfo=map_lightinfo.get(mac_addr);
					for(String key : mapinfo.keySet()){
						gldt.getLightByMac(mac_addr).put(key, mapinfo.get(key));
					}
					curLightInfo=gldt.getCurLightState();
					gldt.getLightCons().put(mac_addr, map_lightcon.get(mac_addr));
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
					ll_add.setVisibility(View.GONE);
					GlobalData.isLampsfreshflag=true;
				}
			}else{
				Toast.makeText(mContext, BleString.invalid_light_name, Toast.LENGTH_SHORT).show();
			}
		}
		public void setTitle(TextView t){
			t.setText(BleString.input_light_name);
		}
	}
	/**
	 * Legacy scan path through startLeScan. A delayed task stops it after SCAN_PERIOD (10 s), and
	 * processflag decides whether the progress dialog is shown.
	 */
	private void scanLeDevice(final boolean enable,boolean processflag) {
		final BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
        if (enable) {
        	if(processflag){
        		gldt.showprocess(mContext);
        	}
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

	}
	/**
	 * Runs its work on the UI thread and queues only devices whose trimmed name matches one of two
	 * fixed names. Unlike scanCallback, it does not add a list row.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					String name=device.getName();
					String light_mac=device.getAddress();
					Log.w(TAG, name);
					if(name!=null && ("iChoice".equals(name.trim()) || "Quintic BLE".equals(name.trim()))){
						if((gldt.isLightAdded(light_mac)==false)
								 && map_devices.get(light_mac)==null){
							Map<String,Object> map=new HashMap<String,Object>();
			            	map.put("light_mac", light_mac);
			            	map.put("state", false);
			            	map_devices.put(light_mac, device);
			            	device2bconnected.add(map);
			            	}
					}
				}
			});
		}
		
	};

	@Override
	protected void onResume() {
		super.onResume();
		// curPage is what SearchBluetoothGattCallback checks to send its results to this page's
		// maps rather than the global records.
		GlobalData.curPage=GlobalData.PAGE_SEARCH;
	}
	public void onBackPressed() {
		// While the inline name panel is open, Back only closes it.
		if(ll_add.getVisibility()==View.VISIBLE){
			ll_add.setVisibility(View.GONE);
		}else{
			System.out.println("onBackPressed");
			final BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
			mScanning=false;
			// Closes the connections of lights that were not added. distroyflag then stops the
			// manager thread, and PAGE_MAIN makes any later GATT callback use the global branch.
			disConnectUnAdded();
			distroyflag=true;
			GlobalData.curPage=GlobalData.PAGE_MAIN;
			GlobalData.isNeedConnectAll=true;
			super.onBackPressed();

		}
    }
	
	@Override  
    public void onDestroy()
    {        
		// Same cleanup as onBackPressed, which covers leaving through btn_back or the system;
		// isNeedConnectAll is not set here.
		System.out.println("onDestroy");
		final BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
    	
    	mScanning=false;
		disConnectUnAdded();
		distroyflag=true;
		GlobalData.curPage=GlobalData.PAGE_MAIN;
		
        super.onDestroy();
    }  
	/**
	 * Round-robin search that checks each entry once, starting at curConnectingPos and wrapping at
	 * the end. Example: size 3, curConnectingPos 2, states [false,true,true]; index 2 is done, the
	 * search wraps to 0 and returns that mac with curConnectingPos 0. The search restarts at the
	 * index it last returned, so that entry comes back until its state turns true. An empty or
	 * fully done list returns null and sets -1.
	 */
	String findDevice2Connect(){
		int length=device2bconnected.size();
		String r=null;
		int pos_temp=curConnectingPos;
		pos_temp=pos_temp==-1?0:pos_temp;
		for(int i=0;i<length;i++){
			
			if(pos_temp>=length){
				pos_temp=0;
			}
			boolean bstate=(boolean) device2bconnected.get(pos_temp).get("state");
			if(!bstate){
				r=(String) device2bconnected.get(pos_temp).get("light_mac");
				curConnectingPos=pos_temp;
				break;
			}
			pos_temp++;
		}
		if(r==null){
			curConnectingPos=-1;
		}
		return r;
	}
	/**
	 * Closes the global connection of each mac in newAddedMac that has a GATT handle, and marks
	 * that light offline.
	 */
	void disNewAdded(){
		for(String mac_addr:newAddedMac){
			LightCon lightcon=gldt.getLightCons().get(mac_addr);
			if(lightcon.mBluetoothGatt!=null){
				lightcon.mBluetoothGatt.disconnect();
				lightcon.mBluetoothGatt.close();
				gldt.getLightByMac(mac_addr).put("light_state", Light.LIGHT_STATE_OFF_LINE);
			}
		}
	}
	/**
	 * Closes connections opened here for lights that were not added, whether they answered or
	 * not. Added lights have their LightCon in gldt.getLightCons() and stay connected.
	 */
	void disConnectUnAdded(){
		for(String mac_addr:map_lightcon.keySet()){
			// Presence in the global map is what marks a light as added.
			LightCon lightcon=gldt.getLightCons().get(mac_addr);
			if(lightcon==null){
				LightCon ltcon=map_lightcon.get(mac_addr);
				if(ltcon.mBluetoothGatt!=null){
					ltcon.mBluetoothGatt.disconnect();
					ltcon.mBluetoothGatt.close();
				}
			}
		}
	}
	/**
	 * Marks every queue entry for this mac. A true state removes the entry from
	 * findDevice2Connect's search and stops further service discovery on this page.
	 */
	void setState(String light_mac,boolean bstate){
		for(int i=0;i<device2bconnected.size();i++){
			String mac=(String) device2bconnected.get(i).get("light_mac");
			if(light_mac.equals(mac)){
				device2bconnected.get(i).put("state", bstate);
			}
		}
		
	}
	/**
	 * Returns false for a mac that is not queued, the same as for one still pending.
	 */
	boolean getState(String light_mac){

		for(int i=0;i<device2bconnected.size();i++){
			String mac=(String) device2bconnected.get(i).get("light_mac");
			if(light_mac.equals(mac)){
				return (boolean) device2bconnected.get(i).get("state");
			}
		}
		return false;
		
	}
	/**
	 * Polling loop on its own thread. It idles every 100 ms while a scan window is open, runs at
	 * most one connection attempt at a time, and sleeps 200 ms per pass. When nothing is pending
	 * it also sleeps 3 s: lastscantime is set just before that sleep, so the next check comes at
	 * least 3.2 s later and passes the 1.5 s test again.
	 */
	class ConnectingManageRunnable implements Runnable{
		long lastscantime=-1;
		@Override
		public void run() {
			for(;;){
				// Connections are started only in the gaps between scan windows; the flag is
				// rechecked after each 100 ms sleep so destruction still ends the thread.
				if(mScanning){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(distroyflag==true){
						return ;
					}
					continue;
				}
				if(distroyflag==true){
					return ;
				}
				// connectingflag is cleared only after 12 s have passed since the attempt started,
				// and an attempt still waiting for the device then gives up its connection.
				// Attempts are therefore at least 12 s apart, whether or not the previous device
				// answered.
				if(connectingflag){
					long nowTime=System.currentTimeMillis();
					if(nowTime-conStartTime>12000){
						runnable_connecting.setDistroyflag(true);
						connectingflag=false;
					}
				}else{
					String light_mac=findDevice2Connect();
					// null means every queued device has been read; no attempt starts and the idle
					// sleep below applies.
					if(light_mac!=null && !"".equals(light_mac)){
						Log.w(TAG, "xxxxxxxxxxxxxxxxxxxxxxxxx--light_mac:"+light_mac);
						runnable_connecting=new ConnDeviceRunnabel(light_mac);
						Thread thread=new Thread(runnable_connecting);
						thread.start();
						// The slot is timed from here, so the 12 s compared above includes the
						// connecting thread's first 100 ms sleep.
						conStartTime=System.currentTimeMillis();
						connectingflag=true;
					}
				}
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.out.println("curConnectingPos:"+curConnectingPos+",device2bconnected.size():"+device2bconnected.size());
				// -1, or an index beyond the end, both mean nothing is waiting to be connected.
				if(curConnectingPos>=device2bconnected.size() ||  curConnectingPos==-1){
					if(mScanning){
						continue;
					}
					long nowtime=System.currentTimeMillis();
					if(lastscantime==-1 || nowtime-lastscantime>1500){
						lastscantime=nowtime;
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * One connection attempt. It opens a GATT connection for the address, waits for the callback
	 * to find EE03, then enables EE01 notifications, sends the EE02 verify and requests info.
	 * Those three steps are spaced 80, 150 and 150 ms apart, because Android's BluetoothGatt
	 * accepts only one outstanding operation at a time.
	 */
	class ConnDeviceRunnabel implements Runnable{
		/**
		 * Volatile because the manager thread sets it while this thread busy-waits on it.
		 */
		volatile boolean distroyflag=false;
		String address;
		BluetoothDevice device;
		ConnDeviceRunnabel(String deviceAddress){
			address=deviceAddress;
		}
		public void setDistroyflag(boolean f){
			this.distroyflag=f;
		}
		@Override
		public void run() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
        	LightCon lightcon=new LightCon();
        	lightcon.mDeviceAddress=address;
    		final BluetoothAdapter mBluetoothAdapter = BleUtils.getBluetoothAdapter(mContext);
    		if (address == null) {
    			return ;
            }
    		lightcon.device=mBluetoothAdapter.getRemoteDevice(address);
    		if (lightcon.device == null) {
    			Log.w(TAG, "Device not found.  Unable to connect.");
    			return ;
            }
    		lightcon.mDeviceName=lightcon.device.getName();
    		
    		
    		// The callback keeps the mac so it can find this LightCon again through map_lightcon.
    		SearchBluetoothGattCallback mGattCallback=new SearchBluetoothGattCallback(lightcon.mDeviceAddress);
    		// A device tried again keeps no connection from its earlier attempt.
    		LightCon earlier=map_lightcon.get(address);
    		if(earlier!=null && earlier.mBluetoothGatt!=null){
    			earlier.mBluetoothGatt.disconnect();
    			earlier.mBluetoothGatt.close();
    		}
    		if(lightcon.mBluetoothGatt==null){
    			// autoConnect true lets the connection complete whenever the device comes into
    			// range, instead of failing after a single direct attempt.
    			lightcon.mBluetoothGatt = lightcon.device.connectGatt(mContext, true, mGattCallback);
    		}
    		// Registered right after connecting, because the GATT callbacks reach the connection
    		// only through map_lightcon.get(mac).
    		map_lightcon.put(address, lightcon);
    		long timestamp=System.currentTimeMillis();
    		// Busy-waits until the callback has found EE03 and set initflag, and gives up, closing
    		// the connection, after 20 s or when the manager's 12 s slot for it ends.
    		for(;;){
    			
        		if(mGattCallback.initflag){
        			break;
        		}
        		long timestamp1=System.currentTimeMillis();
        		if(timestamp1-timestamp>20*1000){
        			lightcon.mBluetoothGatt.disconnect();
    				lightcon.mBluetoothGatt.close();
        			return ;
        		}
        		if(distroyflag){
        			lightcon.mBluetoothGatt.disconnect();
    				lightcon.mBluetoothGatt.close();
    				return ;
        		}
        	}
    		
    		
    		try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		// Enabling EE01 notifications must come first, since the packet that identifies the
    		// light arrives in onCharacteristicChanged.
    		lightcon.setEE01Notify(mContext);
    		try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		lightcon.setEE02Verify();
    		try {
				Thread.sleep(150);
			} catch (InterruptedException e) {	
				e.printStackTrace();
			}
    		lightcon.getInfo(mContext);
        }	
	}
	/**
	 * Dismisses the progress dialog 10 s after beginScanning starts it, whether or not any light
	 * was found.
	 */
	class SearchDelayRunnbale implements Runnable{

		@Override
		public void run() {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			gldt.dismissprocess();
		}
	}
	/**
	 * One instance per connection attempt. On the search page it works on map_lightcon, light_type
	 * and map_lightinfo. On any other page it updates the light's entry in GlobalData, to which
	 * the LightCon was handed when the light was added, and notifies MainActivity.
	 */
	class SearchBluetoothGattCallback extends BluetoothGattCallback{
		volatile boolean initflag=false;
		String light_mac;
		SearchBluetoothGattCallback(String light_mac){
			this.light_mac=light_mac;
		}
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	        if(GlobalData.curPage==GlobalData.PAGE_SEARCH){
	        	if (newState == BluetoothProfile.STATE_CONNECTED) {
	        		// Service discovery starts only for a light whose packet has not yet been
	        		// parsed; a reconnection after that is left idle on this page.
	        		if(getState(light_mac)==false){
		                Log.i(TAG, "Connected to GATT server.");
		                // Attempts to discover services after successful connection.
		                Log.i(TAG, "Attempting to start service discovery:" +
		                    map_lightcon.get(light_mac).mBluetoothGatt.discoverServices());
	        		}
		        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
		            Log.i(TAG, "Disconnected from GATT server.");
		        }
	        }
	        else{
	        	// A device not added that connects or drops after the page closed is let go.
	        	if(gldt.getLightCons().get(light_mac)==null){
	        		gatt.disconnect();
	        		gatt.close();
	        		return;
	        	}
	        	if (newState == BluetoothProfile.STATE_CONNECTED) {
	                Log.i(TAG, "Connected to GATT server.");
	                // Attempts to discover services after successful connection.
	                if(gldt.getLightCons().get(light_mac).isServerOn()==false){
		                Log.i(TAG, "Attempting to start service discovery:" );
		                gldt.getLightCons().get(light_mac).mBluetoothGatt.discoverServices();
	                }
	                
	
	            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	                Log.i(TAG, "Disconnected from GATT server.");
	                // A dropped added light has its cached server state cleared and is shown
	                // offline, and MainActivity is asked to redraw.
	                gldt.getLightCons().get(light_mac).clearServer();
	                
	            	         
	            	gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_OFF_LINE);
	            	Message msg=new Message();
	        		msg.obj=null;
	        		msg.what=SelfMessage.MSG_REFRESH_LAMP_STATE;
	        		MainActivity.handler.sendMessage(msg);
	            } 
	        }
	    }
	
	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	// map_lightcon still holds the same LightCon that was handed to GlobalData on add,
	        	// so this handle is the right one on either page.
	        	List<BluetoothGattService> gattServices =map_lightcon.get(light_mac).mBluetoothGatt.getServices();
	    	    	for(BluetoothGattService gattService:gattServices){
	    	    		String uuid=gattService.getUuid().toString();
	    	    		// Only the first service matching CC02 is searched; the break after its
	    	    		// loop skips the rest.
	    	    		if(uuid.equals(GattAttributes.CC02)){
	    	    			Log.w(TAG, "find CCO2: ");
	    	    			List<BluetoothGattCharacteristic> gattCharacteristics =
	    	                    gattService.getCharacteristics();
	    		    	    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
	    		    	    	String cuuid=gattCharacteristic.getUuid().toString();
	    		    	    	
	    		    	    	if(cuuid.equals(GattAttributes.EE01)){
	    		    	    		Log.w(TAG, "find EE01: ");
	    		    	    		map_lightcon.get(light_mac).ee_char.put("EE01", gattCharacteristic);
	    		    	    		if(GlobalData.curPage!=GlobalData.PAGE_SEARCH){
	    		    	    			gldt.getLightCons().get(light_mac).ee_char.put("EE01", gattCharacteristic);
	    		    	    		}
	    		    	    	}
	    		    	    	if(cuuid.equals(GattAttributes.EE02)){
	    		    	    		Log.w(TAG, "find EE02: ");
	    		    	    		map_lightcon.get(light_mac).ee_char.put("EE02", gattCharacteristic);
	    		    	    		if(GlobalData.curPage!=GlobalData.PAGE_SEARCH){
	    		    	    			gldt.getLightCons().get(light_mac).ee_char.put("EE02", gattCharacteristic);
	    		    	    		}
	    		    	    	}
	    		    	    	if(cuuid.equals(GattAttributes.EE03)){
	    		    	    		Log.w(TAG, "find EE03: ");
	    		    	    		map_lightcon.get(light_mac).ee_char.put("EE03", gattCharacteristic);
	    		    	    		if(GlobalData.curPage!=GlobalData.PAGE_SEARCH){
	    		    	    			gldt.getLightCons().get(light_mac).ee_char.put("EE03", gattCharacteristic);
	    		    	    		}
	    		    	    		// This releases the busy-wait in ConnDeviceRunnabel. EE01 and
	    		    	    		// EE02 are stored only if they come before EE03 in the
	    		    	    		// characteristic list or in this same loop.
	    		    	    		initflag=true;
	    		    	    	
	    		    	    		// Off the search page no ConnDeviceRunnabel is waiting, so
	    		    	    		// ServicesAfter runs the setup steps on the global LightCon.
	    		    	    		if(GlobalData.curPage!=GlobalData.PAGE_SEARCH){
					    	    		Thread thread=new Thread(new ServicesAfter(light_mac));
					    	    		thread.start();
	    		    	    		}
	    		    	    		
	    		    	    	}
	    		    	    }
	    		    	    break;
	    	    		}
	    	    	}
	        } else {
	            Log.w(TAG, "onServicesDiscovered received: " + status);
	        }
	    }
	
	    @Override
	    public void onCharacteristicRead(BluetoothGatt gatt,
	                                     BluetoothGattCharacteristic characteristic,
	                                     int status) {
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	            Log.w(TAG, "onCharacteristicRead received: " + status);
	        }
            Log.w(TAG, "onCharacteristicRead received: " + status);
	    }
	
	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
            Log.w(TAG, "onCharacteristicChanged: ");
            Log.w(TAG, "characteristic.getUuid: "+characteristic.getUuid().toString());
            int brightness=0;
	        byte rbyte[]=characteristic.getValue();
	        // The length check must come before any rbyte[0] read, and short-circuit evaluation
	        // ensures it does. Example: a type 4 packet of 7 bytes is dropped, since index 7 is
	        // read.
	        if(rbyte==null || rbyte.length==0 || rbyte.length<minPacketLength(rbyte[0])){
	        	Log.w(TAG, "onCharacteristicChanged: packet too short");
	        	return;
	        }
	        BleUtils.printByte(rbyte);
	        // A type byte other than 1 to 4 passes no case. It still reaches the marking below, so
	        // the device is listed with no type and cannot be added.
	        switch (rbyte[0]) {
	        	case 1: 
	        		if(GlobalData.curPage==GlobalData.PAGE_SEARCH){
		        		light_type.put(map_lightcon.get(light_mac).mDeviceAddress, "1");
	
		        		int rgb_r=0,rgb_g=0,rgb_b=0,brightness_a=0;
		        		int rgb_color_a=rbyte[2];
		        		// Turns the signed byte into 0 to 255: byte -16 (0xF0) becomes 240.
		        		rgb_color_a=rgb_color_a<0?rgb_color_a+256:rgb_color_a;
		        		int rgb_color_b=rbyte[3];
		        		rgb_color_b=rgb_color_b<0?rgb_color_b+256:rgb_color_b;
		        		int rgb_color_c=rbyte[4];
		        		rgb_color_c=rgb_color_c<0?rgb_color_c+256:rgb_color_c;
		        		int rgb_color_e=rbyte[6];
		        		rgb_color_e=rgb_color_e<0?rgb_color_e+256:rgb_color_e;
		        		// Brightness is the inverted byte 6. Each channel is its inverted byte
		        		// scaled by that brightness. Example: byte 2 = 205 and byte 6 = 155 give
		        		// brightness 100 and red 255*50/100 = 127. If byte 6 is 255, brightness is
		        		// 0, the division throws, and all three channels fall back to 255.
		        		brightness_a=0xff-rgb_color_e;
		        		try{
			        		rgb_r=0xff*(0xff-rgb_color_a)/brightness_a;
			        		rgb_g=0xff*(0xff-rgb_color_b)/brightness_a;
			        		rgb_b=0xff*(0xff-rgb_color_c)/brightness_a;
		        		}catch(Exception e){
		        			rgb_r=0xff;
		        			rgb_g=0xff;
		        			rgb_b=0xff;
		        		}
		        		
						// mDeviceAddress was set from the same address the callback was built
						// with, so this key equals light_mac.
						if(map_lightinfo.get(map_lightcon.get(light_mac).mDeviceAddress)==null){
							Map<String,Object> map=new HashMap<String,Object>();
			            	map.put("light_brightness", brightness_a);
			            	map.put("light_rgb_r", rgb_r);
			            	map.put("light_rgb_g", rgb_g);
			            	map.put("light_rgb_b", rgb_b);
			            	map.put("light_state", Light.LIGHT_STATE_ON_LINE);
			            	map_lightinfo.put(light_mac, map);
						}else{
							map_lightinfo.get(light_mac).put("light_brightness", brightness_a);
			            	map_lightinfo.get(light_mac).put("light_rgb_r", rgb_r);
			            	map_lightinfo.get(light_mac).put("light_rgb_g", rgb_g);
			            	map_lightinfo.get(light_mac).put("light_rgb_b", rgb_b);
			            	map_lightinfo.get(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
						}
	        		}else{

		        		int rgb_r=0,rgb_g=0,rgb_b=0,brightness_a=0;
		        		int rgb_color_a=rbyte[2];
		        		rgb_color_a=rgb_color_a<0?rgb_color_a+256:rgb_color_a;
		        		int rgb_color_b=rbyte[3];
		        		rgb_color_b=rgb_color_b<0?rgb_color_b+256:rgb_color_b;
		        		int rgb_color_c=rbyte[4];
		        		rgb_color_c=rgb_color_c<0?rgb_color_c+256:rgb_color_c;
		        		int rgb_color_e=rbyte[6];
		        		rgb_color_e=rgb_color_e<0?rgb_color_e+256:rgb_color_e;
		        		brightness_a=0xff-rgb_color_e;
		        		
		        		try{
			        		rgb_r=0xff*(0xff-rgb_color_a)/brightness_a;
			        		rgb_g=0xff*(0xff-rgb_color_b)/brightness_a;
			        		rgb_b=0xff*(0xff-rgb_color_c)/brightness_a;
		        		}catch(Exception e){
		        			rgb_r=0xff;
		        			rgb_g=0xff;
		        			rgb_b=0xff;
		        		}
		        		
	            		gldt.getLightByMac(light_mac).put("light_brightness", brightness_a);
		            	gldt.getLightByMac(light_mac).put("light_rgb_r", rgb_r);
		            	gldt.getLightByMac(light_mac).put("light_rgb_g", rgb_g);
		            	gldt.getLightByMac(light_mac).put("light_rgb_b", rgb_b);
		            	gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
		            	GlobalData.isLampsfreshflag=true;
	        		}
	        		break;
	        	case 2: 
	        		if(GlobalData.curPage==GlobalData.PAGE_SEARCH){
		        		light_type.put(light_mac, "2");
		        		
		        		int light_cold_color_r=rbyte[2];
		        		light_cold_color_r=light_cold_color_r<0?light_cold_color_r+256:light_cold_color_r;
		        		int light_warm_color_g=rbyte[3];
		        		light_warm_color_g=light_warm_color_g<0?light_warm_color_g+256:light_warm_color_g;
		        		// Brightness is the sum of the two inverted bytes, 0 to 510, and each
		        		// colour is its share scaled to 255. Example: bytes 155 and 205 invert to
		        		// 100 and 50, giving brightness 150, cold 170 and warm 85. If both invert
		        		// to 0, the division throws and the result is cold 255, warm 0.
		        		brightness=0xff-light_cold_color_r+0xff-light_warm_color_g;
		        		int cold_color=0;
		        		int warm_color=0; 
		        		try{
			        		cold_color=0xff*(0xff-light_cold_color_r)/brightness;
			        		warm_color=0xff*(0xff-light_warm_color_g)/brightness;
		        		}catch(Exception e){
		        			cold_color=0xff;
		        			warm_color=0;
		        		}
		        		if(map_lightinfo.get(light_mac)==null){
		        			Map<String,Object> map=new HashMap<String,Object>();
			            	map.put("light_brightness", brightness);
			            	map.put("light_cold_color", cold_color);
			            	map.put("light_warm_color", warm_color);
			            	map.put("light_state", Light.LIGHT_STATE_ON_LINE);
			            	map_lightinfo.put(light_mac, map);
		        		}
		        		else{
		        			map_lightinfo.get(light_mac).put("light_brightness", brightness);
			            	map_lightinfo.get(light_mac).put("light_cold_color", cold_color);
			            	map_lightinfo.get(light_mac).put("light_warm_color", warm_color);
			            	map_lightinfo.get(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
		        		}
	        		}else{
	        			int light_cold_color_r=rbyte[2];
		        		light_cold_color_r=light_cold_color_r<0?light_cold_color_r+256:light_cold_color_r;
		        		int light_warm_color_g=rbyte[3];
		        		light_warm_color_g=light_warm_color_g<0?light_warm_color_g+256:light_warm_color_g;
		        		brightness=0xff-light_cold_color_r+0xff-light_warm_color_g;
		        		int cold_color=0;
		        		int warm_color=0; 
		        		try{
			        		cold_color=0xff*(0xff-light_cold_color_r)/brightness;
			        		warm_color=0xff*(0xff-light_warm_color_g)/brightness;
		        		}catch(Exception e){
		        			cold_color=0xff;
		        			warm_color=0;
		        		}
		        		gldt.getLightByMac(light_mac).put("light_brightness", brightness);
		            	gldt.getLightByMac(light_mac).put("light_cold_color", cold_color);
		            	gldt.getLightByMac(light_mac).put("light_warm_color", warm_color);
		            	gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
		            	GlobalData.isLampsfreshflag=true;
	        		}
	        		break;
	        	case 3: 
	        		if(GlobalData.curPage==GlobalData.PAGE_SEARCH){
		        		light_type.put(light_mac,"3");

		        		// A one-channel light: brightness is 255 minus byte 2, so 0x00 gives 255
		        		// and 0xFF gives 0.
		        		int light_dimmer_a=rbyte[2];
		        		light_dimmer_a=light_dimmer_a<0?light_dimmer_a+256:light_dimmer_a;
		        		if(map_lightinfo.get(light_mac)==null){
		        			Map<String,Object> map=new HashMap<String,Object>();
			            	map.put("light_brightness", 0xff-light_dimmer_a);
			            	map.put("light_state", Light.LIGHT_STATE_ON_LINE);
			            	map_lightinfo.put(light_mac, map);
		        		}
		        		else{
		        			map_lightinfo.get(light_mac).put("light_brightness", 0xff-light_dimmer_a);
			            	map_lightinfo.get(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
		        		}
	        		}else{
		        		int light_dimmer_a=rbyte[2];
		        		light_dimmer_a=light_dimmer_a<0?light_dimmer_a+256:light_dimmer_a;
		        		gldt.getLightByMac(light_mac).put("light_brightness", 0xff-light_dimmer_a);
		            	gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
	        			GlobalData.isLampsfreshflag=true;
	        		}
	        		break;
	        	case 4: 
	        		if(GlobalData.curPage==GlobalData.PAGE_SEARCH){
		        		light_type.put(map_lightcon.get(light_mac).mDeviceAddress, "4");
	
		        		int rgbw_r=0,rgbw_g=0,rgbw_b=0;
		        		
		        		int rgbw_a3=rbyte[2];
		        		rgbw_a3=rgbw_a3<0?rgbw_a3+256:rgbw_a3;
		        		int rgbw_a4=rbyte[3];
		        		rgbw_a4=rgbw_a4<0?rgbw_a4+256:rgbw_a4;
		        		int rgbw_a5=rbyte[4];
		        		rgbw_a5=rgbw_a5<0?rgbw_a5+256:rgbw_a5;
		        		
		        		int rgbw_a7=rbyte[6];
		        		rgbw_a7=rgbw_a7<0?rgbw_a7+256:rgbw_a7;
		        		int rgbw_a8=rbyte[7];
		        		rgbw_a8=rgbw_a8<0?rgbw_a8+256:rgbw_a8;
		        		
		        		// Byte 6 gives the colour brightness and byte 7 a separate white
		        		// brightness. R, G and B are scaled by the colour brightness alone, with
		        		// the same fallback to 255 when it is 0.
		        		int brightness_rgbw_a=0xff-rgbw_a7;
		        		int brightness_rgbw_w=0xff-rgbw_a8;

		        		try{
			        		rgbw_r=0xff*(0xff-rgbw_a3)/brightness_rgbw_a;
			        		rgbw_g=0xff*(0xff-rgbw_a4)/brightness_rgbw_a;
			        		rgbw_b=0xff*(0xff-rgbw_a5)/brightness_rgbw_a;
		        		}catch(Exception e){
		        			rgbw_r=0xff;
		        			rgbw_g=0xff;
		        			rgbw_b=0xff;
		        		}
		        		
						if(map_lightinfo.get(map_lightcon.get(light_mac).mDeviceAddress)==null){
							Map<String,Object> map=new HashMap<String,Object>();
			            	map.put("light_brightness", brightness_rgbw_a);
			            	map.put("light_brightness_w", brightness_rgbw_w);
			            	map.put("light_rgb_r", rgbw_r);
			            	map.put("light_rgb_g", rgbw_g);
			            	map.put("light_rgb_b", rgbw_b);
			            	map.put("light_state", Light.LIGHT_STATE_ON_LINE);
			            	map_lightinfo.put(light_mac, map);
						}else{
							map_lightinfo.get(light_mac).put("light_brightness", brightness_rgbw_a);
							map_lightinfo.get(light_mac).put("light_brightness_w", brightness_rgbw_w);
			            	map_lightinfo.get(light_mac).put("light_rgb_r", rgbw_r);
			            	map_lightinfo.get(light_mac).put("light_rgb_g", rgbw_g);
			            	map_lightinfo.get(light_mac).put("light_rgb_b", rgbw_b);
			            	map_lightinfo.get(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
						}
	        		}else{
	            		int rgbw_a3=rbyte[2];
		        		rgbw_a3=rgbw_a3<0?rgbw_a3+256:rgbw_a3;
		        		int rgbw_a4=rbyte[3];
		        		rgbw_a4=rgbw_a4<0?rgbw_a4+256:rgbw_a4;
		        		int rgbw_a5=rbyte[4];
		        		rgbw_a5=rgbw_a5<0?rgbw_a5+256:rgbw_a5;
		        		
		        		int rgbw_a7=rbyte[6];
		        		rgbw_a7=rgbw_a7<0?rgbw_a7+256:rgbw_a7;
		        		int rgbw_a8=rbyte[7];
		        		rgbw_a8=rgbw_a8<0?rgbw_a8+256:rgbw_a8;
		        		
		        		int brightness_rgbw_a=0xff-rgbw_a7;
		        		int brightness_rgbw_w=0xff-rgbw_a8;
		        		int rgbw_r=0,rgbw_g=0,rgbw_b=0;
		        		try{
			        		rgbw_r=0xff*(0xff-rgbw_a3)/brightness_rgbw_a;
			        		rgbw_g=0xff*(0xff-rgbw_a4)/brightness_rgbw_a;
			        		rgbw_b=0xff*(0xff-rgbw_a5)/brightness_rgbw_a;
		        		}catch(Exception e){
		        			rgbw_r=0xff;
		        			rgbw_g=0xff;
		        			rgbw_b=0xff;
		        		}
	
	            		gldt.getLightByMac(light_mac).put("light_brightness", brightness_rgbw_a);
	            		gldt.getLightByMac(light_mac).put("light_brightness_w", brightness_rgbw_w);
		            	gldt.getLightByMac(light_mac).put("light_rgb_r", rgbw_r);
		            	gldt.getLightByMac(light_mac).put("light_rgb_g", rgbw_g);
		            	gldt.getLightByMac(light_mac).put("light_rgb_b", rgbw_b);
		            	gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
		            	GlobalData.isLampsfreshflag=true;
	        		}
	        		break;
	        }
            // This runs for every notification, so a light that notifies again is re-marked and
            // re-posted; the adapter's addDevice ignores a device it already holds.
            if(GlobalData.curPage==GlobalData.PAGE_SEARCH){
            	setState(light_mac, true);
				Message smsg=new Message();
				smsg.obj=light_mac;
				smsg.what=SelfMessage.MSG_ADD_DEVICE;
				handler.sendMessage(smsg);
            }else{

            	Message msg=new Message();
        		msg.obj=null;
        		msg.what=SelfMessage.MSG_REFRESH_LAMP_STATE;
        		MainActivity.handler.sendMessage(msg);
            }
	    }
	
	    /**
	     * One more than the highest index each type reads: type 1 reads index 6, type 2 index 3,
	     * type 3 index 2, type 4 index 7. For other types only byte 0 is needed.
	     */
	    private int minPacketLength(byte type) {
	    	switch (type) {
	    		case 1: return 7;
	    		case 2: return 4;
	    		case 3: return 3;
	    		case 4: return 8;
	    		default: return 1;
	    	}
	    }

	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt,
	                                      BluetoothGattCharacteristic characteristic,
	                                      int status) {
	        Log.w(TAG, "onCharacteristicWrite status: " + status);
	    }
	}
	/**
	 * Setup for an added light that reconnects after the page has closed. It uses the same notify,
	 * verify and info steps as ConnDeviceRunnabel, with 80, 250 and 250 ms gaps, then marks the
	 * light online.
	 */
	class ServicesAfter implements Runnable{
		String light_mac;
		ServicesAfter(String light_mac){
			this.light_mac=light_mac;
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
			// Each completed setup adds one permit to the shared semaphore.
			_semaphore.release();
			gldt.getLightByMac(light_mac).put("light_state", Light.LIGHT_STATE_ON_LINE);
		}
		
	}
	/**
	 * Static, so every instance of this activity shares it. It is created fair with one permit.
	 */
	static private Semaphore _semaphore = new Semaphore(1, true);
}
