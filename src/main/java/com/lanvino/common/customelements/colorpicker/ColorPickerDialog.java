/*
 * Shows a color wheel with value and saturation bars plus a hex text field, editing a BriaColor in
 * place while the dialog is open. Wheel moves write the new value into the color and the text, and
 * typing six hex characters moves the wheel. OK keeps the edits and marks the color as chosen. The
 * cancel button, back key or outside touch restore the value captured at construction. After
 * dismissal the caller reads isColorChosen and getColor, which returns the same object it passed
 * in.
 */
package com.lanvino.common.customelements.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.Locale;

public class ColorPickerDialog extends Dialog implements View.OnClickListener, ColorPicker.OnColorChangedListener {

	private static final String CANCEL_ICON_NAME = "icon_discard";
	private static final String TICK_ICON_SMARTPHONE = "icon_check";
	private static final String TICK_ICON_TABLET = "check_selected";

	private BriaColor mColor;
	/**
	 * Snapshot of the starting value, used to undo live edits on every cancel path.
	 */
	private int mLastColor;
	private EditText mColorCodeEdit;
	private ColorPicker mColorWheel;
	private ValueBar mValueBar;
	private SaturationBar mSaturationBar;
	private boolean mIsColorChosen;

	/**
	 * View ids resolved by resource name at construction; onClick compares clicks against them.
	 */
	private int id_color_picker_title;
	private int id_color_picker_ok;
	private int id_color_picker_cancel;
	private int id_color_picker_wheel;
	private int id_color_picker_value_bar;
	private int id_color_picker_saturation_bar;

	private final TextWatcher mWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only a complete six-character code is applied, so partial input leaves the wheel
			// alone.
			if (s.toString().length() != 6) {
                return;
            }
			
			int color = Coloring.get().decodeColor(s.toString());
			mColorWheel.setColor(color);

