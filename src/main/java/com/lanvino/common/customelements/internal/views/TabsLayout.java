package com.lanvino.common.customelements.internal.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Custom tab layout. Holds tab selectable view; also animated selected tab indicator.
 */
public class TabsLayout extends LinearLayout implements View.OnClickListener {
	/**
	 * Tabs are identified by id, the absolute hash of their name. Each tab's view carries that id,
	 * and the view is looked up with findViewById, so the list and the child views stay linked
	 * only through the name.
	 */
	private static final String TAG = TabsLayout.class.getSimpleName();

	private int mIconColorNormal = 0;
	private int mIconColorActive = 0;
	private int mIconHighlight = Color.LTGRAY;
	private List<Tab> mTabList;
	private int mSelectedTab;
	private OnTabClickedListener mOnTabClickListener;
	private int mHeight; // Current widget height.
	private int mSelectorLineLeft; // Left position of the selector line.
	private int mSelectorLineW; // Width of the selector line.
	private int mSelectorLineH; // Height of the selector line.
	private Paint mSelectorLinePaint; // Paint for drawing the selector line.
	private Drawable mHintBackground; // Background drawable for tab hints.

	public TabsLayout(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public TabsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public TabsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TabsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		//====================================
		// obtain custom attributes
		//====================================
		Log.d(TAG, "Constructing " + TAG);
		// Reads the custom attributes. The array is recycled below once every value, including the
		// hint drawable, has been taken from it.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TabsLayout, defStyleAttr, defStyleRes);

		mIconColorNormal = attributes.getColor(R.styleable.TabsLayout_icon_color_normal, mIconColorNormal);
		mIconColorActive = attributes.getColor(R.styleable.TabsLayout_icon_color_active, mIconColorActive);
		mIconHighlight   = attributes.getColor(R.styleable.TabsLayout_icon_highlight, mIconHighlight);

		// Without this attribute the height stays 0, so onDraw paints a zero-height selector line.
		mSelectorLineH = attributes.getDimensionPixelSize(R.styleable.TabsLayout_selector_line_size, mSelectorLineH);
		int selectorLineColor = attributes.getColor(R.styleable.TabsLayout_selector_line_color, Color.GRAY);

		mHintBackground = attributes.getDrawable(R.styleable.TabsLayout_hint_background);

		if (isInEditMode()) {
			// Preview drawing mode.
			mHintBackground = new ColorDrawable(Color.RED);
		} else if (mHintBackground == null) {
			// create default red dot
			Drawable defaultHintBack = new ShapeDrawable(new OvalShape());
			// SRC_ATOP tints only the oval's opaque pixels, giving a red dot on a transparent
			// background.
			defaultHintBack.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
			mHintBackground = defaultHintBack;
		}
		attributes.recycle();

		//====================================
		// initialize paint
		//====================================
		mSelectorLinePaint = new Paint();
		mSelectorLinePaint.setColor(selectorLineColor);
		mSelectorLinePaint.setAntiAlias(true);
		mSelectorLinePaint.setStyle(Paint.Style.FILL);
		// A layout skips onDraw unless it has a background; the selector line is drawn there.
		setWillNotDraw(false);

		//====================================
		// initialize other
		//====================================
		mHeight = getAndroidParams(context, attrs, defStyleAttr, defStyleRes).y;
		if (mHeight == LayoutParams.MATCH_PARENT) {
			mHeight = getResources().getDimensionPixelSize(R.dimen.list_item_size_smaller);
		}

		mTabList = new ArrayList<>();
	}

	/**
	 * Retrieves android specific attributes, not the "res-auto" ones!
	 * @return x is width, y is height.
	 */
	private Point getAndroidParams(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// The index order of this attribute array is what getLayoutDimension(0) and (1) below
		// read: 0 is width, 1 is height.
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				new int[]{android.R.attr.layout_width, android.R.attr.layout_height}, defStyleAttr, defStyleRes);

