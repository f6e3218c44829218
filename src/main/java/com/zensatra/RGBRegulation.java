/*
 * Lets the user pick a light's color by touching a color-wheel image and set its brightness with a
 * seek bar, sending each change as a 12-byte command through LightCon.writeToEE03. The touch
 * handler only records the touched spot in last_x/last_y. A polling thread spots each new spot,
 * turns it into HSV and then RGB, and starts an RGBChangedRunnable. That runnable scales the color
 * by the stored brightness, writes it while holding a shared semaphore, and stores the unscaled
 * color. Seek bar moves start RGBSeekBarRunnable, which rescales the stored color, and onDestroy
 * stops the polling loop.
 */
package com.zensatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ixreno.CPos;
import com.ixreno.HSV;
import com.ixreno.HSVPos;
import com.ixreno.HSVUtils;
import com.ixreno.RGB;
import com.ixreno.RGBLight;

import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * RGB调色
 */
public class RGBRegulation extends Activity{
	
	final static String TAG=RGBRegulation.class.getSimpleName();
	
	Context mContext;
	GlobalData gldt;
	CheckRGBChangeRunnable checkRGBChangeRunnable;//检测rgb变化
	/**
	 * Pixel sizes from dp values, computed as dp*densityDPI/160 with integer division; at
	 * densityDPI 480, dp20 is 60 and dp300 is 900.
	 */
	int dp20,dp300,dp150,dp130,dp260;
	LayoutInflater inflater;
	
	Button btn_back;
	ImageView img_rgb,img_anchor;
	SeekBar seekbar;
	final int RGB_STEP=7;
	BitmapDrawable bd=null;
	Bitmap bp=null;
	
	/**
	 * Shared between the touch handler on the UI thread and the polling thread; -1 means nothing
	 * has been touched yet, so nothing is sent.
	 */
	volatile float last_x=-1,last_y=-1;//上一次位置
	
