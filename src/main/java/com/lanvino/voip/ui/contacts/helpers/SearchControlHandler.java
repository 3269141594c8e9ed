/*
 * Slides a search bar in and out above an ObservableListView as the list scrolls. The bar hides
 * when the first visible row moves further down the data and shows when it moves back up. The
 * handler registers as the list's scroll callback and scroll listener, and as the listener of both
 * translate animations. The animating flag is set when an animation starts and cleared when it
 * ends, which blocks a new slide while one runs, and the end handler sets the bar's final
 * visibility and focus. A finger touch and every animation start hide the keyboard.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;

import com.lanvino.common.customelements.internal.views.ObservableListView;
import com.lanvino.common.customelements.internal.views.ScrollCallback;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.base.ContactScreen;

public class SearchControlHandler implements ScrollCallback, AbsListView.OnScrollListener, Animation.AnimationListener 
{
	private static final String TAG = "SearchControlHandler";
	private ViewGroup searchView;
	private ObservableListView list;
	private MainActivity mainActivity;
	
	private Animation showAnimation;
	private Animation hideAnimation;
	private final int ANIM_DURATION = 200;
	
	private int lastFirstVisibleIndex;
	private boolean animating;
	
	public SearchControlHandler(ViewGroup searchView, ObservableListView list, MainActivity mainActivity, boolean aAutoShowSearchBar)
	{
		// check params
		if (searchView==null || list==null || mainActivity==null) 
		{
			if (searchView==null) Log.d(TAG, "searchView is null");
			if (list==null) Log.d(TAG, "list is null");
			if (mainActivity==null) Log.d(TAG, "mainActivity is null");
			throw new IllegalArgumentException("All params must be non-null values!");
		}
		
		this.searchView = searchView;
		this.list = list;
		this.mainActivity = mainActivity;
		
		this.list.addCallback(this);
		this.list.setOnScrollListener(this);
		
		// Slides the bar from one full own height above (Y -1.0) into place (Y 0). hideAnimation
		// below runs the reverse.
		showAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		showAnimation.setDuration(ANIM_DURATION);
		showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		showAnimation.setAnimationListener(this);
		
		hideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
		hideAnimation.setDuration(ANIM_DURATION);
		hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		hideAnimation.setAnimationListener(this);
		
		// Shows the bar automatically only when the list has an adapter with at least one item.
		if (aAutoShowSearchBar && (list.getAdapter() != null) && !list.getAdapter().isEmpty())
		{
			showSearchBar();
		}		
	}
	
	public SearchControlHandler(ViewGroup searchView, ObservableListView list, MainActivity mainActivity)
	{
		this(searchView, list, mainActivity, true);
	}

	@Override
	public void onFingerDown()
	{
		mainActivity.forceHideKeyboard();
	}

	@Override
	public void onFingerUp(){}

	@Override
	public void onCancel(){}

	@Override
	public void onScrollChanged(float aDY){}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// lastFirstVisibleIndex starts at 0, so nothing happens until the top row changes. For
		// example, a move from 3 to 5 hides the bar, and a move from 5 to 3 shows it.
		if (lastFirstVisibleIndex != firstVisibleItem) {
			if (lastFirstVisibleIndex <= firstVisibleItem) {
				hideSearchBar();
			}
			else 
			{
				showSearchBar();
			}
			
			// a large jump in the list makes the contacts screen reload its photos
			if (Math.abs(lastFirstVisibleIndex - firstVisibleItem)>10) 
			{
				// The jump must exceed 10 rows: 2 to 20 (a gap of 18) qualifies, 2 to 12 (a gap of
				// 10) does not. A details screen that reports AllContacts is cast to
				// ContactScreen.
				BaseScreen detailsScreen = mainActivity.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
				if (detailsScreen!=null && detailsScreen.getScreen() == EScreen.AllContacts)
				{
					((ContactScreen) detailsScreen).setReloadPhotos(true);
				}
			}
			
			// Updated only when the top row changes, so the next comparison measures from the last
			// distinct position.
			lastFirstVisibleIndex = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// Only logs here; the bar's visibility is driven by onScroll alone.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			Log.i(TAG, "Stopped scrolling");
		}
		else 
		{
			Log.i(TAG, "Started scrolling");
		}
	}
	
	/**
	 * Goes through the same guards as scrolling, so the request is ignored while an animation runs
	 * or when the bar is already in the requested state.
	 */
	public void forceShowSearchBar(boolean aShow)
	{
		if (aShow)
		{
			showSearchBar();
		}
		else 
		{
			hideSearchBar();
		}
	}
	
	private void showSearchBar() 
	{
		if (nothingIsAnimating() && !isSearchVisible() && showAnimation!=null) 
		{
			// Both animations are cancelled and reset, so the one started next runs from its
			// beginning.
			hideAnimation.cancel();
			hideAnimation.reset();
			showAnimation.cancel();
			showAnimation.reset();
			searchView.startAnimation(showAnimation);
		}
	}
	
	private void hideSearchBar() 
	{
		if (nothingIsAnimating() && isSearchVisible() && hideAnimation!=null) 
		{
			hideAnimation.cancel();
			hideAnimation.reset();
			showAnimation.cancel();
			showAnimation.reset();
			searchView.startAnimation(hideAnimation);
		}
	}
	
	public boolean isSearchVisible() 
	{
		return searchView.getVisibility() == View.VISIBLE;
	}
	
	private boolean nothingIsAnimating() 
	{
		return !animating;
	}

	@Override
	public void onAnimationStart(Animation animation) 
	{
		// The bar must be visible for the show slide to be drawn, since the previous hide left it
		// GONE.
		animating = true;
		searchView.setVisibility(View.VISIBLE);
		mainActivity.forceHideKeyboard();
	}

	@Override
	public void onAnimationEnd(Animation animation) 
	{
		animating = false;
		if (animation == hideAnimation) 
		{
			// GONE removes the bar from layout. Turning off focus and clicks keeps the hidden bar
			// from taking input, and the end of a show slide turns both back on.
			searchView.setVisibility(View.GONE);
			searchView.setFocusable(false);
			searchView.setClickable(false);
		}
		else
		{
			if (animation == showAnimation) 
			{
				searchView.setFocusable(true);
				searchView.setClickable(true);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation){}
}
