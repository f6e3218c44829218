/*
 * Lets the user set one light's colour from a touchable colour wheel, and its RGB and white
 * brightness from two seek bars. Each change is sent as a 12-byte command through the light's
 * LightCon. Touches on the UI thread only record a position in last_x/last_y. A background polling
 * thread notices each new position, converts it to RGB with HSVUtils and starts a thread to send
 * it. Each seek bar change starts its own thread, which waits 200 ms and sends only if the bar
 * still shows that value; colour and brightness are kept in the light's GlobalData map, so each
 * sender builds its command from values the others stored.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ixreno.CPos;
import com.ixreno.HSV;
import com.ixreno.HSVPos;
import com.ixreno.HSVUtils;
import com.ixreno.RGB;
import com.ixreno.RGBWLight;

import java.util.Map;

/**
 * 单个灯的RGBW调节
 */
public class RGBWRegulation extends Activity {

	static final String TAG = RGBWRegulation.class.getSimpleName();

	Context mContext;
	LayoutInflater inflater;

	Button btn_back;
	SeekBar seekbar, seekbar_w;
	ImageView img_rgb, img_anchor;

	/**
	 * MAC address from the intent extra "light_mac"; it keys both the light's state map and its
	 * LightCon in GlobalData.
	 */
	String light_mac;

	GlobalData gldt;
	/**
	 * Pixel sizes from dp, computed as N*densityDPI/160 with integer division; for example, at 480
	 * dpi dp20 is 60 and dp300 is 900.
	 */
	int dp20, dp300, dp260, dp150, dp130;

	CheckRGBChangeRunnable checkRGBChangeRunnable;

	/**
	 * Last accepted wheel position in view pixels, after CPos.dealXY. The touch listener writes it
	 * on the UI thread and the polling thread reads it, hence volatile; it stays -1 until the
	 * first accepted touch.
	 */
	volatile float last_x = -1, last_y = -1;

