/*
 * Shows a horizontal bar of tab buttons, one per descriptor in an attached navigation data model.
 * It observes that model and keeps the buttons in step. setDataModel builds every button once.
 * Each button's width is the screen width divided evenly among the visible tabs. A click, or a
 * selection change reported by the model, marks one button as selected, and it can pass the chosen
 * descriptor back to the model. Descriptor changes redraw the button's icon, notification badge
 * and custom child views.
 */
package com.lanvino.voip.ui.navigation.screen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModel;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModelObserver;
import com.lanvino.voip.ui.navigation.core.INavigationDescriptor;

public class NavigationControlView extends LinearLayout implements INavigationControlDataModelObserver {
	/**
	 * Set only by setDataModel; every refresh and selection path reads descriptors from it.
	 */
	private INavigationControlDataModel mDataModel;
	/**
	 * Button containers, indexed like the model's descriptor list; positions used in selection and
	 * refresh must be valid here.
	 */
	private View[] mButtons;
	private int mTabButtonLayoutId;
	private int mTabButtonId;
	private int mTabButtonIndicatorId;
	/**
	 * False until createChildren has built the buttons for the current model; setDataModel clears
	 * it so a new model gets rebuilt.
	 */
	private boolean initialized;
	private int mTabButtonHeight;
	/**
	 * -1 means no tab is selected yet.
	 */
	private int mSelectedTabIndex = -1;
	/**
	 * Screen width in pixels, read once when the view is built from XML.
	 */
	private int mWidth;

	public NavigationControlView(Context context) {
		super(context);
	}

