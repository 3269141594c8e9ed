/*
 * Builds a developer dialog that lists boolean settings whose names start with "feature", plus
 * VideoShowFps, each with a label and a toggle button. init gathers and sorts the settings,
 * derives readable names, inflates one row per setting and tags each button with its label and
 * setting. onClick writes the new value through the settings controller, reads it back and
 * restyles the row from the stored value.
 */
package com.lanvino.common.uireusable.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * For developers only.
 */
public class FeatureSwitcherDialog extends AppCompatDialog implements View.OnClickListener {
	/**
	 * Label alpha for disabled features; enabled ones use full opacity with green text, disabled
	 * ones use orange text.
	 */
	private static final float FADED_ALPHA = 0.5f;
	private static final int COLOR_GREEN = 0xff388e3c;
	private static final int COLOR_ORANGE = 0xffe65100;

	/**
	 * Rows are added here through posts to a Handler, so they appear after init has returned.
	 */
	private ViewGroup mContainer;

	public FeatureSwitcherDialog(Context context) {
		super(context);
		init(context);
	}

	public FeatureSwitcherDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	protected FeatureSwitcherDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}

	private void init(Context context) {
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		setTitle(R.string.dev_features_title);

		// - compile the list of features
		final List<ESetting> features = new ArrayList<>();
		final SettingType booleanType = SettingType.Boolean();
		final Handler uiHandler = new Handler();

		// The prefix match ignores case and also requires the Boolean setting type; a
		// feature-named setting of any other type is left out.
		for (ESetting setting : ESetting.values()) {
			final boolean hasFeatureWord = setting.name().toLowerCase(Locale.getDefault()).startsWith("feature");
			final boolean isBoolean = booleanType.equals(setting.getType());
			if (hasFeatureWord && isBoolean) {
				features.add(setting);
			}
		}
		// Added regardless of its name; the sort below places it among the others by enum name.
		features.add(ESetting.VideoShowFps);
		Collections.sort(features, new Comparator<ESetting>() {
			@Override
			public int compare(ESetting lhs, ESetting rhs) {
				return lhs.name().compareTo(rhs.name());
			}
		});

		final List<String> names = new ArrayList<>();
		for (ESetting setting : features) {
			// Every "Feature" occurrence is removed before splitting, and names stay index-aligned
			// with features; VideoShowFps, for example, is shown as "Video Show Fps".
			String camelName = setting.name().replaceAll("Feature", "");
			final String humanName = splitCamelCase(camelName);
			names.add(humanName);
		}

		// -- setup the layout
		ViewGroup mainLayout = (ViewGroup) View.inflate(context, R.layout.dev_features, null);
		setContentView(mainLayout);
		mContainer = (ViewGroup) mainLayout.findViewById(R.id.dev_features_container);

		for (int i = 0; i < names.size(); i++) {
			final ViewGroup item = (ViewGroup) View.inflate(context, R.layout.dev_feature_item, null);
			final TextView label = (TextView) item.findViewById(R.id.dev_feature_item_label);
			final TextView button = (TextView) item.findViewById(R.id.dev_feature_item_button);

			final boolean isEnabled = Controllers.get().settings.getBool(features.get(i));
			label.setText(names.get(i));
			label.setAlpha(isEnabled ? 1 : FADED_ALPHA);
			label.setTextColor(isEnabled ? COLOR_GREEN : COLOR_ORANGE);
			button.setText(isEnabled ? R.string.dev_feature_disable : R.string.dev_feature_enable);
			button.setOnClickListener(this);
			// The tag lets the shared onClick find both the label to restyle and the setting to
			// change.
			button.setTag(new Pair<>(label, features.get(i)));

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					mContainer.addView(item);
				}
			});
		}
	}

	@Override
	public void onClick(View v) { // the only listeners active are on the 'enable' buttons
		@SuppressWarnings("unchecked") Pair<TextView, ESetting> tagPair = (Pair<TextView, ESetting>) v.getTag();
		TextView label = tagPair.first;
		ESetting feature = tagPair.second;
		// The direction comes from the button's current text: the enable text turns the setting
		// on, and anything else turns it off. The styling then follows the value read back, not
		// the requested one.
		boolean enable = ((TextView) v).getText().toString().equalsIgnoreCase(getContext().getString(R.string.dev_feature_enable));

		Controllers.get().settings.set(feature, enable);
		boolean isEnabled = Controllers.get().settings.getBool(feature);

		label.setAlpha(isEnabled ? 1 : FADED_ALPHA);
		label.setTextColor(isEnabled ? COLOR_GREEN : COLOR_ORANGE);
		((TextView) v).setText(isEnabled ? R.string.dev_feature_disable : R.string.dev_feature_enable);
	}

	/**
	 * Inserts a space at three kinds of boundary: before a capital that starts a word after
	 * capitals (HTTPServer becomes HTTP Server), between a non-capital and a capital, and between
	 * a letter and a non-letter (Fps30 becomes Fps 30).
	 */
	private String splitCamelCase(String s) {
		return s.replaceAll(String.format("%s|%s|%s", "(?<=[A-Z])(?=[A-Z][a-z])", "(?<=[^A-Z])(?=[A-Z])",
				"(?<=[A-Za-z])(?=[^A-Za-z])"), " ");
	}
}
