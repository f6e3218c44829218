/*
 * Shows the light-regulation screen, whose only behaviour here is a back button that finishes the
 * activity.
 */
package com.zensatra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/**
 * @Description: 灯光调节设置
 */
public class Regulation extends Activity {

	Context mContext;
	LayoutInflater inflater;

	Button btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regulation);
		mContext = this;
		inflater = LayoutInflater.from(mContext);

		// findViewIds must run first, because addListeners dereferences btn_back, which stays null
		// until it is found.
		findViewIds();
		addListeners();

	}

	private void addListeners() {

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) mContext).finish();
			}
		});

	}

	private void findViewIds() {
		btn_back = (Button) findViewById(R.id.btn_back);
	}

}
