/*
 * Shows one group of lights and sends colour, brightness, warm-light and white-level changes to
 * each of the group's lights over Bluetooth. onCreate reads the group's lights and sets flags and
 * starting values; findViewIds then hides or disables controls from those flags, and addListeners
 * wires the wheel and three seek bars. Seek-bar moves start one thread per matching light. Each
 * thread waits, drops its value if the bar has since moved on, builds a byte command and passes it
 * to the light's LightCon. Wheel touches only record last_x/last_y; a polling thread turns new
 * positions into colour commands until onDestroy stops it.
 */
package com.zensatra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ixreno.CPos;
import com.ixreno.HSV;
import com.ixreno.HSVPos;
import com.ixreno.HSVUtils;
import com.ixreno.RGB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class GroupRegulation extends Activity {
	static final String TAG = GroupRegulation.class.getSimpleName();
	Context mContext;
	FrameLayout fl_rgb;
	Button btn_back;
	ImageView img_rgb, img_anchor;
	SeekBar seekbar;
	SeekBar seekbar1;
	SeekBar seekbar_w;
	TextView tv_warm,tv_white_brightnewss;
	GlobalData gldt;
	LayoutInflater inflater;
	/**
	 * Ids of the lights in this group, in the order Group.getLightIds returns them; the loops
	 * below send per-light delays and commands in this order.
	 */
	List<Integer> light_ids =  new ArrayList<Integer>();
	int dp130;
	Map<String, Object> group_data;
	int group_id ;
	int dp20, dp300,dp150;
	private static  Semaphore _semaphore = new Semaphore(1 ,true);
	List<Map<String, Object>> curLightState; // 当前组中灯的状态
	/**
	 * The *Flag fields are set when the group holds at least one light of the matching type and
	 * decide whether a control is shown at all.
	 */
	boolean isWhiteFlag = false;
	boolean isRGBFlag = false;
	boolean isDCTFlag = false;
    /**
     * The *Enable fields are set only when a light of the matching type is online, and decide
     * whether a shown control accepts input.
     */
    boolean isWhiteEnable = false;
	boolean isRGBEnable = false;
	boolean isDCTEnable = false;
	boolean isBrightEnable = false;
	/**
	 * Starting values for the controls; when several lights share a type, the last one in
	 * light_ids overwrites earlier ones.
	 */
	int g_whitev = 0 ;
	int g_rgb_r = 0 ;
	int g_rgb_g = 0 ;
	int g_rgb_b = 0 ;
	int g_bright = 0 ;
	int g_dct = 0 ;
	CheckRGBChangeRunnable checkRGBChangeRunnable;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_regulation);
		mContext = this;
		inflater = LayoutInflater.from(mContext);
		gldt = (GlobalData) getApplication();
		// Converts dp to pixels with 160 as the base density, e.g. densityDPI 320 gives dp20 = 320
		// * 20 / 160 = 40 px.
		dp20 = (gldt.densityDPI * 20) / 160;
		dp300 = (gldt.densityDPI * 300) / 160;
		dp150 = (gldt.densityDPI * 150) / 160;
		dp130 = (gldt.densityDPI * 130) / 160;
		// -1 is the value used when the intent carries no group_id.
		group_id = getIntent().getIntExtra("group_id", -1);
		curLightState = gldt.getCurLightState(); // 当前组中灯的状态
		group_data = gldt.getGroupById(group_id);
		light_ids =  Group.getLightIds((String) group_data.get("group_lights"));
		// initFlag must run before findViewIds, which reads the flags and g_ values, and
		// findViewIds before addListeners, which needs the views and isRGBEnable.
		initFlag();
		findViewIds();
		addListeners();
		// Positioning the anchor uses its width and height, which are 0 until layout has run, so
		// the call waits 500 ms; the Handler is made on the main thread, so getInitPos runs there
		// too.
		if(isRGBFlag){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getInitPos();
				}
			}, 500);
		}
		// Started for every group, even one without a colour wheel; it keeps polling until
		// onDestroy sets its flag.
		checkRGBChangeRunnable = new CheckRGBChangeRunnable();
		new Thread(checkRGBChangeRunnable).start();
	}

	/**
	 * Reads each light of the group once; flags are only ever set to true here, so one matching
	 * light is enough to show or enable a control.
	 */
	void initFlag() {
		// 判断这一组灯中是否含有rgb，刷亮滑动条，刷滑动条上的数值。
		for(int id:light_ids){
			Map<String, Object> map = gldt.getLightById(id);
			if (map != null) {
				// A light counts as enabled only when light_state is present and equals
				// Light.LIGHT_STATE_ON_LINE; a missing state leaves it disabled.
				boolean  flag_enable = false ; 
				if (map.get("light_state") != null) {
					int light_state =  (Integer) map.get("light_state");
					if (light_state == Light.LIGHT_STATE_ON_LINE) {
						flag_enable = true;
					}
				}
				// Stored values are read even for offline lights, so the controls still show the
				// last known colour and brightness.
				if(map.get("light_type").equals("1")){ //单色的
					isRGBFlag = true ; //颜色盘
					if(flag_enable){
						isRGBEnable  = true ;
						isBrightEnable = true ; //滑动条
					}
					g_rgb_r = (Integer) map.get("light_rgb_r");
					g_rgb_g = (Integer) map.get("light_rgb_g");
					g_rgb_b = (Integer) map.get("light_rgb_b");
					g_bright = (Integer) map.get("light_brightness");
					Log.w(TAG, "g_rgb_r:+"+g_rgb_r+"&&g_rgb_g:+"+g_rgb_g+"&&g_rgb_b:+"+g_rgb_b+"&&"+g_bright);
				}else if(map.get("light_type").equals("4")){ //情景 rgb+w
					isRGBFlag = true ; //颜色盘
					isWhiteFlag = true; //白灯滑动条
					if(flag_enable){
						isRGBEnable  = true ;
						isWhiteEnable = true ; //w
						isBrightEnable = true ;//亮度
					}
					g_rgb_r = (Integer) map.get("light_rgb_r");
					g_rgb_g = (Integer) map.get("light_rgb_g");
					g_rgb_b = (Integer) map.get("light_rgb_b");
					g_bright = (Integer) map.get("light_brightness");
					g_whitev = (Integer) map.get("light_brightness_w");
				}else if(map.get("light_type").equals("2")){//暖光
					isDCTFlag = true ; //暖光盘
					if(flag_enable){
						isDCTEnable  = true ;
						isBrightEnable = true ;//亮度
					}
					g_bright = (Integer) map.get("light_brightness");
					g_dct = (Integer) map.get("light_warm_color");
				}else if(map.get("light_type").equals("3")){//小夜灯
					// For type "3", a missing or non-Integer light_brightness throws during the
					// cast or unboxing; the exception is swallowed and g_bright keeps its previous
					// value.
					try{
						g_bright = (Integer) map.get("light_brightness");
					}catch(Exception e){
					}
					if(flag_enable){
						isBrightEnable = true ;
					}
				}
			}
		}
	}

	/**
	 * Turns the stored colour into an HSV value and then into an x,y position via HSVUtils.getPos
	 * with dp300, and places the anchor there; it sends nothing to the lights.
	 */
	void getInitPos() {
		int r,g,b ;
		r = g_rgb_r ;
		g = g_rgb_g ;
		b = g_rgb_b ;
		HSV hsv = HSVUtils.RGB_to_HSV(new RGB(r, g, b));
		HSVPos hsvpos = HSVUtils.getPos(hsv, dp300);
		Log.w(TAG, "getInitPos hsv.h:" + hsv.h + ",hsv.s:" + hsv.s + ",hsv.v:"
				+ hsv.v + ",");
		Log.w(TAG, "getInitPos rgb.r:" + r + ",rgb.g:" + g + ",rgb.b:" + b
				+ ",");
		moveToPos(hsvpos.x, hsvpos.y);
	}

	/**
	 * The position is first passed through CPos.dealXY with dp150 and dp130, and the anchor is
	 * then laid out around the result.
	 */
	void moveToPos(int x, int y) {
		CPos cpos = new CPos(x, y);
		cpos = CPos.dealXY(cpos, dp150, dp130);
		x = cpos.x;
		y = cpos.y;
		img_anchor.setVisibility(View.VISIBLE);
		// Centres the anchor on (x + dp20, y + dp20): with x = 100, an anchor 40 px wide and dp20
		// = 40, left = 100 - 20 + 40 = 120 and right = 160.
		img_anchor.layout(x - img_anchor.getWidth() / 2 + dp20, y
				- img_anchor.getHeight() / 2 + dp20, x
				+ img_anchor.getWidth() / 2 + dp20, y + img_anchor.getHeight()
				/ 2 + dp20);
	}

	/**
	 * Called from the polling thread, not the UI thread; each type "1" or "4" light gets its own
	 * thread, so the lights are written in parallel with no set order.
	 */
	void executeRGB(int r, int g, int b) {
		for(int i=0;i<light_ids.size();i++){
			int id = light_ids.get(i);
			Map<String, Object> map = gldt.getLightById(id);
			//单色的 rgb
			if(map == null){
				continue;
			}
			// Type "1" and type "4" lights take colour from the wheel.
			if(((String) map.get("light_type")).equals("1") || ((String) map.get("light_type")).equals("4")){
				// 默认所有灯都开着的了，所以，设置rgb，就是把这些单色灯放到循环里面，一个一个发出去。
				new Thread(new RGBChangedRunnable((String) map.get("light_mac"), r, g, b)).start();
			}
		}
	}

	/**
	 * Touch handling only records a position; sending the colour is left to
	 * CheckRGBChangeRunnable.
	 */
	private void addListeners() {
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)mContext).finish();
			}
		});
		// With no online colour light the wheel gets no touch listener, so touches never move the
		// anchor or send colours.
		if(isRGBEnable){
			img_rgb.setOnTouchListener(new OnTouchListener() {
					Bitmap bp = null ;
					BitmapDrawable bd = null ;
					float last_x_t ;
					float last_y_t ;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						last_x_t = event.getX();
						last_y_t = event.getY();
						Log.w(TAG, "last_x:" + last_x_t + ",last_y:" + last_y_t);
						// The bitmap is read from the wheel's background on the first touch and
						// then kept for later touches.
						if(bd==null||bp==null){
							bd = (BitmapDrawable) img_rgb.getBackground();
							bp = bd.getBitmap();
						}
						// Maps view coordinates to bitmap pixels, e.g. a 600 px bitmap shown 300
						// px wide turns a touch at x = 150 into pixel 300.
						float x_pos = (bp.getWidth()*last_x_t) / img_rgb.getWidth() ;
						float y_pos = (bp.getHeight()*last_y_t) / img_rgb.getHeight();
						// Moves outside the view still arrive while dragging, so the pixel is
						// clamped to 0 .. size - 1 before getPixel, which rejects coordinates
						// outside the bitmap.
						if (x_pos < 0) {
								x_pos = 0;
						}
						if (y_pos < 0) {
								y_pos = 0;
						}
						if (x_pos >= bp.getWidth()) {
								x_pos = bp.getWidth() - 1;
						}
						if (y_pos >= bp.getHeight()) {
								y_pos = bp.getHeight() - 1;
						}
						int rgb = bp.getPixel((int)x_pos, (int)y_pos);
						Log.w(TAG, Integer.toHexString(rgb));
						// A pixel value of 0 (alpha, red, green and blue all zero) leaves the
						// anchor and last_x/last_y unchanged, so the colour sent does not change.
						if(rgb!=0){
							// Maps the clamped pixel back to view coordinates (300 * 300 / 600 =
							// 150 in the example above), so a touch beyond the edge lands on the
							// edge.
							last_x = (img_rgb.getWidth()*x_pos)/bp.getWidth();
							last_y = (img_rgb.getHeight()*y_pos)/bp.getHeight();
							CPos cpos = new CPos((int)last_x, (int)last_y);
							cpos = CPos.dealXY(cpos, dp150, dp130);
							last_x = cpos.x;
							last_y = cpos.y;
							img_anchor.setVisibility(View.VISIBLE);
							img_anchor.layout(
									(int)last_x - img_anchor.getWidth() / 2 + dp20, 
									(int)last_y - img_anchor.getHeight() / 2 + dp20, 
									(int)last_x + img_anchor.getWidth() / 2 + dp20, 
									(int)last_y + img_anchor.getHeight() / 2 + dp20
									);
							
						}
						// Returning true for every event, ACTION_DOWN included, keeps the
						// following move events coming to this listener during a drag.
						return true;
					}
			});
		}
		// Listeners are attached after findViewIds has set the starting progress, so those
		// setProgress calls send no commands; any later setProgress would, since the listeners
		// ignore fromUser.
		seekbar.setOnSeekBarChangeListener(new BrightnessSeakBarChangedListener());
		seekbar1.setOnSeekBarChangeListener(new WarmSeakBarChangedListener());
		seekbar_w.setOnSeekBarChangeListener(new WBrightnessSeakBarChangedListener());
	}

	private void findViewIds() {
		tv_warm = (TextView) findViewById(R.id.tv_warm);
		tv_white_brightnewss = (TextView) findViewById(R.id.tv_white_brightnewss);
		fl_rgb = (FrameLayout) findViewById(R.id.fl_rgb);
		img_anchor = (ImageView) findViewById(R.id.img_anchor);
		btn_back = (Button) findViewById(R.id.btn_back);
		img_rgb = (ImageView) findViewById(R.id.img_rgb);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		// The brightness bar runs from 0 to 250, so in the runnables below the scale progress /
		// 254 reaches at most 250 / 254.
		seekbar.setMax(250);
		seekbar1 = (SeekBar) findViewById(R.id.seekbar1);
		seekbar1.setMax(255) ;
		seekbar_w = (SeekBar) findViewById(R.id.seekbar_w);
		seekbar_w.setMax(254) ;
		if(!isRGBFlag){
			fl_rgb.setVisibility(View.GONE);
		}
		if(!isWhiteFlag){
			seekbar_w.setVisibility(View.GONE);
			tv_white_brightnewss.setVisibility(View.GONE);
		}else{
			seekbar_w.setProgress(g_whitev);
		}
		if(!isDCTFlag){
			tv_warm.setVisibility(View.GONE);
			seekbar1.setVisibility(View.GONE);
		}else{
			seekbar1.setProgress(g_dct);
		}
		seekbar.setProgress(g_bright);

		 // Bars for types that have no online light stay visible but are disabled; the brightness
		 // bar is always visible.
		 if(!isWhiteEnable){
			seekbar_w.setEnabled(false);
		 }
		 if(!isDCTEnable){
			seekbar1.setEnabled(false);
		 }
		 if(!isBrightEnable){
			seekbar.setEnabled(false);
		 }
	}

	/**
	 * Sends one brightness value to one light. The map is captured when the bar moves, and the
	 * stored colour is read from it only when the thread runs.
	 */
	class BrightnessSeekBarRunnable implements Runnable {
		int progress;
		String light_mac;
		int delay;
		String type;
		Map<String, Object> map; //工作中的灯的信息组份
		BrightnessSeekBarRunnable(int delay, Map<String, Object> map , int progress) {
			this.light_mac = (String) map.get("light_mac");
			this.progress = progress;
			this.delay = delay;
			this.map = map;
			this.type = (String) map.get("light_type"); // 1 表示单色的 2 :暖白的 3 夜灯
		}

		@Override
		public void run() {
			try {
				// The delay is the light's index in light_ids in milliseconds, so the threads
				// start at slightly different times.
				Thread.sleep(delay);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			LightCon lightcon = gldt.getLightCons().get(light_mac);
			if (lightcon == null) {
				Log.w(TAG, "lightcon is null:" + light_mac);
				return;
			}
			if (lightcon.mBluetoothGatt == null) {
				return;
			}
			try {
				// Together with the check below, this 200 ms wait means that during a drag only a
				// value the bar still shows after the wait is written.
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// A newer value on the bar while this one waited replaces it.
			if (progress != seekbar.getProgress()) {
				return;
			}
			int r0 ,g0 ,b0 ,bright ;
			byte bytes[] = null;
			if(type.equals("1")){ //颜色的
				r0 = (Integer) map.get("light_rgb_r") ;
				g0 = (Integer) map.get("light_rgb_g") ;
				b0 = (Integer) map.get("light_rgb_b") ;
				// The stored colour is full-strength and is scaled by progress here, e.g. r0 = 200
				// and progress = 127 give r = 200 * 127 / 254 = 100.
				int r = progress * r0 / 254 ; //亮度值比颜色值
				int g = progress * g0 / 254 ; //亮度值比颜色值
				int b = progress * b0 / 254 ; //亮度值比颜色值
				//设置hsv亮度
				bytes = new byte[12];
				bytes[0] =1;
				bytes[1]=3 ;
				// Values above 127 become negative bytes after the cast, but their low 8 bits are
				// unchanged, e.g. (byte) 200 is -56.
				bytes[2]=(byte)r;
				bytes[3]=(byte)g;
				bytes[4]=(byte)b;
				bytes[6]=(byte) progress ;
				bytes[8] = GlobalData.BindingAddr[0];
				bytes[9] = GlobalData.BindingAddr[1];
				bytes[10] = GlobalData.BindingAddr[2];
				bytes[11] = GlobalData.BindingAddr[3];
			}else if(type.equals("3")){ //夜灯
				bytes = new byte[12];
				bytes[0] = 3;
				bytes[1] = 1;
				bytes[2] = (byte) progress;
				bytes[8] = GlobalData.BindingAddr[0];
				bytes[9] = GlobalData.BindingAddr[1];
				bytes[10] = GlobalData.BindingAddr[2];
				bytes[11] = GlobalData.BindingAddr[3];
			}else if(type.equals("2")){ //暖光灯
				int dctV = 0 ;
				int dctB1,dctB2 ;
				dctV = (Integer) map.get("light_cold_color");
				// Splits progress between two channels by light_cold_color: with dctV = 54 and
				// progress = 127, dctB1 = 54 * 127 / 254 = 27 and dctB2 = 200 * 127 / 254 = 100.
				dctB1 = dctV*progress/254 ;
				dctB2 = (254-dctV)*progress/254 ;
				bytes = new byte[10];
				bytes[0] = 2;
				bytes[1] = 2;
				bytes[2] = (byte) dctB1;
				bytes[3] = (byte)dctB2;
				bytes[7] = 1 ;
				bytes[8] = 1 ;
				bytes[9] = 1 ;
				// When both channels work out to 0, nothing is written and the stored brightness
				// keeps its old value, as for progress 0.
				if(bytes[2] == 0 && bytes[3] == 0){
					return ;
				}
			}else if(type.equals("4")){//情景
                bright = progress;
				// For type 4 the colour is scaled by progress, which goes into byte 6; byte 7 keeps
				// the stored white level.
				r0 = (Integer) map.get("light_rgb_r") ;
				g0 = (Integer) map.get("light_rgb_g") ;
				b0 = (Integer) map.get("light_rgb_b") ;
				int r = r0 * bright / 254 ; //亮度值比颜色值
				int g = g0 * bright / 254 ; //亮度值比颜色值
				int b = b0 * bright / 254 ; //亮度值比颜色值
				//设置hsv亮度
				bytes = new byte[12];
				bytes[0] =0x04;
				bytes[1] =1 ;
				bytes[2]=(byte)r;
				bytes[3]=(byte)g;
				bytes[4]=(byte)b;
				bytes[6]=(byte) bright ;
				bytes[7]=(byte) (int) (Integer) map.get("light_brightness_w") ;
				bytes[8] = GlobalData.BindingAddr[0];
				bytes[9] = GlobalData.BindingAddr[1];
				bytes[10] = GlobalData.BindingAddr[2];
				bytes[11] = GlobalData.BindingAddr[3];
			}
			
			lightcon.writeToEE03(bytes);
			// The brightness saved here is the scale RGBChangedRunnable uses for later colour
			// changes to this light.
			gldt.getLightByMac(light_mac).put("light_brightness", progress);
		}
	}

	/**
	 * Starts one DCTWarmSeekBarRunnable per type "2" light, with no delay or bar check in this
	 * loop.
	 */
	void excuteWarm(int progress){
		for(int i=0;i<light_ids.size();i++){
			int id = light_ids.get(i);
			Map<String, Object> map = gldt.getLightById(id);
			if(map != null && map.get("light_type").equals("2")){
				new Thread(new DCTWarmSeekBarRunnable(mContext,(String)map.get("light_mac"),progress)).start();
			}
		}
	}

	//设置亮度
	void excuteBrightness(int progress) {
		// Every light of the group gets a thread whatever its type; the runnable builds no command
		// for types other than "1" to "4".
		for(int i=0;i<light_ids.size();i++){
			int id = light_ids.get(i);
			Map<String, Object> map = gldt.getLightById(id);
			if(map != null) {
				new Thread(new BrightnessSeekBarRunnable(i*1 ,map ,progress)).start();
			}
		}
	}

	//情景亮度
	void excuteWBrightness(int progress) {
		// The delay comes from the index in the whole light_ids list, so lights of other types
		// leave gaps between the delays.
		for(int i=0;i<light_ids.size();i++){
			int id = light_ids.get(i);
			Map<String, Object> map = gldt.getLightById(id);
			if(map != null && map.get("light_type").equals("4")) {
				new Thread(new WBrightnessSeekBarRunnable(i * 1, map, progress)).start();
			}
		}
	}

	/**
	 * Wheel position in view pixels, written on the UI thread by the touch listener and read by
	 * the polling thread, which is why they are volatile; -1 until the first accepted touch.
	 */
	volatile float last_x = -1;
	volatile float last_y = -1;
	/**
	 * Polls the wheel position about every 40 ms (two 20 ms sleeps) and sends a colour only for
	 * positions it has not sent yet; positions passed during a drag between two polls are never
	 * sent.
	 */
	class CheckRGBChangeRunnable implements Runnable {
		float last_x_temp = -1 ;
		float last_y_temp = -1;
		public  volatile boolean flag = false ;
		@Override
		public void run() {
			// flag is set from onDestroy on the UI thread; the loop notices it within one pass,
			// after the current sleep and any send.
			while(!flag){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A colour is sent when either coordinate differs from the last ones sent. A value
				// of -1 means the wheel has not been touched yet.
				if (last_x != -1 && last_y != -1 && (last_x_temp != last_x || last_y_temp != last_y)) {
					last_x_temp = last_x;
					last_y_temp = last_y;
					// The inverse of getInitPos: the same dp300 turns the pixel position back into
					// an HSV value and then into RGB.
					HSV hsv = HSVUtils.getHsv((int)last_x, (int)last_y, dp300);
					RGB rgb = HSVUtils.HSV_to_RGB(hsv);
					executeRGB(rgb.r, rgb.g, rgb.b);
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Sends one colour to one light, scaled by that light's stored brightness; unlike the seek-bar
	 * runnables it has no index delay and no check for a newer value.
	 */
	class RGBChangedRunnable implements Runnable {
		int r = 0;
		int g = 0;
		int b = 0;
		String light_mac;
		RGBChangedRunnable(String light_mac, int r, int g, int b) {
			this.light_mac = light_mac;
			this.r = r;
			this.g = g;
			this.b = b;
		}

		@Override
		public void run() {
			LightCon lightcon = gldt.getLightCons().get(light_mac);
			if (lightcon == null) {
				Log.w(TAG, "lightcon is null:" + light_mac);
				return;
			}
			if (lightcon.mBluetoothGatt == null) {
				return;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Scales the chosen colour by the stored brightness, e.g. r = 255 and v = 127 give r0
			// = 255 * 127 / 254 = 127.
			int v = (Integer) gldt.getLightByMac(light_mac).get("light_brightness") ;
			int r0 = r * v / 254 ; //亮度值比颜色值
			int g0 = g * v / 254 ; //亮度值比颜色值
			int b0 = b * v / 254 ; //亮度值比颜色值
			//设置hsv亮度
			byte bytes[] = new byte[12];
			bytes[0] =1;
			bytes[1]=3 ;
			bytes[2]=(byte)r0;
			bytes[3]=(byte)g0;
			bytes[4]=(byte)b0;
			bytes[6]=(byte)v;
			// An RGBW light keeps its white level in byte 7.
			if("4".equals(gldt.getLightByMac(light_mac).get("light_type"))){
				bytes[0] = 4;
				bytes[7] = (byte) (int) (Integer) gldt.getLightByMac(light_mac).get("light_brightness_w");
			}
			bytes[8] = GlobalData.BindingAddr[0];
			bytes[9] = GlobalData.BindingAddr[1];
			bytes[10] = GlobalData.BindingAddr[2];
			bytes[11] = GlobalData.BindingAddr[3];
			
			lightcon.writeToEE03(bytes);
			// The unscaled colour is stored, so a later brightness change rescales the full colour
			// and not one already dimmed.
			gldt.getLightByMac(light_mac).put("light_rgb_r", r);
			gldt.getLightByMac(light_mac).put("light_rgb_g", g);
			gldt.getLightByMac(light_mac).put("light_rgb_b", b);
		}
	}

	/**
	 * onProgressChanged sends on every change, whether it comes from the user or from code.
	 */
	class WarmSeakBarChangedListener implements OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			Log.w(TAG,"onProgressChanged:"+progress) ;
			excuteWarm(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Each change, including every step of a drag, starts one thread per light; the runnables'
	 * wait and bar check decide which of them write.
	 */
	class BrightnessSeakBarChangedListener implements OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Log.w(TAG,"onProgressChanged:"+progress) ;
		        excuteBrightness(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	/**
	 * Drives the white-level bar, which is only shown when the group has a type "4" light.
	 */
	class WBrightnessSeakBarChangedListener implements OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			Log.w(TAG,"onProgressChanged:"+progress) ;
			excuteWBrightness(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Like BrightnessSeekBarRunnable, but for type "4" only: the slider value goes into byte 7 and
	 * the stored brightness scales the colour and fills byte 6.
	 */
	class WBrightnessSeekBarRunnable implements Runnable {
		int progress;
		String light_mac;
		int delay;
		String type;
		Map<String, Object> map; //工作中的灯的信息组份
		WBrightnessSeekBarRunnable(int delay, Map<String, Object> map , int progress) {
			this.light_mac = (String) map.get("light_mac");
			this.progress = progress;
			this.delay = delay;
			this.map = map;
			this.type = (String) map.get("light_type"); // 1 表示单色的 2 :暖白的 3 夜灯
		}

		@Override
		public void run() {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			LightCon lightcon = gldt.getLightCons().get(light_mac);
			if (lightcon == null) {
				Log.w(TAG, "lightcon is null:" + light_mac);
				return;
			}
			if (lightcon.mBluetoothGatt == null) {
				return;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// A newer value on the bar while this one waited replaces it.
			if (progress != seekbar_w.getProgress()) {
				return;
			}
			int r0 ,g0 ,b0 ,bright ;
			byte bytes[] = null;
			// Stored brightness, colour and white level are read from the map captured when the
			// bar moved.
			bright = (Integer) map.get("light_brightness");
			r0 = (Integer) map.get("light_rgb_r") ;
			g0 = (Integer) map.get("light_rgb_g") ;
			b0 = (Integer) map.get("light_rgb_b") ;
			int r = r0 * bright / 254 ; //亮度值比颜色值
			int g = g0 * bright / 254 ; //亮度值比颜色值
			int b = b0 * bright / 254 ; //亮度值比颜色值
			//设置hsv亮度
			bytes = new byte[12];
			bytes[0] =0x04;
			bytes[1] =1 ;
			bytes[2]=(byte)r;
			bytes[3]=(byte)g;
			bytes[4]=(byte)b;
			bytes[6]=(byte) bright ;
			bytes[7]=(byte) progress ;
			bytes[8] = GlobalData.BindingAddr[0];
			bytes[9] = GlobalData.BindingAddr[1];
			bytes[10] = GlobalData.BindingAddr[2];
			bytes[11] = GlobalData.BindingAddr[3];
			lightcon.writeToEE03(bytes);
			// The saved white level is what BrightnessSeekBarRunnable and RGBChangedRunnable put
			// into byte 7 later.
			gldt.getLightByMac(light_mac).put("light_brightness_w", progress);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Only the polling thread is stopped; per-light threads already started keep running and
		// may still write after the activity is gone.
		checkRGBChangeRunnable.flag = true ;
		super.onDestroy();
	}
}