		try {
			int w = attributes.getLayoutDimension(0, LayoutParams.WRAP_CONTENT);
			int h = attributes.getLayoutDimension(1, LayoutParams.MATCH_PARENT);

			return new Point(w, h);
		} finally {
			attributes.recycle();
		}
	}

	/**
	 * Sets a tab click listener.
	 */
	public void setOnTabClickListener(OnTabClickedListener listener) {
		mOnTabClickListener = listener;
	}

	public void setIconHighlight(int iconHighlight) {
		mIconHighlight = iconHighlight;
		// doLayout re-runs updateTabView on every existing tab view, so the new color reaches
		// views that were already created.
		doLayout();
		postInvalidate();
	}

	public void setHintBackground(Drawable hintBackground) {
		mHintBackground = hintBackground;
		doLayout();
		postInvalidate();
	}

	public void setIconColorNormal(int iconColorNormal) {
		mIconColorNormal = iconColorNormal;
		doLayout();
		postInvalidate();
	}

	public void setIconColorActive(int iconColorActive) {
		mIconColorActive = iconColorActive;
		doLayout();
		postInvalidate();
	}

	public void setSelectorLineColor(int selectorLineColor) {
		mSelectorLinePaint.setColor(selectorLineColor);
		doLayout();
		postInvalidate();
	}

	public void setSelectorLineSize(int selectorLineSize) {
		mSelectorLineH = selectorLineSize;
		doLayout();
		postInvalidate();
	}

	//==== VIEW INHERITED METHODS - START =====//
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// doLayout creates any missing tab views first, so updateTabsSize can find them by id.
		doLayout();
		updateTabsSize();

		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mHeight = h;
		// The selector spans one tab width. For example, 720 px with 3 tabs gives 240 px.
		if (!mTabList.isEmpty())
			mSelectorLineW = w / mTabList.size();
		updateTabsSize();

		// The line is placed from the selected index only while it still sits at 0. A position
		// already set by onPagerMoved is kept.
		if (mSelectorLineLeft == 0) {
			mSelectorLineLeft = (mSelectedTab * mSelectorLineW);
		}

		invalidate();
	}

	public void updateTabsSize() {
		for (int i = 0; i < mTabList.size(); i++) {
			Tab tab = mTabList.get(i);
			ViewGroup currentTabView = (ViewGroup) TabsLayout.super.findViewById(tab.id);

			if (currentTabView != null) {
				currentTabView.getLayoutParams().height = mHeight;
			}
		}
	}

	/**
	 * An out-of-range index falls back to the first tab.
	 */
	public void setSelectedTab(int selected) {
		// Bounds check.
		if (selected > (mTabList.size() - 1) || selected < 0)
			selected = 0;

		int oldSelected = mSelectedTab;
		mSelectedTab = selected;

		if (!mTabList.isEmpty())
			switchSelectedView(oldSelected, mSelectedTab);
		invalidate();
	}

	//==== VIEW INHERITED METHODS - END =====//

	//==== TAB HANDLING - START ====//
	/**
	 * Handles clicks on the individual tab views and recognizes which one of them was clicked.
	 */
	@Override
	public void onClick(View v) {
		// A view whose id matches no tab is treated as tab 0.
		int index = 0;
		for (int i = 0; i < mTabList.size(); i++) {
			if (mTabList.get(i).id == v.getId()) {
				index = i;
				break;
			}
		}

		// The listener is told before the selected icons are switched.
		if (mOnTabClickListener != null) {
			mOnTabClickListener.onTabClicked(index);
		}

		int oldSelected = mSelectedTab;
		mSelectedTab = index;

		switchSelectedView(oldSelected, mSelectedTab);
	}

	public void addTab(Tab tab) {
		mTabList.add(tab);
		doLayout();
		invalidate();
	}

	public void addTab(Tab tab, int index) {
		mTabList.add(index, tab);
		doLayout();
		invalidate();
	}

	public void addAll(Collection<Tab> tabs) {
		mTabList.addAll(tabs);

		doLayout();
		invalidate();
	}

	/**
	 * Matching uses Tab.equals, which compares ids only, so the entry with the same name is
	 * replaced. When nothing matches, the list is unchanged but the views are still refreshed.
	 */
	public void updateTab(Tab tab) {
		for (int i = 0; i < mTabList.size(); i++) {
			if (mTabList.get(i).equals(tab)) {
				mTabList.set(i, tab);
				break;
			}
		}

		doLayout();
		invalidate();
	}

	public void removeTab(int index) {
		removeView(TabsLayout.super.findViewById(mTabList.remove(index).id));
		doLayout();
		invalidate();
	}

	public void removeTab(Tab tab) {
		mTabList.remove(tab);
		removeView(TabsLayout.super.findViewById(tab.id));
		doLayout();
		invalidate();
	}

	public void removeAll() {
		mTabList.clear();
		removeAllViews();
		doLayout();
		invalidate();
	}

	/**
	 * This is the internal list itself. Changes made through it create or restyle no views until a
	 * method here calls doLayout.
	 */
	public List<Tab> getTabs() { return mTabList; }
	public int getTabCount()   { return mTabList.size(); }

	public boolean hasTab(String name) {
		// Same id derivation as the Tab constructor. Names whose hashes have the same absolute
		// value count as the same tab.
		int id = Math.abs(name.hashCode());
		for (int i = 0; i < mTabList.size(); i++) {
			if (mTabList.get(i).id == id)
				return true;
		}

		return false;
	}

	/**
	 * Creates a view for each tab that has none and restyles the ones that exist. In edit mode
	 * every call appends the five preview tabs again.
	 */
	private void doLayout() {
		// Add preview tabs if in edit mode.
		if (isInEditMode()) {
			final int[] randomResources = new int[] { android.R.drawable.ic_media_play,
					android.R.drawable.ic_media_pause, android.R.drawable.ic_media_rew,
					android.R.drawable.ic_media_next, android.R.drawable.ic_media_ff,
			};

			for (int i = 0; i < randomResources.length; i++) {
				Drawable icon = getContext().getResources().getDrawable(randomResources[i]);
				mTabList.add(new Tab(icon, icon, "TAB_" + i, "h" + i));
			}

			// Fixed preview height: 3 * 48 = 144 px.
			mHeight = 3 * 48;
			setBackgroundColor(Color.RED);
		}

		// A selected tab that was removed falls back to the first tab, as in setSelectedTab.
		if (mSelectedTab > (mTabList.size() - 1))
			mSelectedTab = 0;

		for (int i = 0; i < mTabList.size(); i++) {
			Tab tab = mTabList.get(i);
			ViewGroup currentTabView = (ViewGroup) TabsLayout.super.findViewById(tab.id);

			if (currentTabView == null) {
				ViewGroup newTabView = createTabView(tab);
				addView(newTabView, i);
			} else {
				updateTabView(currentTabView, tab);
			}
		}

		if (!mTabList.isEmpty())
			mSelectorLineW = getMeasuredWidth() / mTabList.size(); // Recalculate selector width.
	}

	private void updateTabView(ViewGroup tabView, Tab tab) {
		// Zero width with weight 1 gives every tab an equal share of the row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, mHeight, 1f);
		params.gravity = Gravity.BOTTOM;
		tabView.setLayoutParams(params);

		if (isInEditMode()) {
			int rand = Color.argb(255, (int)(255 * Math.random()), (int)(255 * Math.random()), (int)(255 * Math.random()));
			tabView.setBackgroundColor(rand);
		} else {
			Drawable back = Coloring.get().createBackgroundDrawable(Color.TRANSPARENT, mIconHighlight, Color.TRANSPARENT, true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				tabView.setBackground(back);
			else //noinspection deprecation
				tabView.setBackgroundDrawable(back);
		}

		// Child 0 is the ImageView added in createTabView.
		ImageView iconView = (ImageView) tabView.getChildAt(0);
		Drawable icon;

		if (isInEditMode()) {
			// mSelectedTab is a list index. The tab at that index gets the active icon.
			if (mTabList.get(mSelectedTab).equals(tab)) {
				tab.iconActive.setColorFilter(mIconColorActive, PorterDuff.Mode.SRC_ATOP);
				icon = tab.iconActive;
			} else {
				tab.iconNormal.setColorFilter(mIconColorNormal, PorterDuff.Mode.SRC_ATOP);
				icon = tab.iconNormal;
			}
		} else {
			if (mTabList.get(mSelectedTab).equals(tab)) {
				icon = recolorTabIcon(tab.iconActive, mIconColorActive);
			} else {
				icon = recolorTabIcon(tab.iconNormal, mIconColorNormal);
			}
		}

		iconView.setImageDrawable(icon);
		iconView.setBackground(new ColorDrawable(Color.TRANSPARENT));
	}

	private ViewGroup createTabView(Tab tab) {
		FrameLayout tabView = new FrameLayout(getContext());
		tabView.setId(tab.id);
		tabView.setTag(tab.name); // Tag it with name, so it can be easily used to retrieve the view if the caller knows only the name.
		tabView.setOnClickListener(this);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		ImageView iconView = new ImageView(getContext());
		iconView.setContentDescription(tab.name);
		iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// The icon view must be added before updateTabView, which reads child 0.
		tabView.addView(iconView, params);
		// Icon with a state changing indicator.
		updateTabView(tabView, tab);

		return tabView;
	}

	/**
	 * The returned drawable changes state between color and mIconHighlight.
	 */
	private Drawable recolorTabIcon(Drawable original, int color) {
		Drawable colored = Coloring.get().colorDrawable(original, mIconColorActive);
		return Coloring.get().createContrastStateDrawable(color, mIconHighlight, true, colored);
	}

	/**
	 * Both tabs' views must already exist: their ImageView is reached through findViewById and
	 * child 0.
	 */
	private void switchSelectedView(int oldIndex, int newIndex) {
		Tab oldTab = mTabList.get(oldIndex);
		ViewGroup oldTabView = (ViewGroup) TabsLayout.super.findViewById(oldTab.id);
		Drawable icon = recolorTabIcon(oldTab.iconNormal, mIconColorNormal);
		((ImageView) oldTabView.getChildAt(0)).setImageDrawable(icon);

		Tab newTab = mTabList.get(newIndex);
		ViewGroup newTabView = (ViewGroup) TabsLayout.super.findViewById(newTab.id);
		icon = recolorTabIcon(newTab.iconActive, mIconColorActive);
		((ImageView) newTabView.getChildAt(0)).setImageDrawable(icon);
	}
	//==== TAB HANDLING - END ====

	//====================================
	// Default overridden methods
	//====================================
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		Log.d(TAG, "Detaching from window: " + TAG);
	}

	//==== SELECTOR LINE HANDLING - START ====//
	/**
	 * Displays current position of the pager. when swiped. Fed by the onPageScrolled callback.
	 * Called to update the current position.
	 * @param position Index of the first page currently being displayed.
	 *                 Page position+1 will be visible if positionOffset is nonzero.
	 * @param positionOffset Value from [0, 1) indicating the offset from the page at position.
	 * @param positionOffsetPixels Value in pixels indicating the offset from position.
	 */
	public void onPagerMoved(int position, float positionOffset, int positionOffsetPixels) {
		// For example, a 240 px tab width, position 1 and offset 0.5 give a left edge of 240 + 120
		// = 360 px.
		int stablePosition = position * mSelectorLineW;
		int lineOffsetPx = (int)(Math.floor(positionOffset * mSelectorLineW));

		mSelectorLineLeft = stablePosition + lineOffsetPx;
		postInvalidate();
	}
	//==== SELECTOR LINE HANDLING - END ====//

	@Override
	protected void onDraw(Canvas canvas) {
		// The selector line is drawn over the children, from y 0 down to mSelectorLineH.
		super.onDraw(canvas);

		// Draw the selector line along the top edge.
		canvas.drawRect(mSelectorLineLeft, 0, mSelectorLineLeft + mSelectorLineW, mSelectorLineH,
				mSelectorLinePaint);
	}

	//==== DATA CLASSES - START ====//
	public static class Tab {
		public String name = "UNKNOWN";
		public int id;
		public Drawable iconNormal;
		public Drawable iconActive;
		public String hint;

		/**
		 *
		 * @throws IllegalArgumentException When name == null.
		 */
		public Tab(Drawable iconNormal, Drawable iconActive, String name, String hint) {
			// The name is required because the id, and with it equality, comes from its hash.
			if (name != null) {
				this.iconNormal = iconNormal;
				this.iconActive = iconActive;
				this.name = name;
				this.hint = hint;
				this.id = Math.abs(name.hashCode()); // Abs (hash) returns the same hash also for the Tab object.
			} else {
				throw new IllegalArgumentException("Name parameter must not be null.");
			}
		}

		@Override
		public boolean equals(Object o) {
			// Equality rests on the id alone, so two tabs with the same name are equal even when
			// their icons or hints differ.
			return (o instanceof Tab) && (id == ((Tab) o).id);
		}
	}
	//==== DATA CLASSES - END ====//

	/**
	 * Executed when tab is clicked.
	 */
	public interface OnTabClickedListener {
		void onTabClicked(int index);
	}
}