	String light_mac;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regulation);
		mContext=RGBRegulation.this;
		inflater=LayoutInflater.from(mContext);
		
		Intent intent=getIntent();
        light_mac=intent.getStringExtra("light_mac");
        
		
		gldt=(GlobalData)getApplication();
		dp20=20*gldt.densityDPI/160;
		dp300=300*gldt.densityDPI/160;
		dp150=150*gldt.densityDPI/160;
		dp130=130*gldt.densityDPI/160;
		findViewIds();
		addListeners();
		
		// moveToPos reads img_anchor's width and height, which stay zero until the view is laid
		// out; the 500 ms delay gives layout time to run first.
		Handler h=new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				getInitPos();
				
			}
		}, 500);
		
		checkRGBChangeRunnable=new CheckRGBChangeRunnable();
		new Thread(checkRGBChangeRunnable).start();
	}
	/**
	 * 根据当前rgb值计算位置
	 */
	void getInitPos(){
		int rgb_r=(Integer)gldt.getLightByMac(light_mac).get("light_rgb_r");
		int rgb_g=(Integer)gldt.getLightByMac(light_mac).get("light_rgb_g");
		int rgb_b=(Integer)gldt.getLightByMac(light_mac).get("light_rgb_b");
		
		Log.w(TAG, "g_rgb_r:+"+rgb_r+"&&g_rgb_g:+"+rgb_g+"&&g_rgb_b:+"+rgb_b+"&&"+(Integer)gldt.getLightByMac(light_mac).get("light_brightness"));
		
		
		HSV hsv=HSVUtils.RGB_to_HSV(new RGB(rgb_r, rgb_g, rgb_b));
		// Uses the same dp300 size that the polling thread passes to HSVUtils.getHsv, so the
		// anchor lands where that color would be picked.
		HSVPos hsvpos=HSVUtils.getPos(hsv,dp300);
		
		Log.w(TAG, "getInitPos hsv.h:"+hsv.h+",hsv.s:"+hsv.s+",hsv.v:"+hsv.v+",");
		Log.w(TAG, "getInitPos rgb.r:"+rgb_r+",rgb.g:"+rgb_g+",rgb.b:"+rgb_b+",");
		
		
		// Only the anchor moves; last_x/last_y stay -1, so the polling thread sends no command for
		// the starting position.
		moveToPos(hsvpos.x,hsvpos.y);
		
		
	}
	/**
	 * 将图标移到指定位置
	 */
	void moveToPos(int x,int y){
		CPos p=CPos.dealXY(new CPos(x, y),dp150,dp130);
		int _x=p.x;
		int _y=p.y;
		
		img_anchor.setVisibility(View.VISIBLE);
		// The anchor is centred on the clipped point plus a dp20 offset on both axes, the same
		// placement the touch handler uses.
		img_anchor.layout(_x-img_anchor.getWidth()/2+dp20, _y-img_anchor.getHeight()/2+dp20, 
				_x+img_anchor.getWidth()/2+dp20, _y+img_anchor.getHeight()/2+dp20);	
		
	}
	
	/**
	 * 添加各种监听器
	 */
	private void addListeners() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)mContext).finish();
			}
		});
		img_rgb.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float last_x_t=event.getX();
				float last_y_t=event.getY();
				Log.w(TAG, "last_x:"+last_x_t+",last_y:"+last_y_t);
				
				if(bd==null || bp==null){
					bd=((BitmapDrawable)img_rgb.getBackground());
					bp=bd.getBitmap();
				}
				
				// Maps view coordinates to bitmap pixels, since the background may be scaled; a
				// 600 px wide view over a 300 px bitmap turns touch x 450 into pixel 225.
				float x_pos=(bp.getWidth()*last_x_t)/img_rgb.getWidth();//正确获得x位置
				float y_pos=(bp.getHeight()*last_y_t)/img_rgb.getHeight();//正确获得y位置
				
				if(x_pos<0)x_pos=0;
				if(y_pos<0)y_pos=0;
				// Clamping keeps getPixel within the bitmap, because Bitmap.getPixel throws for
				// coordinates outside it.
				if(x_pos>=bp.getWidth())x_pos=bp.getWidth()-1;
				if(y_pos>=bp.getHeight())y_pos=bp.getHeight()-1;
				
				int rgb=bp.getPixel((int)x_pos, (int)y_pos);
				Log.w(TAG, Integer.toHexString(rgb));
				// A pixel value of 0 is fully transparent, so touches outside the painted wheel
				// leave the anchor and color unchanged.
				if(rgb!=0){//有颜色范围才进行颜色转化
					// Maps back to view coordinates, so the anchor and the color both use the
					// clamped point.
					last_x=(img_rgb.getWidth()*x_pos)/bp.getWidth();
					last_y=(img_rgb.getHeight()*y_pos)/bp.getHeight();
					System.out.print("ccccccccccccccc last_x:"+last_x+",last_y:"+last_y);
					
					CPos p=CPos.dealXY(new CPos((int)last_x, (int)last_y),dp150,dp130);
					last_x=p.x;last_y=p.y;//更新位置
					
					System.out.print("ddddddddddddddd last_x:"+last_x+",last_y:"+last_y);
					img_anchor.setVisibility(View.VISIBLE);
					img_anchor.layout(
							(int)last_x-img_anchor.getWidth()/2+dp20, (int)last_y-img_anchor.getHeight()/2+dp20, 
							(int)last_x+img_anchor.getWidth()/2+dp20, (int)last_y+img_anchor.getHeight()/2+dp20);
				}
				
				
				// Returning true consumes the gesture, so move events keep arriving while the
				// finger drags.
				return true;
			}
		});
		seekbar.setOnSeekBarChangeListener(new RGBSeakBarChangedListener(light_mac));
	}
	/**
	 * 找到组件
	 */
	private void findViewIds() {
		btn_back=(Button) this.findViewById(R.id.btn_back);
		img_rgb=(ImageView)findViewById(R.id.img_rgb);
		img_anchor=(ImageView)findViewById(R.id.img_anchor);
		seekbar=(SeekBar) this.findViewById(R.id.seekbar);
		seekbar.setMax(RGBLight.MAX_BRIGHTNESS);
		// The progress is set before addListeners attaches the listener, so this initial value
		// sends no command.
		seekbar.setProgress((Integer)gldt.getLightByMac(light_mac).get("light_brightness"));//设置滚动条初始
	}
	
	
	
	/**
	 * 停止检测线程
	 */
	@Override
	protected void onDestroy() {
		// The polling loop checks this flag once per cycle, so it ends within about 40 ms.
		checkRGBChangeRunnable.flag=true;
		super.onDestroy();
	}
	
	class CheckRGBChangeRunnable implements Runnable{
		/**
		 * The last position already sent, used to send a command only when last_x or last_y
		 * changes.
		 */
		float last_x_temp=-1,last_y_temp=-1;//暂时的
		public volatile boolean flag=false;
		@Override
		public void run() {
			while(!flag){
				
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Sleeping 20 ms before and after this check limits sends to about one per 40 ms,
				// however fast the finger moves.
				if(last_x!=-1 && last_y!=-1 && (last_x_temp!=last_x || last_y_temp!=last_y)){
					last_x_temp=last_x;
					last_y_temp=last_y;
					
					
					HSV hsv=HSVUtils.getHsv((int)last_x,(int)last_y,dp300);
					
					RGB rgb=HSVUtils.HSV_to_RGB(hsv);
					
					// Each change gets its own thread; the shared semaphore makes them write one
					// at a time.
					new Thread(new RGBChangedRunnable(light_mac,rgb.r,rgb.g,rgb.b)).start();
				}
				
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	//信号量
	private static Semaphore _semaphore = new Semaphore(1, true);
	
	class RGBChangedRunnable implements Runnable{
		String light_mac;
		int r=0,g=0,b=0;
		RGBChangedRunnable(String light_mac,int r,int g,int b){
			this.light_mac=light_mac;
			this.r=r;this.g=g;this.b=b;
		}
		@Override
		public void run() {
			try {
				// One permit with fairness on means only one color write runs at a time, across
				// every instance, in arrival order.
				_semaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			LightCon lightcon=gldt.getLightCons().get(light_mac);
			if(lightcon==null){
				Log.w(TAG, "lightcon is null:"+light_mac);
				// The permit is released on each branch, so a missing connection does not block
				// later writes.
				_semaphore.release();
			}else{
				if(lightcon.mBluetoothGatt!=null){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int brightness=((Integer)gldt.getLightByMac(light_mac).get("light_brightness"));
					// The color is clamped to 254 because 254 is the divisor below, which caps
					// each channel at the brightness.
					if(brightness>RGBLight.MAX_BRIGHTNESS)brightness=RGBLight.MAX_BRIGHTNESS;
					if(r>254)r=254;
					if(g>254)g=254;
					if(b>254)b=254;
					
					// Scales each channel by brightness; r=200 at brightness 127 gives 200*127/254
					// = 100.
					int r0=r*brightness/254;
					int g0=g*brightness/254;
					int b0=b*brightness/254;
					
					Log.w(TAG, "r:"+r+"g:"+g+"b:"+b+",r0:"+r0+"g0:"+g0+"b0:"+b0);
					
					// Bytes 5 and 7 are never set and stay 0.
					byte [] cmd=new byte[12];
					cmd[0]=(byte)1;
					cmd[1]=(byte)3;
					cmd[2]=(byte)r0;
					cmd[3]=(byte)g0;
					cmd[4]=(byte)b0;
					cmd[6]=(byte)brightness;
					cmd[8]=GlobalData.BindingAddr[0];
					cmd[9]=GlobalData.BindingAddr[1];
					cmd[10]=GlobalData.BindingAddr[2];
					cmd[11]=GlobalData.BindingAddr[3];
					
					// A failed write is tried once more, and the result of that second try is not
					// checked.
					boolean sucess=lightcon.writeToEE03(cmd);
					if(!sucess){
						lightcon.writeToEE03(cmd);
					}
					// Stores the unscaled color, so RGBSeekBarRunnable can rescale it later to a
					// new brightness.
					gldt.getLightByMac(light_mac).put("light_rgb_r",r);
					gldt.getLightByMac(light_mac).put("light_rgb_g",g);
					gldt.getLightByMac(light_mac).put("light_rgb_b",b);
					_semaphore.release();
				}else{
					_semaphore.release();
				}
			}
		}
	}
	class RGBSeakBarChangedListener implements SeekBar.OnSeekBarChangeListener{
		String light_mac;
		RGBSeakBarChangedListener(String light_mac){
			this.light_mac=light_mac;
		}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
		
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
			
		}

		@Override
		public void onProgressChanged(SeekBar seek, int progress,
				boolean fromUser) {
			Log.w(TAG, "onProgressChanged:"+progress);
			
			// Every progress change, whether from the user or not, starts its own thread.
			new Thread(new RGBSeekBarRunnable(light_mac,progress)).start();
		}

	}
	class RGBSeekBarRunnable implements Runnable{
		String light_mac;
		int progress;
		
		RGBSeekBarRunnable(String light_mac,int progress){
			this.light_mac=light_mac;
			this.progress=progress;
		}
		@Override
		public void run() {
			
			LightCon lightcon=gldt.getLightCons().get(light_mac);
			if(lightcon==null){
				Log.w(TAG, "lightcon is null:"+light_mac);
			}else{
				if(lightcon.mBluetoothGatt!=null){
					try {
						// After the 200 ms wait, the value is dropped if the bar has moved on, so
						// a drag sends only the value it settles on.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A newer value on the bar while this one waited replaces it.
					if(progress!=seekbar.getProgress()) return;
					
					Map<String,Object> map=gldt.getLightByMac(light_mac);
					
					//乘法原则，按亮度的比例计算，254表示没有变化
					int r0=(Integer)map.get("light_rgb_r");
					int g0=(Integer)map.get("light_rgb_g");
					int b0=(Integer)map.get("light_rgb_b");
					//计算变化后的亮度值
					int r=progress*r0/254;
					int g=progress*g0/254;
					int b=progress*b0/254;

					// With progress 127 and a stored red of 254, red becomes 127*254/254 = 127.
					byte [] cmd=new byte[12];
					cmd[0]=(byte)1;
					cmd[1]=(byte)3;
					cmd[2]=(byte)r;
					cmd[3]=(byte)g;
					cmd[4]=(byte)b;
					cmd[6]=(byte)progress;
					cmd[8]=GlobalData.BindingAddr[0];
					cmd[9]=GlobalData.BindingAddr[1];
					cmd[10]=GlobalData.BindingAddr[2];
					cmd[11]=GlobalData.BindingAddr[3];
					
					// This write neither takes the semaphore nor retries, unlike
					// RGBChangedRunnable.
					lightcon.writeToEE03(cmd);
					
					// Saving the brightness lets later color changes scale by it in
					// RGBChangedRunnable.
					gldt.getLightByMac(light_mac).put("light_brightness",progress);
					
				}
			}
		
		}
		
	}
	
	
}