			// Detach while upper-casing the text so that setText does not re-enter this watcher.
			mColorCodeEdit.removeTextChangedListener(this);
			mColorCodeEdit.setText(s.toString().toUpperCase(Locale.getDefault()));
			mColorCodeEdit.addTextChangedListener(this);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void afterTextChanged(Editable s) {

		}
	};

	public ColorPickerDialog(Context context, ISettingsCtrlActions ctrlSettings, BriaColor color) {
		// Reads the brand color and tint from settings as strings, decodes them and delegates.
		this(context,
			 Coloring.get().decodeColor(ctrlSettings.getStr(ESetting.ColorBrandDefault)),
			 Coloring.get().decodeColor(ctrlSettings.getStr(ESetting.ColorBrandTint)), 
			 color);
	}
	
	public ColorPickerDialog(Context context, int brandColor, int brandTint, BriaColor color) {
		super(context, R.style.WhiteDialogTheme);

		mColor = color;
		// Remember the initial value before any wheel listener can change mColor.
		mLastColor = color.getValue();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		
		id_color_picker_title = Utils.getResourceId("color_picker_title");
		id_color_picker_ok = Utils.getResourceId("color_picker_ok");
		id_color_picker_cancel = Utils.getResourceId("color_picker_cancel");
		id_color_picker_wheel = Utils.getResourceId("color_picker_wheel");
		id_color_picker_value_bar = Utils.getResourceId("color_picker_value_bar");
		id_color_picker_saturation_bar = Utils.getResourceId("color_picker_saturation_bar");

		ViewGroup viewGroup = (ViewGroup) View.inflate(context, R.layout.color_picker, null);
		mColorCodeEdit = (EditText) viewGroup.findViewById(id_color_picker_title);
		mColorCodeEdit.setText(getColorCode(mColor.getValue()));
		mColorCodeEdit.addTextChangedListener(mWatcher);
		
		ImageView okButton = (ImageView) viewGroup.findViewById(id_color_picker_ok);
		ImageView cancelButton = (ImageView) viewGroup.findViewById(id_color_picker_cancel);
		
		mColorWheel = (ColorPicker) viewGroup.findViewById(id_color_picker_wheel);
		mValueBar = (ValueBar) viewGroup.findViewById(id_color_picker_value_bar);
		mSaturationBar = (SaturationBar) viewGroup.findViewById(id_color_picker_saturation_bar);
		
		Drawable cancelDrawable = Utils.getResourceBitmapDrawable(CANCEL_ICON_NAME);
		Drawable background = Coloring.get().createBackgroundDrawable(0, brandColor, 0, true);
		Drawable drawable = Coloring.get().createContrastStateDrawable(brandTint, brandColor, true, cancelDrawable);
		// setBackground exists from API 16; older releases need the deprecated
		// setBackgroundDrawable.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			cancelButton.setBackground(background);
		} else {
			cancelButton.setBackgroundDrawable(background);
		}
		cancelButton.setImageDrawable(drawable);
		cancelButton.setOnClickListener(this);

		
		Drawable okDrawable = Utils.getResourceBitmapDrawable(Utils.isTabletApp() ? TICK_ICON_TABLET : TICK_ICON_SMARTPHONE);
		// A new background is built for the OK button because a Drawable keeps a single callback
		// and should not be shared between two views.
		background = Coloring.get().createBackgroundDrawable(0, brandColor, 0, true);
		drawable = Coloring.get().createContrastStateDrawable(brandTint, brandColor, true, okDrawable);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			okButton.setBackground(background);
		} else {
			okButton.setBackgroundDrawable(background);
		}
		okButton.setImageDrawable(drawable);
		okButton.setOnClickListener(this);

		// The bars are attached before the color is set, and the old center keeps the starting
		// color visible beside the new one.
		mColorWheel.addValueBar(mValueBar);
		mColorWheel.addSaturationBar(mSaturationBar);
		mColorWheel.setShowOldCenterColor(true);
		mColorWheel.setOldCenterColor(mColor.getValue());
		mColorWheel.setColor(mColor.getValue());
		mColorWheel.setOnColorChangedListener(this);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(viewGroup, params);
    }
	
	/**
	 * Drops the alpha byte of an ARGB int: 0xFF3366CC becomes ff3366cc, then 3366cc, then 3366CC.
	 * The two-character cut assumes an eight-digit hex string, as an opaque color gives.
	 */
	private String getColorCode(int color){
		String code = Integer.toHexString(color);
		code = code.substring(2);
		code = code.toUpperCase(Locale.getDefault());
		return code;
	}

	/**
	 * OK leaves the live edits in mColor, while cancel writes back the starting value. Either way
	 * the dialog is dismissed, and dismiss does not route through cancel().
	 */
	public void onClick(View v) {
		if (v.getId() == id_color_picker_ok) {
			Log.d(ColorPickerDialog.class.getSimpleName(), "Saved!");
			mIsColorChosen = true;
		}
		else if (v.getId() == id_color_picker_cancel) {
			Log.d(ColorPickerDialog.class.getSimpleName(), "Canceled!");
			mColor.setValue(mLastColor);
			mIsColorChosen = false;
		}
		dismiss();
	}

	@Override
	public void cancel() {
		// Back key and outside touch also undo the live edits.
		mColor.setValue(mLastColor);
		mIsColorChosen = false;
		super.cancel();
	}

	/**
	 * Writes every wheel change straight into the shared color, then refreshes the hex text with
	 * the watcher detached so the text does not feed back into the wheel.
	 */
	public void onColorChanged(int color) {
		mColor.setValue(color);
		mColorCodeEdit.removeTextChangedListener(mWatcher);
		mColorCodeEdit.setText(getColorCode(color));
		mColorCodeEdit.addTextChangedListener(mWatcher);
	}
	
	public BriaColor getColor() {
		return mColor;
	}
	
	public boolean isColorChosen() {
		return mIsColorChosen;
	}
}
