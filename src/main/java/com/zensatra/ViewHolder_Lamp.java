/*
 * Caches the views of one lamp row, together with the lamp's MAC and type string, so a list
 * adapter can reuse the row without looking its views up again.
 */
package com.zensatra;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ViewHolder_Lamp {
	String light_mac;
	RelativeLayout rl;
	ImageView img;
	TextView tv_name, btn_status;

	
	RelativeLayout rl_seek_w, rl_seek_dct1, rl_seek_dct2;
	String type;
	SeekBar seekbar_w, seekbar_d;
	View dct_sep;

	Button btn_reconnect;
	ProgressBar pb_reconnect;
	
	View view_ex;
}
