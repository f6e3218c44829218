/*
 * Splash screen: once its layout shows, a background thread waits five seconds, then on the UI
 * thread opens MainActivity and finishes the splash.
 */
package com.zensatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FistShow extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fistshow);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				FistShow.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Back within the five seconds has finished the splash: nothing opens.
						if(!FistShow.this.isFinishing())
							startMain();		
					}
				});
				
			}
		}).start();
	}
	
	void startMain()
	{
		Intent i = new Intent(this,MainActivity.class);
		startActivity(i);
		// Finishing here drops the splash from the back stack, so pressing back in MainActivity
		// does not return to it.
		this.finish();
	}
}
