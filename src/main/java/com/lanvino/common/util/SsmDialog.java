/*
 * Builds its form in code, with no layout resource: an enable checkbox and three labelled fields
 * preloaded from the SSM settings, then an OK button that writes all four back and dismisses.
 * Cancelling or touching outside closes it without saving anything.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * For developers only: shows and changes the service message (SSM) settings.
 */
public class SsmDialog extends AppCompatDialog
{
	private final CheckBox mEnabled;
	private final EditText mBaseUrl;
	private final EditText mQueryUrl;
	private final EditText mInterval;

	public SsmDialog(Context context) {
		super(context);
		setTitle("Service messages");
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		// Final because the click handler below writes through this same settings object.
		final ISettingsCtrlActions settings = Controllers.get().settings;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp of padding turned into pixels; at density 2.0 that is 32 px on each side.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		mEnabled = new CheckBox(context);
		mEnabled.setText("Enabled");
		mEnabled.setChecked(settings.getBool(ESetting.SsmEnabled));
		layout.addView(mEnabled);

		mBaseUrl = addField(context, layout, "Base server URL", settings.getStr(ESetting.SsmBaseServerUrl), InputType.TYPE_TEXT_VARIATION_URI);
		mQueryUrl = addField(context, layout, "Query server URL", settings.getStr(ESetting.SsmQueryServerUrl), InputType.TYPE_TEXT_VARIATION_URI);
		mInterval = addField(context, layout, "Check interval", String.valueOf(settings.getInt(ESetting.SsmCheckInterval)),
				InputType.TYPE_CLASS_NUMBER);

		Button save = new Button(context);
		save.setText(android.R.string.ok);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.set(ESetting.SsmEnabled, mEnabled.isChecked());
				settings.set(ESetting.SsmBaseServerUrl, mBaseUrl.getText().toString().trim());
				settings.set(ESetting.SsmQueryServerUrl, mQueryUrl.getText().toString().trim());
				try {
					// A non-numeric interval leaves the stored value as it was, while the other
					// three settings are already saved and the dialog still closes.
					settings.set(ESetting.SsmCheckInterval, Integer.parseInt(mInterval.getText().toString().trim()));
				} catch (NumberFormatException e) {
					Log.w("SsmDialog", "Check interval not a number: " + mInterval.getText());
				}
				dismiss();
			}
		});
		layout.addView(save);
		setContentView(layout);
	}

	private static EditText addField(Context context, LinearLayout layout, String label, String value, int inputType) {
		TextView tv = new TextView(context);
		tv.setText(label);
		layout.addView(tv);
		EditText et = new EditText(context);
		// Number fields get TYPE_CLASS_NUMBER alone; other variations such as
		// TYPE_TEXT_VARIATION_URI are combined with TYPE_CLASS_TEXT, since a variation has no
		// effect without its class.
		et.setInputType(inputType == InputType.TYPE_CLASS_NUMBER ? inputType : InputType.TYPE_CLASS_TEXT | inputType);
		et.setText(value);
		layout.addView(et);
		return et;
	}
}