	public NavigationControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// The three resource ids come from indices 0 to 2 of the tab styleable: the button
			// layout, the button inside it, and the notification indicator inside it.
			TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.tab);
			mTabButtonLayoutId = attributes.getResourceId(0, 0);
			mTabButtonId = attributes.getResourceId(1, 0);
			mTabButtonIndicatorId = attributes.getResourceId(2, 0);
			attributes.recycle();

			int[] attrsArray = new int[] {
				android.R.attr.layout_height
			};
			attributes = context.obtainStyledAttributes(attrs, attrsArray);
			// The view's own layout_height becomes each button's height. When it is missing, -1 is
			// used, which LayoutParams reads as MATCH_PARENT.
			mTabButtonHeight = attributes.getDimensionPixelSize(0, -1);
			attributes.recycle();

			if (mTabButtonLayoutId == 0) {
				throw new IllegalArgumentException("Please set tab_button_layout_id attribute to side tab control.");
			}
			if (mTabButtonId == 0) {
				throw new IllegalArgumentException("Please set tab_button_button_id attribute to side tab control.");
			}
			if (mTabButtonIndicatorId == 0) {
				throw new IllegalArgumentException(
						"Please set sidetab_tab_button_indicator_id attribute to side tab control.");
			}
		}
		
		setOrientation(HORIZONTAL);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point(0, 0);
		display.getSize(size);
		mWidth = size.x;
	}

	public void setDataModel(INavigationControlDataModel dataModel) {
		mDataModel = dataModel;
		// Registers before building, so model callbacks reach this view from now on.
		mDataModel.attachDataModelObserver(this);

		initialized = false;
		mSelectedTabIndex = -1;

		createChildren();
	}

	private void createChildren() {
		// Building happens only once per model, and only when the model has a descriptor list.
		if (!initialized && mDataModel != null && mDataModel.getTabDescriptors() != null) {
			removeAllViews();

			int childCount = mDataModel.getTabDescriptors().size();
			mButtons = new View[childCount];
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < childCount; i++) {
				mButtons[i] = createTabButton(inflater, i);
				addView(mButtons[i]);
			}

			initialized = true;
			invalidate();
		}

	}

	/**
	 * Counts the visible descriptors and splits the screen width evenly among them, with integer
	 * division. For example, 1080 px over 4 visible tabs gives 270 px each. It returns 0 when none
	 * are visible, which avoids dividing by zero.
	 */
	private int getButtonWidth() {
		int visibleChildren = 0;
		for (INavigationDescriptor td : mDataModel.getTabDescriptors()){
			if(td.isVisible()){
				visibleChildren++;
			}
		}
			int singleBtnWidth = 0;		
			if(visibleChildren!=0){
				singleBtnWidth = mWidth / visibleChildren;
			}
		return singleBtnWidth;
	}

	private View createTabButton(LayoutInflater inflater, final int index) {

		INavigationDescriptor tabDescriptor = mDataModel.getTabDescriptors().get(index);
		LinearLayout.LayoutParams params = new LayoutParams(getButtonWidth(),
				mTabButtonHeight);
		// Inflating with no parent drops the layout root's own layout params, so explicit ones are
		// set next.
		View buttonLayout = inflater.inflate(mTabButtonLayoutId, null);
		buttonLayout.setLayoutParams(params);
		View button = buttonLayout.findViewById(mTabButtonId);
		TextView notification = (TextView) buttonLayout.findViewById(mTabButtonIndicatorId);
		if(tabDescriptor.isVisible()){
			buttonLayout.setVisibility(View.VISIBLE);
		}
		else{
			buttonLayout.setVisibility(View.GONE);
		}
		// The badge starts hidden; refreshTabButton shows it once the descriptor has notification
		// text or an icon.
		notification.setVisibility(View.GONE);
		if (button instanceof ImageButton) {
			((ImageButton) button).setImageDrawable(tabDescriptor.getIcon());
		}
		

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user click takes the path that notifies the model.
				setSelectedTab(index);
			}
		});

		return buttonLayout;
	}

	/**
	 * If the tab is already selected and notification is requested, the only effect is to re-check
	 * a ToggleButton, and the model is not told again. Otherwise the previous ImageButton is
	 * deselected and re-enabled, and the new one is selected and disabled so it cannot be clicked
	 * again. The model hears of the change only when triggerShowScreen is true. An index of -1 is
	 * ignored.
	 */
	private void setSelectedTab(int tabIndex, boolean triggerShowScreen) {
		if (tabIndex != -1) {
			if(mSelectedTabIndex == tabIndex && triggerShowScreen){
				View button = mButtons[tabIndex].findViewById(mTabButtonId);
				if (button instanceof ToggleButton) {
					((ToggleButton) button).setChecked(true);
				}	
			}
			else{
				if (mSelectedTabIndex != -1) {
					View button = mButtons[mSelectedTabIndex].findViewById(mTabButtonId);
					if (button instanceof ImageButton) {
						button.setSelected(false);
						button.setEnabled(true);
					}
				}
				mSelectedTabIndex = tabIndex;

				View button = mButtons[tabIndex].findViewById(mTabButtonId);
				if (button instanceof ImageButton) {
					button.setSelected(true);
					button.setEnabled(false);
				}
	
				if(triggerShowScreen){
					mDataModel.onTabSelected(mDataModel.getTabDescriptors().get(mSelectedTabIndex));
				}
			}
			
		}
	}

	private void setSelectedTab(int tabIndex) {
		setSelectedTab(tabIndex, true);
	}

	@Override
	public void onTabDescriptorChanged(INavigationDescriptor descriptor) {
		refreshTabButton(descriptor);
	}

	@Override
	public void onSelectedTabChanged(INavigationDescriptor descriptor, boolean triggerShowScreen) {
		if (mDataModel != null) {
			for (int i=0; i < mDataModel.getTabDescriptors().size(); i++) {
				INavigationDescriptor tabDescriptor = mDataModel.getTabDescriptors().get(i);
				if (descriptor == tabDescriptor) {
					setSelectedTab(i, triggerShowScreen);
				}
			}
		}
	}

	/**
	 * Only descriptors that are visible are refreshed. Buttons of hidden descriptors keep their
	 * current state.
	 */
	public void refreshTabs() {
		if (mDataModel != null) {
				for (int i=0; i < mDataModel.getTabDescriptors().size(); i++) {
					INavigationDescriptor tabDescriptor = mDataModel.getTabDescriptors().get(i);
					if(tabDescriptor.isVisible()){
					refreshTabButton(i);
					}
				}
		}
	}

	/**
	 * Matches by identity and refreshes only the first matching position.
	 */
	private void refreshTabButton(INavigationDescriptor descriptor) {
		if (mDataModel != null) {
			for (int i=0; i < mDataModel.getTabDescriptors().size(); i++) {
				INavigationDescriptor tabDescriptor = mDataModel.getTabDescriptors().get(i);
				if (descriptor == tabDescriptor) {
					refreshTabButton(i);
					return;
				}
			}
		}
	}

	private void refreshTabButton(int position) {
		// Negative positions, and positions past the end of the descriptor list, are ignored.
		if (position >= 0) {
			if (mDataModel != null && mDataModel.getTabDescriptors() != null
					&& mDataModel.getTabDescriptors().size() > position) {
				INavigationDescriptor descriptor = mDataModel.getTabDescriptors().get(position);
				View buttonContainer = mButtons[position];  
				View button = buttonContainer.findViewById(mTabButtonId);
				
				if(descriptor.isVisible()){
					buttonContainer.setVisibility(View.VISIBLE);
				}
				else{
					buttonContainer.setVisibility(View.GONE);
				}
				if (button instanceof ImageButton) {
					((ImageButton) button).setImageDrawable(descriptor.getIcon());
				}
				
				TextView notification = (TextView) buttonContainer.findViewById(mTabButtonIndicatorId);
				boolean textPresent = !TextUtils.isEmpty(descriptor.getNotification());
				boolean iconPresent = descriptor.getNotificationIcon() != null;
				// The badge shows if it has non-empty text or an icon. Null text is written as an
				// empty string, and the icon is placed on the right side of the text.
				notification.setVisibility(textPresent || iconPresent ? View.VISIBLE : View.GONE);
				notification.setText(descriptor.getNotification() == null ? "" : descriptor.getNotification());
				notification.setCompoundDrawablesWithIntrinsicBounds(null, null, descriptor.getNotificationIcon(), null);
				
				// Each key is a child view id inside the button, and each value is the visibility
				// to apply to that child.
				if (descriptor.getCustomViews() != null) {
					for (Integer resId : descriptor.getCustomViews().keySet()) {
						View customView = buttonContainer.findViewById(resId);
						customView.setVisibility(descriptor.getCustomViews().get(resId));
					}
				}
			}
		}
	}
}
