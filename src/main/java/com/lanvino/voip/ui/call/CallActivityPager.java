/*
 * Adapter for the call activity's pager. It serves a fixed call-screen fragment at page 0 and a
 * video-screen fragment at page 1, and drops the count to one to hide the video page when video is
 * off or the call is voicemail. It also receives page selections and forwards each to the activity
 * along with whether the user caused it. setCurrentItem records that flag before moving the pager
 * from code.
 */
package com.lanvino.voip.ui.call;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Holds 2 screens in the ViewPager, call screen first, video screen second. Hide second screen if video is turned off
 */
public class CallActivityPager extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
	public static final String TAG = CallActivityPager.class.getSimpleName();

	private int mPages = 2;
	private CallActivity mActivity;
	private CallActivityFragment mCallFragment;
	private CallActivityFragment mVideoFragment;
	/**
	 * True except between a programmatic setCurrentItem(..., false) and the onPageSelected that
	 * follows, which resets it.
	 */
	private boolean mSetCurrentItemByUserAction = true;

	public CallActivityPager(FragmentManager fm, CallActivity callActivity) {
		super(fm);
		mActivity = callActivity;
		mCallFragment = CallActivityFragment.newInstance(0, mActivity);
		mVideoFragment = CallActivityFragment.newInstance(1, mActivity);
		// Sets the initial page count from the activity's video and voicemail state.
		updateVideoAvailability();
	}

	@Override
	public Fragment getItem(int index) {
		// Indexes 0 and 1 return the fragments built in the constructor; any other index gets a
		// new fragment, for which CallActivityFragment inflates no view.
		if (index == 0) 
			return mCallFragment;
		else if (index == 1) 
			return mVideoFragment;
		else
			return CallActivityFragment.newInstance(index, mActivity);
		
	}

	@Override
	public int getCount() {
		return mPages;
	}

	public void updateVideoAvailability(){
		if (mActivity.isVideoEnabled() && !mActivity.isVoiceMail()) {
			mPages = 2;
		} else {
			mPages = 1;
		}
		// Makes the pager re-read getCount, so a change from 2 to 1 removes the video page.
		notifyDataSetChanged();
	}

	public void setCurrentItem(int item, boolean smoothScroll, boolean userAction){
		// The flag is only touched when the item actually changes, so a request for the current
		// page leaves it as it was.
		if(mActivity.getUnifiedWrapper().viewPager.getCurrentItem()!=item){
			mSetCurrentItemByUserAction = userAction;
			mActivity.getUnifiedWrapper().viewPager.setCurrentItem(item, smoothScroll);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int page, float offsetFromStart, int offsetInPixels) {}

	@Override
	public void onPageSelected(int screen) {
		// screen is the index of the newly selected page.
		mActivity.onCallScreenChanged(screen, mSetCurrentItemByUserAction);
		mSetCurrentItemByUserAction = true;
	}
}