	/**
	 * The wheel's background drawable and its bitmap, fetched on the first touch and reused
	 * afterwards.
	 */
	BitmapDrawable bd = null;
	Bitmap bp = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rgbw);
		mContext = this;
		inflater = LayoutInflater.from(mContext);

		light_mac = getIntent().getStringExtra("light_mac");
		// gldt must be set before findViewIds, which reads the light's stored brightness values
		// from it.
		gldt = (GlobalData) getApplication();
		dp20 = gldt.densityDPI * 20 / 160;
		dp300 = gldt.densityDPI * 300 / 160;
		dp260 = gldt.densityDPI * 260 / 160;
		dp150 = gldt.densityDPI * 150 / 160;
		dp130 = gldt.densityDPI * 130 / 160;

		findViewIds();
		addListeners();
		
		// The Handler belongs to the UI thread, so getInitPos runs there after 500 ms; moveToPos
		// needs img_anchor's width and height, which stay 0 until the view has been laid out.
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				getInitPos();
			}
		}, 500);

		checkRGBChangeRunnable = new CheckRGBChangeRunnable();
		new Thread(checkRGBChangeRunnable).start();
	}

	/**
	 * Turns the stored colour into HSV and then into a wheel position, using the same dp300 that
	 * the polling thread passes to HSVUtils.getHsv, and places the anchor there. It leaves
	 * last_x/last_y untouched, so showing the stored colour sends nothing. A missing light or key
	 * throws inside the try, and its stack trace is printed.
	 */
	void getInitPos(){
		try {
			int rgb_r = (Integer)gldt.getLightByMac(light_mac).get("light_rgb_r");
			int rgb_g = (Integer)gldt.getLightByMac(light_mac).get("light_rgb_g");
			int rgb_b = (Integer)gldt.getLightByMac(light_mac).get("light_rgb_b");
			HSV hsv = HSVUtils.RGB_to_HSV(new RGB(rgb_r, rgb_g, rgb_b));
			HSVPos hsvpos = HSVUtils.getPos(hsv,dp300);

			Log.w(TAG, "getInitPos hsv.h:"+hsv.h+",hsv.s:"+hsv.s+",hsv.v:"+hsv.v+",");
			Log.w(TAG, "getInitPos rgb.r:"+rgb_r+",rgb.g:"+rgb_g+",rgb.b:"+rgb_b+",");

			moveToPos(hsvpos.x,hsvpos.y);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the point through CPos.dealXY with dp150 and dp130, then centres the anchor on the
	 * result, shifted right and down by dp20.
	 */
	void moveToPos(int x,int y){
		CPos pos=CPos.dealXY(new CPos(x,y), dp150, dp130);
		int left_temp=pos.x;
		int top_temp=pos.y;

		img_anchor.setVisibility(View.VISIBLE);
		img_anchor.layout(left_temp-img_anchor.getWidth()/2+dp20,
							top_temp-img_anchor.getHeight()/2+dp20,
							left_temp+img_anchor.getWidth()/2+dp20,
							top_temp+img_anchor.getHeight()/2+dp20);
	}
	
	
	private void addListeners() {

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) mContext).finish();
			}
		});

		img_rgb.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float last_x_t = event.getX();
				float last_y_t = event.getY();
				Log.w(TAG, "last_x_t:" + last_x_t + ",last_y_t:" + last_y_t);
				if (bd == null || bp == null) {
					bd = (BitmapDrawable) img_rgb.getBackground();
					bp = bd.getBitmap();
				}
				// map the touch point onto the color wheel bitmap
				float x_pos = (float) bp.getWidth() * last_x_t
						/ (float) img_rgb.getWidth();
				float y_pos = (float) bp.getHeight()
						* (float) last_y_t / (float) img_rgb.getHeight();
				// Clamps the point into the bitmap so getPixel gets a valid coordinate; for
				// example, a 2000-px-wide view over a 1000-px bitmap maps a touch at x=2100 to
				// 1050, which is clamped to 999.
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
				int rgb = bp.getPixel((int) x_pos, (int) y_pos);
				Log.w(TAG, Integer.toHexString(rgb));
				// A pixel value of 0, fully transparent black, is ignored, so touches on empty
				// parts of the image leave both the anchor and the last position unchanged.
				// Accepted points are scaled back from bitmap to view coordinates.
				if (rgb != 0) {
					last_x = (float) img_rgb.getWidth() * x_pos
							/ (float) bp.getWidth();
					last_y = (float) img_rgb.getHeight() * y_pos
							/ (float) bp.getHeight();


					// The same dealXY adjustment that moveToPos uses, so the stored position
					// matches where the anchor is drawn.
					CPos pos=CPos.dealXY(new CPos((int)last_x,(int)last_y), dp150, dp130);
					last_x=pos.x;
					last_y=pos.y;

					img_anchor.setVisibility(View.VISIBLE);
					img_anchor.layout((int) last_x
							- img_anchor.getWidth() / 2+dp20, (int) last_y
							- img_anchor.getHeight() / 2+dp20, (int) last_x
							+ img_anchor.getWidth() / 2+dp20, (int) last_y
							+ img_anchor.getHeight() / 2+dp20);
				}
				// Consuming the event keeps move events arriving after the first touch, so
				// dragging updates the colour.
				return true;
			}
		});

		seekbar.setOnSeekBarChangeListener(new RGBSeakBarChangedListener(
				light_mac));

		seekbar_w.setOnSeekBarChangeListener(new RGBWSeakBarChangedListener(
				light_mac));

	}

	@SuppressWarnings("deprecation")
	private void findViewIds() {
		btn_back = (Button) findViewById(R.id.btn_back);
		img_rgb = (ImageView) findViewById(R.id.img_rgb);
		img_anchor = (ImageView) findViewById(R.id.img_anchor);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		seekbar_w = (SeekBar) findViewById(R.id.seekbar_w);
		// Maxima are set before progress, so stored values above the default maximum of 100 are
		// not cut down. Listeners are attached later in addListeners, so these initial setProgress
		// calls start no send.
		seekbar_w.setMax(RGBWLight.W_MAX_BRIGHTNESS);
		seekbar.setMax(RGBWLight.RGB_MAX_BRIGHTNESS);

		try {
			seekbar.setProgress((Integer) gldt.getLightByMac(light_mac).get(
					"light_brightness"));
			seekbar_w.setProgress((Integer) gldt.getLightByMac(light_mac).get(
					"light_brightness_w"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {

		// Ends the polling loop; its thread exits after the current pass.
		checkRGBChangeRunnable.flag = true;

		super.onDestroy();
	}

	/**
	 * Polls about every 40 ms. A colour is sent when either coordinate differs from the last ones
	 * sent. A value of -1 means there has been no touch yet.
	 */
	class CheckRGBChangeRunnable implements Runnable {

		/**
		 * The position last sent; only the polling thread reads or writes these.
		 */
		float last_x_temp = -1, last_y_temp = -1;
		public volatile boolean flag = false;

		@Override
		public void run() {
			while (!flag) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (last_x != -1
						&& last_y != -1
						&& (last_x_temp != last_x
						|| last_y_temp != last_y)) {
					last_x_temp = last_x;
					last_y_temp = last_y;

					// Each changed position starts a new sender thread; RGBChangedRunnable has no
					// staleness check, so every such position is sent.
					HSV hsv = HSVUtils.getHsv((int)last_x, (int)last_y, dp300);
					RGB rgb=HSVUtils.HSV_to_RGB(hsv);

					new Thread(new RGBChangedRunnable(light_mac, rgb.r, rgb.g, rgb.b))
							.start();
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
	 * Sends one colour at the light's current RGB brightness, then stores the unscaled colour in
	 * the light's map, where RGBSeekBarRunnable later rescales it.
	 */
	class RGBChangedRunnable implements Runnable {

		int r = 0, g = 0, b = 0;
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
			// Without a GATT connection, the colour is neither sent nor stored.
			if (lightcon.mBluetoothGatt == null)
				return;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Map<String, Object> map = gldt.getLightByMac(light_mac);
			int brightness = (Integer) map.get("light_brightness");
			int brightness_w = (Integer) map.get("light_brightness_w");
			// Channels are capped at 254 and then scaled by brightness/254; for example, r=200 at
			// brightness 127 gives 200*127/254 = 100.
			this.r = this.r > 254 ? 254 : this.r;
			this.g = this.g > 254 ? 254 : this.g;
			this.b = this.b > 254 ? 254 : this.b;
			int r0 = r * brightness / 254;
			int g0 = g * brightness / 254;
			int b0 = b * brightness / 254;
			if (r0 > 254)
				r0 = 254;
			if (g0 > 254)
				g0 = 254;
			if (b0 > 254)
				b0 = 254;

			// Bytes 2 to 4 carry the channels and bytes 6 and 7 the two brightness values; values
			// up to 254 keep their low 8 bits in the byte cast. Bytes 8 to 11 copy
			// GlobalData.BindingAddr.
			byte[] cmd = new byte[12];

			cmd[0] = 0x04;
			cmd[1] = (byte) 0x03;
			cmd[2] = (byte) r0;
			cmd[3] = (byte) g0;
			cmd[4] = (byte) b0;
			cmd[6] = (byte) brightness;
			cmd[7] = (byte)brightness_w;
			cmd[8] = GlobalData.BindingAddr[0];
			cmd[9] = GlobalData.BindingAddr[1];
			cmd[10] = GlobalData.BindingAddr[2];
			cmd[11] = GlobalData.BindingAddr[3];
			lightcon.writeToEE03(cmd);

			// The capped but unscaled channels are stored, not r0/g0/b0.
			gldt.getLightByMac(light_mac).put("light_rgb_r", r);
			gldt.getLightByMac(light_mac).put("light_rgb_g", g);
			gldt.getLightByMac(light_mac).put("light_rgb_b", b);

		}

	}

	/**
	 * Every progress change, whether from the user or from code, starts a sender thread; the wait
	 * in RGBSeekBarRunnable drops all but the value the bar keeps.
	 */
	class RGBSeakBarChangedListener implements
			android.widget.SeekBar.OnSeekBarChangeListener {

		String light_mac;

		RGBSeakBarChangedListener(String light_mac) {
			this.light_mac = light_mac;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Log.w(TAG, "onProgressChanged:" + progress);
			new Thread(new RGBSeekBarRunnable(light_mac, progress)).start();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

	/**
	 * Applies a new RGB brightness to the stored colour. After the 200 ms wait, each stored
	 * channel, capped at 254, is scaled by progress/254; for example, a stored g=254 at progress
	 * 64 gives 64. Only the brightness is written back to the map.
	 */
	class RGBSeekBarRunnable implements Runnable {

		String light_mac;
		int progress = 0;
		

		RGBSeekBarRunnable(String light_mac, int progress) {
			this.light_mac = light_mac;
			this.progress=progress;
		}

		@Override
		public void run() {

			LightCon lightcon = gldt.getLightCons().get(light_mac);
			if (lightcon == null) {
				Log.w(TAG, "lightcon is null:" + light_mac);
				return;
			}
			if (lightcon.mBluetoothGatt == null)
				return;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A newer value on the bar while this one waited replaces it.
			if (progress != seekbar.getProgress())
				return;

			Map<String, Object> map = gldt.getLightByMac(light_mac);
			int brightness_w = (Integer) map.get("light_brightness_w");
			int r=(Integer) map.get("light_rgb_r");
			int g=(Integer) map.get("light_rgb_g");
			int b=(Integer) map.get("light_rgb_b");
			if(r>=254) r=254;
			if(g>=254) g=254;
			if(b>=254) b=254;
			r=progress*r/254;
			g=progress*g/254;
			b=progress*b/254;
			if(r>=254) r=254;
			if(g>=254) g=254;
			if(b>=254) b=254;

			byte[] cmd = new byte[12];

			cmd[0] = 0x04;
			cmd[1] = (byte) 0x03;
			cmd[2] = (byte) r;
			cmd[3] = (byte) g;
			cmd[4] = (byte) b;
			cmd[6] = (byte) progress;
			cmd[7] = (byte)brightness_w;
			cmd[8] = GlobalData.BindingAddr[0];
			cmd[9] = GlobalData.BindingAddr[1];
			cmd[10] = GlobalData.BindingAddr[2];
			cmd[11] = GlobalData.BindingAddr[3];

			lightcon.writeToEE03(cmd);

			gldt.getLightByMac(light_mac).put("light_brightness", progress);

		}
	}

	/**
	 * Same pattern as the RGB listener, but for seekbar_w and RGBWSeekBarRunnable.
	 */
	class RGBWSeakBarChangedListener implements
			android.widget.SeekBar.OnSeekBarChangeListener {

		String light_mac;

		RGBWSeakBarChangedListener(String light_mac) {
			this.light_mac = light_mac;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Log.w(TAG, "onProgressChanged:" + progress);
			new Thread(new RGBWSeekBarRunnable(light_mac, progress)).start();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

	/**
	 * Sets the white brightness. Progress 0 also forces the RGB brightness to 0, in both the
	 * command and the map; otherwise the stored RGB brightness is sent, capped at
	 * RGBWLight.RGB_MAX_BRIGHTNESS. Unlike the other senders, the stored colour goes unscaled into
	 * bytes 2 to 4, and byte 1 is 0x01 rather than 0x03.
	 */
	class RGBWSeekBarRunnable implements Runnable {

		String light_mac;
		int progress = 0;

		RGBWSeekBarRunnable(String light_mac, int progress) {
			this.light_mac = light_mac;
			this.progress = progress;
		}

		@Override
		public void run() {

			LightCon lightcon = gldt.getLightCons().get(light_mac);
			if (lightcon == null) {
				Log.w(TAG, "lightcon is null:" + light_mac);
				return;
			}
			if (lightcon.mBluetoothGatt == null)
				return;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A newer value on the bar while this one waited replaces it.
			if (progress != seekbar_w.getProgress())
				return;

			Map<String, Object> map = gldt.getLightByMac(light_mac);
			int brightness = (Integer) map.get("light_brightness");
			if(progress==0){
				brightness=0;
				gldt.getLightByMac(light_mac).put("light_brightness", 0);
			}
			brightness = brightness > RGBWLight.RGB_MAX_BRIGHTNESS ? RGBWLight.RGB_MAX_BRIGHTNESS : brightness;
			
			int r=(Integer) map.get("light_rgb_r");
			int g=(Integer) map.get("light_rgb_g");
			int b=(Integer) map.get("light_rgb_b");
			if(r>=254) r=254;
			if(g>=254) g=254;
			if(b>=254) b=254;

			byte[] cmd = new byte[12];

			cmd[0] = 0x04;
			cmd[1] = (byte) 0x01;
			cmd[2] = (byte) r;
			cmd[3] = (byte) g;
			cmd[4] = (byte) b;
			cmd[6] = (byte) brightness;
			cmd[7] = (byte)progress;
			cmd[8] = GlobalData.BindingAddr[0];
			cmd[9] = GlobalData.BindingAddr[1];
			cmd[10] = GlobalData.BindingAddr[2];
			cmd[11] = GlobalData.BindingAddr[3];

			lightcon.writeToEE03(cmd);

			gldt.getLightByMac(light_mac)
					.put("light_brightness_w", progress);

		}
	}

}
