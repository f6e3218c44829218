/*
 * Base for a two-button dialog whose title, button labels and actions come from subclasses.
 * onCreate inflates the layout, then hands the title view and both buttons to the abstract setters
 * so they can fill in the text. Each button then runs its subclass action and dismisses the
 * dialog.
 */
package com.zensatra;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class RecordsLCDialog extends Dialog {

	Button btn_modify, btn_del;
	TextView tv_title;

	public abstract void dealModify();

	public abstract void dealDel();

	/**
	 * Takes the TextView itself; this is an overload, separate from Dialog's own
	 * setTitle(CharSequence).
	 */
	public abstract void setTitle(TextView tv_title);

	public abstract void setModifyName(Button btn_modify);

	public abstract void setDeleteName(Button btn_del);

	public RecordsLCDialog(Context context, int theme) {
		super(context, theme);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_onlongclick);
		findResourcesIds();
		addListeners();

	}

	private void findResourcesIds() {
		btn_modify = (Button) findViewById(R.id.btn_modify);
		btn_del = (Button) findViewById(R.id.btn_del);
		tv_title = (TextView) findViewById(R.id.tv_title);
		setTitle(tv_title);
		setModifyName(btn_modify);
		setDeleteName(btn_del);
	}

	private void addListeners() {
		btn_modify.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View arg0) {

				// The action runs before dismiss, so it still runs while the dialog is showing.
				dealModify();

				RecordsLCDialog.this.dismiss();

			}
		});
		btn_del.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				dealDel();

				RecordsLCDialog.this.dismiss();

			}
		});
	}

}
