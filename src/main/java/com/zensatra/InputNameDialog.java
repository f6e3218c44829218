/*
 * Abstract dialog that asks for one name: onCreate inflates the layout, looks up the OK button,
 * text field and title view, and hands the title view to the subclass. On OK, the trimmed text
 * goes to the subclass before the dialog closes.
 */
package com.zensatra;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public abstract class InputNameDialog extends Dialog {
	Button btn_ok;
	EditText et_name;
	TextView tv_title;
	public InputNameDialog(Context context, int theme) {
		super(context, theme);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_inputname);
		findResourcesIds();
		addListeners();
	}
	private void findResourcesIds() {
		btn_ok = (Button) findViewById(R.id.btn_ok);
		et_name = (EditText) findViewById(R.id.et_name);
		tv_title = (TextView) findViewById(R.id.tv_title);
		setTitle(tv_title);
	}
	private void addListeners() {
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dealOk(et_name.getText().toString().trim());
				// The dialog is dismissed after dealOk whatever it did, so a subclass that rejects
				// the input cannot keep the dialog open.
				InputNameDialog.this.dismiss();
			}
		});
	}
	public abstract void setTitle(TextView tv_title);
	public abstract void dealOk(String group_name);
}
