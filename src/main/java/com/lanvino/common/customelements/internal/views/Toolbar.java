/*
 * Extends the support Toolbar so that a spinner, looked up by id after inflation, can be filled
 * with strings, shown, placed and colored to match the toolbar. setSpinner builds an ArrayAdapter
 * whose item views take their colors from the toolbar's ColorDrawable background, or white, plus a
 * brand color read from settings. The toolbar registers itself as the spinner's item listener,
 * recolors the selected view, then forwards each callback to the caller's listener. mSpinner is
 * only assigned in onFinishInflate, so the spinner methods rely on inflation having finished
 * first.
 */
package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

import java.util.List;

/**
 * Toolbar with customized Spinner, if present.
 */
public class Toolbar extends android.support.v7.widget.Toolbar implements AdapterView.OnItemSelectedListener {
	private static final String TAG = Toolbar.class.getSimpleName();

	/**
	 * Desired visibility, applied by updateSpinnerVisibility each time setSpinnerVisible runs.
	 */
	private boolean mIsSpinnerVisible;
	private Spinner mSpinner;
	/**
	 * Null until setSpinner runs; both forwarding callbacks check for null before calling it.
	 */
	private OnItemSelectedListener mSpinnerListener; // Stores the SPINNER listener, not the TOOLBAR listener.

	//====================================
	// Constructors & initialization
	//====================================
	public Toolbar(Context context) {
		super(context);
		init();
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		Log.d(Toolbar.class.getSimpleName(), "Initializing customized Toolbar");
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Stays null when the inflated layout has no child with this id, and the show, hide,
		// center and recolor methods dereference it without a check.
		mSpinner = (Spinner) findViewById(R.id.screen_toolbar_left_spinner);
	}

	/**
	 * Shows or hides spinner, depending on the visible flag. Applies to the spinner in the left
	 * corner of the Toolbar.
	 */
	public void setSpinnerVisible(boolean visible) {
		mIsSpinnerVisible = visible;
		updateSpinnerVisibility();
		recolorSpinner();
	}

	private void updateSpinnerVisibility() {
		if (mIsSpinnerVisible)
			showSpinner();
		else
			hideSpinner();

		// A visibility or layout-params change alters the toolbar's content, so it is remeasured
		// and redrawn.
		requestLayout();
		invalidate();
	}

	public void hideSpinner() {
		mSpinner.setVisibility(GONE);
	}

	public void showSpinner() {
		mSpinner.setVisibility(VISIBLE);
		// Fresh params each call put the spinner at the end, vertically centered, wrap width and
		// full height, replacing any placement set by centerSpinner.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER);
		mSpinner.setLayoutParams(params);
	}
	public void centerSpinner() {
		// Centers the spinner with a small left margin; a later showSpinner call, including
		// through setSpinnerVisible, resets these params.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		params.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_small);
		mSpinner.setLayoutParams(params);
	}

	@Nullable private Drawable makeSpinnerLayers(Drawable back, int backColor, int clickColor) {
		// Loads the spinner's layer-list; below Lollipop the layer with the background id is
		// swapped for the given drawable, and from Lollipop on the resource is returned unchanged.
		LayerDrawable layered = (LayerDrawable) getResources().getDrawable(R.drawable.spinner_background);

		if (layered == null) {
			Log.d(TAG, "Spinner drawable can't be found! Not coloring the background..");
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			//noinspection AndroidLintNewApi
			layered.setDrawableByLayerId(R.id.spinner_background_layer, back);
		}

		return layered;
	}

	/**
	 * Customizes spinner colors.
	 */
	@SuppressWarnings("deprecation")
	public void recolorSpinner() {
		// Recoloring needs API 18 or later and a ColorDrawable toolbar background; otherwise the
		// spinner keeps whatever background it already has.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
				getBackground() instanceof ColorDrawable) {
			int backColor = ((ColorDrawable) getBackground()).getColor();
			int brandColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));

			Drawable simpleBackground = Coloring.get().createBackgroundDrawable(Color.TRANSPARENT, brandColor, brandColor, true);
			Drawable spinnerBackground = makeSpinnerLayers(simpleBackground, backColor, brandColor);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mSpinner.setBackground(spinnerBackground);
			} else {
				mSpinner.setBackgroundDrawable(spinnerBackground);
			}
		}
	}

	/**
	 * With noSpinnerArrow false the item gets a brand-highlighted background and contrast text
	 * colors; with true, and only on API 18 or later, it gets the layered spinner background and
	 * its text color is left alone.
	 */
	private void recolorSpinnerItem(@ColorInt int backColor, @Nullable TextView spinnerItem, boolean noSpinnerArrow) {
		if (spinnerItem != null) {
			int brandColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
			int foreColor = Coloring.get().getContrastColor(backColor);
			Drawable back = Coloring.get().createBackgroundDrawable(backColor, brandColor, brandColor, true);
			ColorStateList fore = Coloring.get().createContrastStateColors(foreColor, brandColor);

			if (!noSpinnerArrow) {
				spinnerItem.setBackground(back);
				spinnerItem.setTextColor(fore);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Drawable spinnerBack = makeSpinnerLayers(back, backColor, brandColor);
				spinnerItem.setBackground(spinnerBack);
			}
		}
	}

	/**
	 * Consumes spinner item listeners.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The first child of the spinner is the view shown in the closed spinner, so the selection
		// is recolored with full background and text colors.
		TextView selectedText = (TextView) parent.getChildAt(0);

		if (getBackground() instanceof ColorDrawable) { // Correctly set it's background color in order to auto-detect the contrast color parameter.
			int backColor = ((ColorDrawable) getBackground()).getColor();
			recolorSpinnerItem(backColor, selectedText, false);
		}

		if (mSpinnerListener != null) {
			mSpinnerListener.onItemSelected(parent, view, position, id);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (mSpinnerListener != null)
			mSpinnerListener.onNothingSelected(parent);
	}

	/**
	 * Adds new spinner items and listener to the spinner in the left corner of the Toolbar.
	 *
	 * @param items List of items for the spinner to hold.
	 * @param listener Spinner listener.
	 */
	@SuppressWarnings("deprecation")
	public void setSpinner(@NonNull final Context context, @NonNull final List<String> items, @NonNull final OnItemSelectedListener listener) {
		mSpinnerListener = listener;

		// With an empty list only the listener is stored; adapter, visibility and colors stay as
		// they were.
		if (!items.isEmpty()) {
			// Captured by the adapter below, so the color is fixed when setSpinner runs; a
			// background set later does not reach item views built by getView. A non-color
			// background, such as an image, gives white.
			final int backColor;
			if (getBackground() instanceof ColorDrawable) // Correctly set it's background color in order to auto-detect the contrast color parameter.
				backColor = ((ColorDrawable) getBackground()).getColor();
			else
				backColor = Color.WHITE;

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.toolbar_spinner_item, items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View superView = super.getView(position, convertView, parent);
					recolorSpinnerItem(backColor, (TextView) superView, true);
					return superView;
				}
			};

			arrayAdapter.setDropDownViewResource(R.layout.toolbar_spinner_item_dropdown);
			mSpinner.setAdapter(arrayAdapter);
			// The toolbar itself listens so it can recolor the selected view before passing the
			// event on to mSpinnerListener.
			mSpinner.setOnItemSelectedListener(this); // Consume the listener.

			setSpinnerVisible(true);
			recolorSpinner();
		}
	}

	@Nullable public Spinner getSpinner() { return mSpinner; }
}
