/*
 * Caches a lamp group row's slider views and an int type for reuse.
 */
package com.zensatra;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class ViewHolder_LampGroup {
	RelativeLayout rl_seek_dct1, rl_seek_dct2;
	int type;

	SeekBar seekbar_w, seekbar_d;

	View dct_sep;
}
