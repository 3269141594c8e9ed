/*
 * Runs the in-call screen: a two-page ViewPager fed by CallActivityPager, with the call controls
 * on page 0 and the video view on page 1, plus shared avatar, page indicator and answer panel
 * views from UnifiedCallScreenWrapper. When a page's fragment reports creation, the activity wires
 * that page's click listeners once, then builds its panel handlers. From then on, lifecycle
 * callbacks and controller events funnel into refreshUi, which pulls the current phone, call and
 * video state from Controllers into the views. Button states are first written into the shared map
 * from getButtonStates() and then applied to the views in one pass. A one-second Runnable on
 * mHandler drives the call timer, the blinking recording icon, the FPS label and the video header
 * auto-hide. Proximity darkening blocks all touch and key input, and the options menu is a
 * PopupMenu built by onPrepareOptionsMenu.
 */
package com.lanvino.voip.ui.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.gooddynamics.GoodEvent;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.controller.video.VideoData.EVideoState;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.call.UnifiedCallScreenWrapper;
import com.lanvino.voip.ui.phone.call.VideoScreenWrapper;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;
import com.lanvino.voip.ui.phone.helpers.CallContactLoader.CallContactListener;
import com.lanvino.voip.uicontroller.EActivityState;
import com.rendator.sdk.android.VideoCaptureAndroid;
import com.rendator.sdk.android.VideoRenderGLES20;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementing PopupMenu.OnMenuItemClickListener lets the popup opened from the call panel's menu
 * button send its selections into the same onOptionsItemSelected path as the standard options
 * menu.
 */
public class CallActivity extends AbstractCallActivity implements PopupMenu.OnMenuItemClickListener {
	
	// FIELDS -----------------------------------------------------------------------------------------------------
	
	private static final String TAG = CallActivity.class.getSimpleName();

	/**
	 * Created while the activity is constructed, so posted and delayed runnables run on the main
	 * thread; onStop drops every pending one with removeCallbacksAndMessages(null).
	 */
	private Handler mHandler = new Handler();	
	/**
	 * Delay between runs of mRepeater. With FULLSCREEN_TIMEOUT at 5, the video header can
	 * auto-hide only on ticks 5, 10, 15 and so on, roughly every five seconds.
	 */
	private int mInterval = 1000; // 1000 = 1seconds
	/**
	 * Counts timer ticks. Every spot that shows the video header resets it to 0, so after a header
	 * appears it stays for at least five full ticks before the timeout check can hide it.
	 */
	private int mRepeatCounter = 0;
	/**
	 * Non-null means the interval timer is scheduled. refreshCurrentUi starts the timer only while
	 * this is null, and onStop nulls it after clearing the handler, so the next refresh restarts
	 * exactly one timer.
	 */
	private Runnable mRepeater;

	/**
	 * Both the pager adapter and its page change listener. It also reports whether the video page
	 * is available, through updateVideoAvailability and getCount.
	 */
	private CallActivityPager mSwipeAdapter;
	
	/**
	 * Cached lazily by getCallScreen and getVideoScreen from the pager fragments. They stay null
	 * until the fragment hands out a wrapper, which is why most helpers null-check them.
	 */
	private CallScreenWrapper mCallScreen;
	private VideoScreenWrapper mVideoScreen;
	private UnifiedCallScreenWrapper mUnified;
	/**
	 * Render surfaces taken from the video controller. They are non-null only while attached to a
	 * container here; the remove helpers detach them and reset the fields to null.
	 */
	private VideoRenderGLES20 mRemoteVideoSurface, mLocalVideoSurface;
	
	private DtmfPanelHandler mDtmfPanelHandler;
	private AnswerPanelHandler mAnswerPanelHandler;
	private ProximityHandler mProximityHandler;
	private boolean mIsScreenDarkened; // set while the screen is darkened for the proximity sensor, touch and key input is ignored then
	private AudioOutputHandler mAudioOutputHandler;
	
	/**
	 * Indexed by CALL_SCREEN and VIDEO_SCREEN, so those constants must stay 0 and 1. The flag
	 * keeps listeners and recoloring to the first creation of each page, even when its fragment is
	 * created again.
	 */
	private boolean mInitializedScreen[] = new boolean[2];
	/**
	 * Set once refreshUi has scheduled the automatic switch to the video page for the current
	 * video session, so later refreshes do not keep dragging the user back to video. It is cleared
	 * when video stops.
	 */
	private boolean mIsVideoEx;

	private PopupMenu mPopupOptionsMenu;

	/**
	 * While non-null and showing, updateProximitySensor keeps the sensor off. Its cancel listener
	 * resets the field to null and re-evaluates the sensor.
	 */
	CallStatisticsDialog mCallStatsDialog;
	/**
	 * Combined with window focus in updateCallHeads. It is true from onPause until the next
	 * onResume.
	 */
	boolean mIsPaused = false;
	/**
	 * The user's preview on/off choice. It survives stop and start by being saved to UiStorage
	 * under "localPreviewVisible" in onStop and restored in onStart.
	 */
	private boolean mLocalPreviewVisible = true;

    /**
     * Indexed by the call quality value from the phone controller, with 0 unknown, 1 good, 2 fair
     * and 3 poor. CALL_QUALITY_STRINGS must keep the same order; any index outside 0..3 is caught
     * in updateCallQualityIndicator and falls back to unknown.
     */
    private static final int[] CALL_QUALITY_IMAGES = {
    R.drawable.ic_connectionhealth_unknown, R.drawable.ic_connectionhealth_good, R.drawable.ic_connectionhealth_fair, R.drawable.ic_connectionhealth_poor };

    private static final int[] CALL_QUALITY_STRINGS = { R.string.tCallQualityUnknown, R.string.tCallQualityGood, R.string.tCallQualityFair, R.string.tCallQualityPoor };

	/**
	 * Page indices in the ViewPager and the adapter, also used as indices into mInitializedScreen.
	 */
	private static final int CALL_SCREEN = 0;
	private static final int VIDEO_SCREEN = 1;
	/**
	 * Measured in ticks of the interval timer, not in seconds.
	 */
	private static final int FULLSCREEN_TIMEOUT = 5;
	
	/**
	 * Returns the same wrapper as getUnifiedScreen.
	 */
	public UnifiedCallScreenWrapper getUnifiedWrapper(){ return mUnified; }
	// OVERRIDES -----------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The container layout holds the ViewPager and the shared views that
		// UnifiedCallScreenWrapper wraps below.
		setContentView(R.layout.unified_call_screen_container);

		// Both the window and the content view get transparent backgrounds, so whatever sits
		// behind the activity shows through the parts the pages leave uncovered.
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);	
		
		findViewById(android.R.id.content).setBackgroundResource(R.drawable.transparent);	
		
		Log.d(TAG, "Creating call activity (continue)..");
		// Stores this instance in UiStorage under the hash of the simple class name. onDestroy
		// clears the same key, so a stored entry exists only while this activity is alive.
		UiStorage.get().save(CallActivity.class.getSimpleName().hashCode(), this);
		
		// The wrapper is built before the adapter because the adapter is attached to the wrapper's
		// viewPager on the next lines.
		mUnified = new UnifiedCallScreenWrapper((ViewGroup) findViewById(android.R.id.content));
			
		mSwipeAdapter = new CallActivityPager(getSupportFragmentManager(), this);
		mUnified.viewPager.setAdapter(mSwipeAdapter);
		// A limit of 2 covers both pages, so neither page's fragment is dropped when the user
		// swipes between call and video.
		mUnified.viewPager.setOffscreenPageLimit(2);
		mUnified.viewPager.setCurrentItem(CALL_SCREEN);
		mUnified.viewPager.addOnPageChangeListener(mSwipeAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "Starting screen..");
		// With no call in progress there is nothing to show. The activity locks the screen and
		// finishes, and it brings up the main activity unless that is already running.
		if (getPhoneState() == EPhoneState.eIdle) {
			lockScreen();
			finish();
			if (BriaVoipService.get().getUiController().getMainActivityState() != EActivityState.Running)
				BriaVoipService.get().getUiController().showMainActivity(null, null);
		}
		else 
			{
			// Forces full brightness and clears any darkened state left over from the proximity
			// sensor.
			setScreenToBright(true);
			// Clears the pending transfer, add-call and view-contact flags. They are set just
			// before leaving for the main activity, so coming back to this screen cancels them.
			Controllers.get().phone.setAboutToTransfer(false);
			Controllers.get().phone.setAboutToAddCall(false);
			Controllers.get().contacts.setAboutToViewContact(null);
			// Opens on the video page when the active call has video, otherwise on the call page.
			mUnified.viewPager.setCurrentItem(isVideo() ? CallActivity.VIDEO_SCREEN : CallActivity.CALL_SCREEN);
			
			// Only a Boolean restores the preview flag; a missing or differently typed entry keeps
			// the current value.
			Object restored = UiStorage.get().restore("localPreviewVisible");
			if (restored != null && restored instanceof Boolean)
				mLocalPreviewVisible = (boolean) restored;
		}
	}

    @Override
    protected void onResume(){
		super.onResume();
		Log.d(TAG, "Resuming screen..");
		// Refreshes the UI before onBecameForeground so the speaker button state read by
		// updateProximitySensor is current.
		refreshUi();
		onBecameForeground();
		// mIsPaused must be cleared before updateCallHeads, otherwise the call heads would stay
		// visible over the resumed screen.
		mIsPaused = false;
		updateCallHeads();
		
		recolorBoth();
		
		// Tells the capture library that the app is in the foreground again.
		VideoCaptureAndroid.setAppFg(true);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// The answer panel handler is destroyed, the proximity sensor is switched off and the
		// handler dropped, and finally the UiStorage entry saved in onCreate is removed.
		if (mAnswerPanelHandler != null) {
			mAnswerPanelHandler.destroy();
		}
		
		// just to be safe, deactivate immediately
		if (mProximityHandler != null) {
			Log.d(TAG, "Screen destroyed, deactivate proximity sensor");
			mProximityHandler.deactivateProximitySensor();
			mProximityHandler = null;
		}
		
		UiStorage.get().clear(CallActivity.class.getSimpleName().hashCode());
	}
	
	/**
	 * Checks whether the whole screen is darkened.
	 */
	public boolean isWholeScreenDarkened() {
		return mIsScreenDarkened;
	}

	/**
	 * set the darken screen state
	 * @param isScreenDarkened the darken screen state 
	 */
	public void darkenWholeScreen(boolean isScreenDarkened) {
		
		// In wake-lock mode the system turns the screen off itself. The window is left untouched
		// and mIsScreenDarkened keeps its value, so input is not blocked in that mode.
		if(ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK())
		{
			Log.i(TAG, "darkenWholeScreen: proximity wakelock is used, do nothing here");
			return;
		}
		
		// Set before the window is changed. dispatchTouchEvent, dispatchKeyEvent and onBackPressed
		// read it to swallow input while the screen is dark.
		mIsScreenDarkened = isScreenDarkened;

		Log.i(TAG, "Proximity - screen " + ( isWholeScreenDarkened() ? "disabling" : "enabling" ));

		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (isWholeScreenDarkened()) 
		{
			params.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			// The brightness is 0.01 on API level JELLY_BEAN and 0.0 on every other level.
			// Clearing the flags and using BRIGHTNESS_OVERRIDE_NONE hands brightness back to the
			// system.
			params.screenBrightness = ( ( Utils.getApiLevel() == android.os.Build.VERSION_CODES.JELLY_BEAN )? 0.01f : 0.0f ); // minimal instead of zero brightness on Jelly Bean
		} else {
			params.flags &= ~WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		}
		
		Log.i(TAG, "PROXIMITY | Params = " + params);
		
		// The edited attributes take effect only once they are written back to the window.
		getWindow().setAttributes(params);
	}

	public void setScreenToBright(boolean _bright) {
		Log.d(TAG, "Screen bright.. " + _bright);
		// Inverts the flag, so setScreenToBright(true) calls darkenWholeScreen(false) and also
		// clears the input block.
		darkenWholeScreen(!_bright);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		Log.d(TAG, "onWindowFocusChanged: hasFocus = " + hasFocus);
		
		// Focus changes alone can show or hide the call heads, because the decision in
		// updateCallHeads needs both lost focus and the paused state.
		updateCallHeads();
	}

	private void updateCallHeads() {
		
		Log.d(TAG, "updateCallHeads: hasWindowFocus = " + hasWindowFocus() + ", mIsPaused = " + mIsPaused);
		
		// The heads show only when the activity is paused and has also lost window focus. For
		// example, onPause while the window still has focus hides them, and a later focus loss
		// shows them.
		boolean showCallHeads = ((!hasWindowFocus()) && mIsPaused) ;
		
		Log.d(TAG, "updateCallHeads: showCallHeads = " + showCallHeads);
		
		if(showCallHeads)
			Controllers.get().callHead.showCallHeads();
		else 
			Controllers.get().callHead.hideCallHeads();
	}
	@Override
	protected void onPause(){
		super.onPause();

		Log.d(TAG, "Pausing screen..");
		onBecameBackground();
		mIsPaused = true;
		updateCallHeads();
	}
	
	/*
	 * Merge user interface (handlers) with currently available data from controller. 
	 * This is extremely important when there are no events from controller, but some of them are needed to display UI correctly 
	 */
	private void refreshUi() {
		
		// Only the page currently in the pager is refreshed in full. The video surfaces, video
		// controls and page availability below are updated whatever the page.
		if (mUnified.viewPager.getCurrentItem() == CALL_SCREEN && getCallScreen() != null) {
			refreshCurrentUi(CALL_SCREEN);
		}
		else if (mUnified.viewPager.getCurrentItem() == VIDEO_SCREEN && getVideoScreen() != null) {
			refreshCurrentUi(VIDEO_SCREEN);
		}
		
		updateRemoteVideoSurface();
		updateLocalVideoSurface();
		updateVideoControls();
		// Lets the adapter re-evaluate whether the video page is offered. Its getCount is checked
		// just below.
		mSwipeAdapter.updateVideoAvailability();
		
		VideoData.EVideoState videoState = null;
		
		// videoState stays null when there is no active call or the controller has no video data
		// for it. In that case the else branch sends the pager back to the call page.
		if (getActiveCall() != null) {
			VideoData vdata = Controllers.get().video.getVideoData(getActiveCall().getCallId());
			if (vdata != null)
				videoState = vdata.getState();
		}
		
        // Video counts as live only when the adapter offers more than one page and the state is
        // neither null, Stopped nor Paused. For example, a Started state with two pages takes the
        // first branch, while a Paused state schedules a return to the call page.
        if ( mSwipeAdapter.getCount() != 1 && ( videoState != null && videoState != EVideoState.Stopped && videoState != EVideoState.Paused ) )
        {
    		// Switches at most once per video session. After the delayed switch is scheduled,
    		// mIsVideoEx blocks further automatic switches until isVideo() turns false.
    		if ( isVideo() && ! mIsVideoEx ) 
    		{
	        	// when video is added (really added not on hold) and user was watching call screen
	        	// we want to switch to video mode after a short (but noticable) period of time
	    		mHandler.postDelayed( new Runnable(){
				           public void run(){
				        	  mSwipeAdapter.setCurrentItem( VIDEO_SCREEN, true, false );
				           }
				        }, 300);
	    		
	    		mIsVideoEx = isVideo();
    		}
        }
        else
    	{
        	// This delayed return to the call page runs on every refresh without live video,
        	// including refreshes that happen while the user is already on the call page.
        	mHandler.postDelayed( new Runnable(){
	           public void run(){
	        	   mSwipeAdapter.setCurrentItem( CALL_SCREEN, true, false );
	           }
	        }, 300);
    	}
		
		
		// reset the remembered video state when video is no longer active
		mIsVideoEx = isVideo() ? mIsVideoEx : false;
		
		// if Proximity Sensor is enabled, enable/disable depending on what ui is showing
		if (mProximityHandler != null) {
			if (isVideo()) {
				// just to be safe, deactivate immediately
				Log.d(TAG, "Video is active, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
			}
			else if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
				// just to be safe, deactivate immediately
				Log.d(TAG, "DTMF keypad is shown, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
			}
			else if (Controllers.get().phone.getCallCount() > 0) {
				Log.d(TAG, "Call in progress, update proximity sensor");
				updateProximitySensor();
			}
			else {
				Log.d(TAG, "Call ended, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
			}
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Log.d(TAG, "stopping screen");
		
		// just to be safe, deactivate sensor
		if (mProximityHandler != null) {
			Log.d(TAG, "Screen stopped, deactivate proximity sensor");
			mProximityHandler.deactivateProximitySensor();
		}

		// swipe back to call screen
		mSwipeAdapter.setCurrentItem( CALL_SCREEN, false, false );					

		// Nulling mRepeater after removing its callbacks lets refreshCurrentUi start a fresh timer
		// once the screen is shown again.
		mHandler.removeCallbacksAndMessages(null);
		mRepeater = null;

		if (mAudioOutputHandler != null) 
			mAudioOutputHandler.dismissOutputChooser();
		
		// Removes any permission explanation dialog still attached to this activity.
		PermissionHandler.dismissExplanation(this); 		// Remove explanation dialog.

		// Restores the call page's default layout: control panel shown, keypad panel and chevron
		// hidden, and the branded default avatar.
		if (getCallScreen() != null) {
			getCallScreen().callPanel.container.setVisibility(View.VISIBLE);
			getCallScreen().dtmfPanel.container.setVisibility(View.GONE);
			getCallScreen().chevron.setVisibility(View.GONE);
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground,R.drawable.company_avatar);
			
			if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown())
				mDtmfPanelHandler.hideDtmfKeypad();
		}		

		if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown())
			mDtmfPanelHandler.hideDtmfKeypad();

		// The click listener is detached and the reference dropped, so invalidateOptionsMenu no
		// longer rebuilds a popup that has been dismissed.
		if (mPopupOptionsMenu != null) {
			mPopupOptionsMenu.dismiss();
			mPopupOptionsMenu.setOnMenuItemClickListener(null);
			mPopupOptionsMenu = null;
		}
		
		mHandler.removeCallbacksAndMessages(null);
		
		// Saved on every stop and read back in onStart.
		UiStorage.get().save("localPreviewVisible", Boolean.valueOf(mLocalPreviewVisible));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first closes an open DTMF keypad and re-evaluates the proximity sensor;
		// only a second press, with no keypad shown, finishes the activity.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
				mDtmfPanelHandler.hideDtmfKeypad();
				
				Log.d(TAG, "DTMF keypad hidden, update proximity sensor");
				updateProximitySensor();
			}
			else {
				finish();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// consume the menu key
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	// HELPERS -----------------------------------------------------------------------------------------------------
	private void updateAllButtonsStates( int screen, boolean _disable) {
		// Only writes the same state into the shared button map for every control of the page.
		// Nothing changes on screen until updateUiVisibilities walks the map and calls
		// setButtonVisibility.
		EPanelButtonState state; 
		if (_disable)
			state = EPanelButtonState.DISABLED; 
		else state = EPanelButtonState.VISIBLE; 
		
		getButtonStates().put(mUnified.pageIndicator, state);

		// The call page branch calls getCallScreen() without a null check, so callers must make
		// sure the call page exists.
		if (screen == CALL_SCREEN) {
			// panel buttons
			getButtonStates().put(getCallScreen().callPanel.mute, state);
			getButtonStates().put(getCallScreen().callPanel.dtmf, state);
			getButtonStates().put(getCallScreen().callPanel.speaker, state);
			getButtonStates().put(getCallScreen().callPanel.output, state);
			getButtonStates().put(getCallScreen().callPanel.hold, state);
			getButtonStates().put(getCallScreen().callPanel.addCall, state);
			getButtonStates().put(getCallScreen().callPanel.mergeCalls, state);
			getButtonStates().put(getCallScreen().callPanel.splitConference, state);
			getButtonStates().put(getCallScreen().callPanel.menu, state);
			// up buttons
			getButtonStates().put(getCallScreen().hangup, state);
			getButtonStates().put(getCallScreen().swapCalls, state);
			getButtonStates().put(getCallScreen().chevron, state);
			// dtmf button states
			getButtonStates().put(getCallScreen().dtmfPanel.b1, state);
			getButtonStates().put(getCallScreen().dtmfPanel.b2, state);
			getButtonStates().put(getCallScreen().dtmfPanel.b3, state);
			getButtonStates().put(getCallScreen().dtmfPanel.b4, state);
			getButtonStates().put(getCallScreen().dtmfPanel.b5, state);
			getButtonStates().put(getCallScreen().dtmfPanel.b6, state);
			getButtonStates().put(getCallScreen().dtmfPanel.b7, state);
			getButtonStates().put(getCallScreen().dtmfPanel.b8, state);
			getButtonStates().put(getCallScreen().dtmfPanel.b9, state);
			getButtonStates().put(getCallScreen().dtmfPanel.b0, state);
			getButtonStates().put(getCallScreen().dtmfPanel.astx, state);
			getButtonStates().put(getCallScreen().dtmfPanel.hash, state);
		}
		else if (screen == VIDEO_SCREEN && getVideoScreen() != null) {
			// buttons
			getButtonStates().put(getVideoScreen().muteOnOff, state);
			getButtonStates().put(getVideoScreen().cameraFrontBack, state);
			getButtonStates().put(getVideoScreen().cameraOnOff, state);
			getButtonStates().put(getVideoScreen().tapToSend, state);
			getButtonStates().put(getVideoScreen().previewOnOff, state);
		}
	}

	private void assignClickListeners(int screen) {

		// Called only once per page, from onCallScreenCreated, so each listener is set a single
		// time for the wrapper views that exist then.
		if (screen == CALL_SCREEN) {
			getCallScreen().callPanel.menu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new popup is built on every click. It is kept in mPopupOptionsMenu so
					// invalidateOptionsMenu can rebuild its items and onStop can dismiss it.
					mPopupOptionsMenu = new PopupMenu(CallActivity.this, v);
					onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
					mPopupOptionsMenu.show();
					mPopupOptionsMenu.setOnMenuItemClickListener(CallActivity.this);
				}
			});
			
			getCallScreen().callPanel.speaker.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// toggleSpeakerphone returns the new state, and that one value drives the
					// button, the conference speaker state or the per-call and video speaker
					// state, and the proximity check.
					boolean speakerOn = Controllers.get().phone.toggleSpeakerphone();
					getCallScreen().callPanel.speaker.setChecked(speakerOn);
					if (isConference()) {
						// speaker state for conference
						Controllers.get().phone.setConferenceSpeakerState(speakerOn);
					}
					else
					{
					    if (getActiveCall() != null)
					    {
                            // speaker state for current call
                            getActiveCall().setSpeakerphoneMode(speakerOn);
                            VideoData vdata = Controllers.get().video.getVideoData(getActiveCall().getCallId());
                            if (vdata != null)
                                vdata.setSpeakerPhone(speakerOn);
					    }
					}
					
					// During video the sensor stays off, so speaker changes update it only in
					// voice calls.
					if (!isVideo()) {
						Log.d(TAG, "Speaker switched during no video, update proximity sensor");
						updateProximitySensor();
					}
				}
			});
			
			getCallScreen().callPanel.output.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The output chooser is anchored to the call page layout; with no layout yet
					// the click does nothing.
					if(getCallScreenLayout() != null)
						mAudioOutputHandler.showOutputChooser(getCallScreenLayout());
				}
			});
			
			getCallScreen().callPanel.hold.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// In a conference each member call is toggled on its own: held calls are
					// resumed and active calls are held. A failed resume reverts the hold button's
					// toggle, and a failed hold is not checked.
					if (isConference())
					{
						for (CallData cdata : getCallsInConference())
						{
							if (cdata.getOnHold())
							{
								if (!Controllers.get().phone.resume(cdata.getCallId()))
									getCallScreen().callPanel.hold.redoToggleState();
							}
							else
							{
								Controllers.get().phone.hold(cdata.getCallId());
							}
						}
					}
					else
					{
					    if (getActiveCall() != null)
					    {
		                    if (getActiveCall().getOnHold())
		                    {
		                        if (!Controllers.get().phone.resume(getActiveCall().getCallId()))
		                            getCallScreen().callPanel.hold.redoToggleState();
		                    }
		                    else
		                    {
		                        Controllers.get().phone.hold( getActiveCall().getCallId() );
		                    }
					    }
					}
				}
			});
			
			getCallScreen().callPanel.dtmf.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The keypad opens only for an active call with a handler present; a click
					// while the keypad is shown does nothing.
					if (getActiveCall() == null || mDtmfPanelHandler == null)
						return;
					
					if (mDtmfPanelHandler.isDtmfShown() == false)
					{
						mDtmfPanelHandler.showDtmfKeypad();
						
						// always deactivate while DTMF keypad is visible
						if (mProximityHandler != null) {
							Log.d(TAG, "Show DTMF keypad, deactivate proximity sensor");
							mProximityHandler.deactivateProximitySensor();
						}
					}
				}
			});
			
			getCallScreen().callPanel.mute.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Muting or unmuting needs the microphone permission. Without it, a request
					// with code CP_PERMISSION_CALL_MICROPHONE is made instead, and
					// onExplanationDialogResult resyncs the button if the user declines.
					if (PermissionHandler.checkPermission(CallActivity.this, Manifest.permission.RECORD_AUDIO)) {
						Controllers.get().phone.setMicrophoneMute( !Controllers.get().phone.isMicrophoneMuted() );
					} else {
						PermissionHandler.requestPermission(CallActivity.this, Manifest.permission.RECORD_AUDIO, GlobalConstants.CP_PERMISSION_CALL_MICROPHONE, LocalString.getStr(R.string.tPermissionMicrophone), CallActivity.this);
					}
				}
			});
			
			getCallScreen().callPanel.mergeCalls.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
				    // Merges the active call with the first held call. Both must exist, otherwise
				    // an error toast is shown and nothing else changes.
				    CallData call1 = getActiveCall();
				    CallData call2 = null;
				    if ( getHeldCalls().size() > 0)
				        call2 = getHeldCalls().get(0);
				    
					if (call1 == null || call2 == null)
					{
						Log.e(TAG, "Error merging calls!");
						CustomToast.makeCustText(CallActivity.this, R.string.tPhoneTabConferenceNotAllowed, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Turn off speakerphone while switching to conference
					boolean isSpeakerOn = Controllers.get().phone.isSpeakerphoneOn();
					if (isSpeakerOn)
						isSpeakerOn = Controllers.get().phone.toggleSpeakerphone();					
					
					Controllers.get().phone.setConferenceSpeakerState(isSpeakerOn);
					// Server conferencing is used only when the feature flag is on and the
					// conference URI is non-empty, for example a URI of length 0 falls back to the
					// local conference().
					if ( Controllers.get().settings.getBool( ESetting.FeatureServerConferencing ) && 
							Controllers.get().settings.getStr( ESetting.ServerConfURI ) != null &&
							Controllers.get().settings.getStr( ESetting.ServerConfURI ).length() > 0 ) {
						Controllers.get().phone.serverConference( call1.getCallId(), call2.getCallId());						
					}
					else {
						Controllers.get().phone.conference();
					}
				}
			});
			
			getCallScreen().callPanel.splitConference.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Splitting is offered only for a conference of exactly two calls; any other
					// size shows a toast.
					if (getCallsInConference().size() == 2)
					{
						Controllers.get().phone.splitConference();
					}
					else
					{
						Log.e(TAG, "Error splitting calls!");
						CustomToast.makeCustText(CallActivity.this, R.string.tPhoneTabSplitConferenceNotPossible, Toast.LENGTH_SHORT).show();	
					}
				}
			});
			
			
			getCallScreen().hangup.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// In a conference every member call is hung up; with a single active call only
					// that call is hung up; with no active call at all, hangupAll() clears
					// everything.
					if (isConference())
					{
						for (CallData cdata : getCallsInConference())
						{
							Controllers.get().phone.hangup( cdata.getCallId());	
						}
					}
					else if (getActiveCall() != null ) {
						Controllers.get().phone.hangup( getActiveCall().getCallId());
					}
				        else {
				        	Controllers.get().phone.hangupAll();
				        }
				}
			});
			
			getCallScreen().swapCalls.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if (getActiveCall() != null) 
					{
						// An open keypad is closed before swapping, so it never stays open over
						// the call that moves to hold.
						if(mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
							mDtmfPanelHandler.hideDtmfKeypad();
						}
							
						Controllers.get().phone.swap();
					}
				}
			});
			
			getCallScreen().callPanel.addCall.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// When the app is idle-locked the user must first confirm unlocking; see
					// addCall.
					addCall(isGoodDynamicsIdleLocked());
				}
			});

			getCallScreen().chevron.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// With no active call or contact the chevron hides itself instead of opening
					// anything.
					if (getActiveCall() == null || getActiveContact() == null)
						getCallScreen().chevron.setVisibility(View.GONE);
					else
						viewContact(isGoodDynamicsIdleLocked());
				}
			});
		}
		else if ( screen == VIDEO_SCREEN )
		{
			getVideoScreen().muteOnOff.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Unlike the call page's mute button, this one toggles mute without a
					// permission check.
					Controllers.get().phone.setMicrophoneMute(!Controllers.get().phone.isMicrophoneMuted());
				}
			});
			
			getVideoScreen().tapToSend.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if ( getActiveCall() != null )
					{
						VideoData vdata = Controllers.get().video.getVideoData(getActiveCall().getCallId());
						if ( vdata != null )
						{
							// The result of startCapturing is stored as the send flag, so a failed
							// start leaves the flag false and the preview stays removed.
							vdata.setSendLocalVideo(Controllers.get().video.startCapturing(getActiveCall().getCallId()));
							updateLocalVideoSurface();
						}
					}
				}
			});
			
			getVideoScreen().cameraOnOff.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if ( getActiveCall() != null )
					{
						VideoData vdata = Controllers.get().video.getVideoData( getActiveCall().getCallId() );
						if (vdata != null)
						{
							// Turns local video off when it is being sent, and on otherwise. The
							// send flag is set true only if capture starts, and the preview is
							// synced afterwards either way.
							boolean currentSendState = vdata.getSendLocalVideo();
							if (currentSendState)
							{
								Controllers.get().video.stopCapturing( getActiveCall().getCallId() );
								vdata.setSendLocalVideo( false );
							}
							else
							{
								boolean success = Controllers.get().video.startCapturing( getActiveCall().getCallId() );
								if (success)
									vdata.setSendLocalVideo( true );
							}
							updateLocalVideoSurface();
						}
					}
				}
			});
			
			getVideoScreen().cameraFrontBack.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if ( getActiveCall() != null && Controllers.get().video != null )
					{
						VideoData vdata = Controllers.get().video.getVideoData(getActiveCall().getCallId());
						// Swapping needs both video data for the call and device support; if
						// either is missing a no-camera toast is shown.
						if ( vdata != null && Controllers.get().video.isSwapCapturingDeviceSupported() )
						{
							Controllers.get().video.swapCapturingDevice(vdata.getCallId());
						}
						else
						{
							String error = getResources().getString(R.string.tSorryNoAvailableCamera);
							CustomToast.makeCustText(CallActivity.this, error, Toast.LENGTH_SHORT).show();	
						}
					}
				}
			});
			
			getVideoScreen().previewOnOff.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if (getActiveCall() != null && Controllers.get().video != null )
					{
						// Only the visibility changes here; capture and sending go on, and the
						// choice is persisted in onStop.
						mLocalPreviewVisible = !mLocalPreviewVisible;
						refreshLocalPreviewVisibility();
					}
				}
			});
		}
	}

	private void addCall(boolean showUnlockAppConfirmation){
		// When confirmation is needed, the dialog's OK button calls this method again with false,
		// so the real action runs at most once and only after the user accepts.
		if (showUnlockAppConfirmation) {
			showUnlockAppConfirmationDialog(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					addCall(false);
				}
			});
		} else {
			// The controller flag is set before the main activity starts, and this activity
			// finishes, so the add-call request travels through the controller rather than the
			// Intent.
			Controllers.get().phone.setAboutToAddCall(true);
			startActivity(new Intent(this, getMainActivityClass()));
			finish();
		}
	}
	private void viewContact(boolean showUnlockAppConfirmation) {
		if (showUnlockAppConfirmation) {
			showUnlockAppConfirmationDialog(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					viewContact(false);
				}
			});
		} else {
			// The contact to show is handed over through the controller, not through the Intent.
			Controllers.get().contacts.setAboutToViewContact(getActiveContact());
			startActivity(new Intent(this, getMainActivityClass()));
			finish();
		}
	}

	public void transferCall(boolean showUnlockAppConfirmation){
		if (showUnlockAppConfirmation) {
			showUnlockAppConfirmationDialog(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					transferCall(false);
				}
			});
		} else {
			// Sets the transfer flag, then hands control to the main activity and finishes, as
			// addCall does.
			Controllers.get().phone.setAboutToTransfer(true);
			startActivity(new Intent(this, getMainActivityClass()));
			finish();
		}
	}

	@Override
	public void onCallScreenChanged(int screen, boolean userAction) {
		super.onCallScreenChanged(screen, userAction);
		String msg = screen == CALL_SCREEN ? "CALL" : "VIDEO";
		
		Log.d(TAG, "Changed call screen to " + msg);
		
		// Only a swipe to the video page with an active call and a video controller touches video
		// state here.
		if (screen == VIDEO_SCREEN && getActiveCall() != null && Controllers.get().video != null) {
			VideoData videoData = Controllers.get().video.getVideoData( getActiveCall().getCallId() );
			// swiped manually to the video screen while video is only initialized - start sending local video
			if ( userAction && videoData != null && videoData.getState() == VideoData.EVideoState.Inited )
				videoData.setSendLocalVideo(true);
			
			// activate video when switched to video screen and video is stopped
			if (videoData != null && videoData.getState() == VideoData.EVideoState.Stopped && isVideoEnabled()) {				
				Controllers.get().video.addVideo(getActiveCall().getCallId());
				getActiveCall().setVideoLocalInited(true);
			}
		}
		refreshUi();
	}

	@Override
	public void onCallScreenCreated(int screen) {
		super.onCallScreenCreated(screen);
		String msg = screen == CALL_SCREEN ? "CALL" : "VIDEO";
		Log.d(TAG, "Created screen: " + msg);
		// Listeners, button states and recoloring are applied only on the first creation of each
		// page.
		if (!mInitializedScreen[screen]) {
			mInitializedScreen[screen] = true;
			assignClickListeners(screen);
			updateAllButtonsStates(screen, false);
			recolorScreen(screen);
		}
		// The DTMF, answer and audio output handlers are rebuilt each time the call page is
		// created; the proximity handler is created only when the setting is on.
		if (screen == CALL_SCREEN) {
			mDtmfPanelHandler = new DtmfPanelHandler(this);
			mAnswerPanelHandler = new AnswerPanelHandler(this);
			
			if (Controllers.get().settings.getBool(ESetting.UseProximitySensor))
				mProximityHandler = new ProximityHandler(this);
			
			mAudioOutputHandler = new AudioOutputHandler(this);

		}
		else if (screen == VIDEO_SCREEN && isVideo()) {

            // Move from the call page to the video page and back again when a call with video starts.
		    mHandler.post( new Runnable(){
                public void run(){
                   mUnified.viewPager.setCurrentItem( 0, true);
                   mUnified.viewPager.setCurrentItem( 1, true);  
                }
             });  
		}
		refreshUi();
	}

	@Override
	public void onPhoneDataLoaded() {
		super.onPhoneDataLoaded();
		refreshUi();
		if (mAnswerPanelHandler != null) {
			mAnswerPanelHandler.onPhoneDataChanged(getIncomingCall(), getOtherCall());
		}
		
		if (getPhoneState() == EPhoneState.eInCall) {
			// The voicemail keypad check is delayed 500 ms and runs only when the phone state is
			// in-call.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateDtmfForVoiceMail();					
				}
			}, 500);
		}
	}

	@Override
	public void onVideoStateChanged(EVideoState videoState, VideoData videoData) {
		super.onVideoStateChanged(videoState, videoData);
        
        // Call ids are compared with ==, so they are primitives here. Only the active call's video
        // stopping or pausing sends the pager back to the call page.
        if (getActiveCall() != null && videoData.getCallId() == getActiveCall().getCallId()) {
            if ( videoState == EVideoState.Stopped || videoState == EVideoState.Paused ) {
                mSwipeAdapter.setCurrentItem( CALL_SCREEN, true, false );               
            }
        }
    
        // Both surfaces take the device orientation on every video state change, so a surface
        // attached during the change also gets the right rotation.
        final EOrientation orientation = Controllers.get().video.getDeviceOrientation();
        if (orientation != null)
        {
            if (mRemoteVideoSurface != null)
                mRemoteVideoSurface.setRenderingRotation(orientation.getDegrees());
            
            if( mLocalVideoSurface != null )
                mLocalVideoSurface.setRenderingRotation(orientation.getDegrees());
        }
    } 
	
	@Override
	public void onCaptureDevicesListUpdated() {
		updateUiVisibilities(VIDEO_SCREEN);
	}

	@Override
	public void onDeviceOrientationChanged( final EOrientation orientation ) {
		updateOrientation(orientation);
	}
	
	
	// HELPERS -------------------------------------------------------------------------------------------
	
	private void refreshCurrentUi(int screen) {
		// start the interval timer if it is not running yet
		if ( mRepeater == null )
			startIntervalTimer();
		
		final boolean lowNetworkQuality = Controllers.get().phone.getPoorNetworkIndicatorFlag();
		
		if ( screen == CALL_SCREEN )
		{
			if ( getCallScreen() == null) 
				return;
			// The call page gets the full update. The video page needs only its visibilities, and
			// both then get the mute, page indicator, quality and preview updates below.
			updateAccountInfo();
			onPoorNetworkQuality( lowNetworkQuality );
			updateUiVisibilities(screen);	
			updateSpeakerButton();
			updateHoldButton();
			
			updateCallInfo();
			updateInfoBars();
			updateContactRelatedViews();
		}
		else if ( screen == VIDEO_SCREEN )
		{
			if ( getVideoScreen() == null ) 
				return;
			updateUiVisibilities(screen);
		}
		onMicrophoneMuteChanged();
		updatePageIndicator();
		updateCallQualityIndicator(Controllers.get().phone.getCallQuality());
		refreshLocalPreviewVisibility();
		
		   if(isGoodDynamicsIdleLocked())
		    {
            	updateLimitedEnterpriseDataVisibility(screen);
		    }
}
	
	private void refreshLocalPreviewVisibility() {
		// INVISIBLE rather than GONE keeps the preview's space in the layout, so nothing shifts
		// when the preview is toggled.
		int action = mLocalPreviewVisible ? View.VISIBLE : View.INVISIBLE;
		if (getVideoScreen() != null) {
			getVideoScreen().previewOnOff.setActive(mLocalPreviewVisible);
			if (getVideoScreen().localVideoContainer.getVisibility() != action) {
				getVideoScreen().localVideoContainer.setVisibility(action);
			}
			// The surface's visibility is kept in line with its container, and each is changed
			// only when it differs.
			if (mLocalVideoSurface != null && mLocalVideoSurface.getVisibility() != action) {
				mLocalVideoSurface.setVisibility(action);
			}
		}
	}
	
   private void updateLimitedEnterpriseDataVisibility(int screen)
   {
   }	
	public void recolorBoth() {
		// Recolors the shared views first, then each page. Pages without a wrapper yet are skipped
		// inside recolorScreen.
		mUnified.recolor((ViewGroup) (findViewById(android.R.id.content)));
		recolorScreen(CALL_SCREEN);
		recolorScreen(VIDEO_SCREEN);
	}
	
	public void recolorScreen(int screen) {
		String msg = screen == CALL_SCREEN ? "CALL" : "VIDEO";
		// Nothing is recolored unless DoCallScreenRecoloring is on.
		if (Controllers.get().settings.getBool(ESetting.DoCallScreenRecoloring)) {
			Log.d(TAG, "Recoloring screen.." + msg); 
			if (screen == CALL_SCREEN && getCallScreen() != null) {
				getCallScreen().recolor(getCallScreenLayout());
			}
			else if (screen == VIDEO_SCREEN && getVideoScreen() != null) {
				getVideoScreen().recolor(getVideoScreenLayout());
			}
		}
		else {
			Log.d(TAG, "Recoloring disabled, ignoring request");
		}
	}

	@Override
	protected CallContactListener getScreenContactUpdateListener() {
		return new CallContactListener() {
			
			@Override
			public void onGiveUp(final CallData updatedCall) {
				Log.d(TAG, "Contact update cancelled for call: " + updatedCall.getRemoteUser());	
			}
			
			@Override
			public void onContactNameUpdated(final CallData updatedCall, final String name) {
				// In a conference, name updates for single calls are ignored, so the name area
				// keeps showing the conference text.
				if (isConference())
					return; // ignore notifications from other calls that may come in case of conference
				
				// update call name and number
				if (getActiveCall() != null && getActiveCall().getCallId() == updatedCall.getCallId()) {
					// A call in a server conference keeps the conference label instead of the
					// contact name.
					if (name != null && getCallScreen() != null) {
						if (getActiveCall().getInServerConference()) {
							getCallScreen().callNameNumber.setText(R.string.tConference);
						} else {
							getCallScreen().callNameNumber.setText(name);
						}
					}
				}
			
				// update account info
				updateAccountInfo();
				Log.d(TAG, "Got formatted contact name for: " + updatedCall.getRemoteUser());
			}
		
			@Override
			public void onContactFound(final CallData updatedCall, final ContactFullInfo updatedContact) {
				if (isConference())
					return; // ignore notifications from other calls that may come in case of conference
				
				// Only a non-null contact for the active call replaces the active contact, but the
				// call page is refreshed in every case.
				if (getActiveCall() != null && getActiveCall().getCallId() == updatedCall.getCallId() && updatedContact != null) {
					setActiveContact(updatedContact);
				}
				
				refreshCurrentUi(CALL_SCREEN);				
				Log.d(TAG, "Got contact for: " + updatedCall.getRemoteUser());
			}

			@Override
			public void onContactNotFound(final CallData updatedCall) {
				// In a conference a missing contact only hides the chevron. It does not return, so
				// the default avatar is still set and the page refreshed.
				if (isConference()) {
					getCallScreen().chevron.setVisibility(View.GONE);
				}
				if (getActiveCall() != null && getActiveCall().getCallId() == updatedCall.getCallId()) {
					setActiveContact(null);
				}
				
				RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar,ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
				
				refreshCurrentUi(CALL_SCREEN);
				Log.d(TAG, "No contact found for: " + updatedCall.getRemoteUser());
			}

			@Override
			public void onAvatarLoaded(final CallData updatedCall, final Bitmap avatar) {
				if (isConference())
					return; // ignore notifications from other calls that may come in case of conference

				// The ContactImage setting turns avatars off. With it off, or with a null bitmap,
				// the branded default avatar is shown.
				boolean avatarsOff = Controllers.get().settings.getBool(ESetting.ContactImage) == false;
				
				if (getActiveCall() != null && getActiveCall().getCallId() == updatedCall.getCallId()) {
					if (avatar != null && !avatarsOff) {
						// The bitmap is set through executeOnMainThread because views may be
						// touched only on the main thread.
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								mUnified.avatar.setImageBitmap(avatar);
								mUnified.avatar.invalidate();
							}
						});
					}
					else {
						RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
					}
				}
				Log.d(TAG, "Got contact avatar for: " + updatedCall.getRemoteUser());
			}
		};
	}
	
	@SuppressLint("NewApi")
	private void showVideoHeader() {
		// Both header and info bars slide down. The info bars use a start offset of 0.0, so they
		// animate from their own position.
		AnimationUtils.showSlideDown( getVideoScreen().header, null, new BounceInterpolator() );
		AnimationUtils.showSlideDown( getVideoScreen().infoBarsContainer, null, new BounceInterpolator(), 0.0f );
	}
	
	@SuppressLint("NewApi")
	private void hideVideoHeader() {
		int headerH = getVideoScreen().header.getHeight();
		int densityPixel = getResources().getDimensionPixelSize(R.dimen.density_pixel);
		AnimationUtils.hideSlideUp( getVideoScreen().header, null, new AnticipateInterpolator() );
		// The info bars slide up by the header height plus one density pixel, so they move out
		// together with the header.
		AnimationUtils.hideSlideUp( getVideoScreen().infoBarsContainer, null, new AnticipateInterpolator(), -headerH - densityPixel, false );
	}

	@Override
	public void onMicrophoneMuteChanged() {
		// The controller's mute state is the source of truth; both pages' mute buttons are set
		// from it, and pages not created yet are skipped.
		final boolean controllerState = Controllers.get().phone.isMicrophoneMuted();
		
		if (getCallScreen() != null)
			getCallScreen().callPanel.mute.setActive(controllerState, false);
		
		if (getVideoScreen() != null)
			getVideoScreen().muteOnOff.setActive( controllerState, false);
	}

	@Override
	public void onForceCallUi() {

	}

	// Warn the user that the recording file was deleted.
	@Override
	public void onRecordFileDeleted() {
		CustomToast.makeCustText(this, R.string.tCallRecordingFileDeletedWarning, Toast.LENGTH_LONG).show();
	}
	
	// device bluetooth state is changed, refresh ui 
	@Override
	public void OnBluetoothStateChanged( boolean newState )
	{
		super.OnBluetoothStateChanged(newState);
		refreshUi();
		recolorScreen( CALL_SCREEN );
	}
	
	@Override
	public void onPoorNetworkQuality( boolean flag ) {
		// the poor network indicator is kept hidden
		if ( getCallScreen() != null )
			getCallScreen().infoBars.poorContainer.setVisibility( View.GONE );

		if ( getVideoScreen() != null )
			getVideoScreen().poorContainer.setVisibility( View.GONE );
	}
	
	@Override
	public void onCallQualityChanged( int quality ) {
		updateCallQualityIndicator( quality);
	}
	
	private void startIntervalTimer() {
		Log.d(TAG, "Starting repeated timer");  
		// Each run reschedules itself on mHandler, so the timer keeps going until onStop removes
		// the callbacks and nulls the field.
		mRepeater = new Runnable() {
			@Override
			public void run() {
				if ( getCallScreen() != null )
				{
					// An empty time string hides the timer view rather than showing a blank label.
					String time = getCallTime();
					getCallScreen().callTimer.setText(time);
					getCallScreen().callTimer.setVisibility( TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE );
					// make recordingDot visible/invisible alternating
					boolean recDotVisible = getCallScreen().infoBars.recordingIcon.getVisibility() == View.VISIBLE ? true : false;
					// Flipping the icon every tick makes it blink, one second visible and one
					// second invisible. Whether the recording bar shows at all is decided by
					// recordingContainer in updateInfoBars.
					getCallScreen().infoBars.recordingIcon.setVisibility( recDotVisible ? View.INVISIBLE : View.VISIBLE);
				}
				
				mRepeatCounter++;

				if ( getVideoScreen() != null )
				{
					if ( mRemoteVideoSurface != null && Controllers.get().settings.getBool( ESetting.VideoShowFps ) )
						getVideoScreen().fps.setText( String.valueOf( mRemoteVideoSurface.getFps() ) );

					// -1 is passed when there is no active call, so the lookup is for no call.
					VideoData video = Controllers.get().video.getVideoData( getActiveCall() == null ? -1 : getActiveCall().getCallId() );
					// The header hides only when all four hold together: the tick is a multiple of
					// 5, the video page is shown, the header is visible, and video is both sent
					// and received.
					boolean timeout = (mRepeatCounter % FULLSCREEN_TIMEOUT) == 0;
					boolean isVideoShown = mUnified.viewPager.getCurrentItem() == VIDEO_SCREEN;
					boolean isVideoGoing = video != null && video.getSendLocalVideo() == true && video.getReceivingVideo() == true; 
					boolean headerVisible = getVideoScreen().header.getVisibility() == View.VISIBLE;
					if ( timeout && isVideoShown && headerVisible && isVideoGoing ){
						hideVideoHeader();
					}
				}

				if ( mHandler != null )
					mHandler.postDelayed( mRepeater, mInterval );
			}
		};
		// Runs the first tick right away, so the timer and recording icon update at once instead
		// of after one interval.
		mRepeater.run();
	}

	private void updatePageIndicator() {
		
		// The indicator shows only when video is allowed, the call is neither a conference nor
		// voicemail, and no call is incoming. INVISIBLE keeps its layout space.
		if (isVideoEnabled() && !isConference() && !isVoiceMail() )
		{
			if (getIncomingCall() == null) {
				mUnified.pageIndicator.setVisibility(View.VISIBLE);
			}
			else mUnified.pageIndicator.setVisibility(View.INVISIBLE);
		}
		else mUnified.pageIndicator.setVisibility(View.INVISIBLE);
		
		// The icon follows the current page, video_indicator_off on page 0 and video_indicator_on
		// on page 1.
		if (mUnified.viewPager.getCurrentItem() == 0) {
			mUnified.pageIndicator.setImageResource(R.drawable.video_indicator_off);
		}
		else if (mUnified.viewPager.getCurrentItem() == 1) {
			mUnified.pageIndicator.setImageResource(R.drawable.video_indicator_on);
		}
	}
    
	private void updateDtmfForVoiceMail() {
		
		if (mDtmfPanelHandler != null && 
		    getIncomingCall() == null && 
		    getActiveCall() != null) 
		{
    		// For voicemail the keypad opens on its own only if it is not already shown, the call
    		// is not held and getDirection() returns 0. A held call closes a shown keypad.
    		if ( isVoiceMail() && !mDtmfPanelHandler.isDtmfShown() && !getActiveCall().getOnHold() && getActiveCall().getDirection() == 0)
    		{
    			mDtmfPanelHandler.showDtmfKeypad();
    		}
    		else if (mDtmfPanelHandler.isDtmfShown() && getActiveCall().getOnHold()) {
    			mDtmfPanelHandler.hideDtmfKeypad();
    		}
		}
	}
	
	private void updateContactRelatedViews() 
	{
		// The participants line is hidden first and shown again only for a local conference. The
		// branches then pick, in order, conference, server conference, known contact, and
		// otherwise the call's display string.
		getCallScreen().callConferenceParticipants.setVisibility( View.GONE );

		if ( isConference() ) {
			getCallScreen().chevron.setVisibility( View.GONE ); // no contact details for e.g. conferences
			if ( getActiveCall().getInServerConference() )
			{
				getCallScreen().callNameNumber.setText(R.string.tConference);					
			} 
			else
			{
				getCallScreen().callNameNumber.setText( "" );
				getCallScreen().callConferenceParticipants.setVisibility( View.VISIBLE );
				// A local conference is assumed to have at least two calls; the first two are
				// joined, for example "A and B".
				getCallScreen().callConferenceParticipants.setText( getRemoteDisplayName( getCallsInConference().get(0) ) + " and " +  getRemoteDisplayName( getCallsInConference().get(1) ));
			}
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar,ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
		}
		else if ( getActiveCall() != null && getActiveCall().getInServerConference() ) {
			getCallScreen().chevron.setVisibility( View.GONE ); // no chevron for server-hosted conferences
			getCallScreen().callNameNumber.setText(R.string.tConference);
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar_conference);
		}
		else if ( getActiveContact() != null && getActiveContact().getDisplayName() != null ) {
			getCallScreen().callNameNumber.setText( getActiveContact().getDisplayName());
			getCallScreen().chevron.setVisibility( View.VISIBLE );
		}
		else if ( getActiveCall() != null ) {
			boolean showUriDomain = Controllers.get().settings.getBool(ESetting.ShowUriDomain);
			if ( getActiveCall().getCallDisplayString(showUriDomain) != null){
				getCallScreen().callNameNumber.setText( getActiveCall().getCallDisplayString(showUriDomain) );
			}
			else{
				getCallScreen().callNameNumber.setText(R.string.tEmptyString);
			}
			getCallScreen().chevron.setVisibility( View.GONE );
		}
	}
	
	private String getRemoteDisplayName( CallData call ) {
		// An empty or null formatted display name becomes " " and falls through to the remote
		// user. With a contact method the result is that method, a colon, and the formatted user;
		// without one it is just the formatted user.
		String remoteDisplay = Controllers.get().phone.getFormattedNumber(call.getRemoteDisplayName(), false);
		if ( remoteDisplay == null  || remoteDisplay.equals("") ) remoteDisplay = " ";
		if ( remoteDisplay.equals(" ") )
		{
			if (!TextUtils.isEmpty(call.getContactMethod()))
				remoteDisplay = call.getContactMethod() + ": " + Controllers.get().phone.getFormattedNumber(call.getRemoteUser(), false);
			else 
				remoteDisplay = Controllers.get().phone.getFormattedNumber(call.getRemoteUser(), false);
		}
		
		return remoteDisplay;
	}

	
	private void updateUiVisibilities(int screen)
	{
		
		// During an incoming VoIP call the panel and page indicator are hidden. Otherwise an open
		// DTMF keypad is closed, and a closed one shows the call panel again.
		if ( getCallScreen() != null && getUnifiedScreen() != null ) 
		{			
			if (getPhoneState() == EPhoneState.eIncomingVoipCall)
			{
				getCallScreen().callPanel.container.setVisibility(View.GONE);
				getUnifiedScreen().pageIndicator.setVisibility(View.GONE);
			}
			else 
			{	
				if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
					if ( getIncomingCall() == null )  // don't show page indicator during incoming call
					{	
						getUnifiedScreen().pageIndicator.setVisibility(View.VISIBLE);
					}
					else 
					{
						getUnifiedScreen().pageIndicator.setVisibility(View.INVISIBLE);
					}
						
					mDtmfPanelHandler.hideDtmfKeypad();	
				}
				else {
				
					getCallScreen().callPanel.container.setVisibility(View.VISIBLE);
					
					if ( getIncomingCall() == null ) // don't show page indicator during incoming call
					{	
						getUnifiedScreen().pageIndicator.setVisibility(View.VISIBLE);
					}
					else 
					{
						getUnifiedScreen().pageIndicator.setVisibility(View.INVISIBLE);
					}				
				}
			}
		}
		

		// Fills the shared map for the page from the phone state. Ringing, in-call and incoming
		// states enable everything and then apply the specific rules, and ended or idle states
		// disable everything.
		switch (getPhoneState()) {
		case eRinging:
		case eInCall:
			updateAllButtonsStates(screen, false);
			updateSpecificButtonsStates(screen);
			break;
		case eIncomingVoipCall:
			closeOptionsMenu();
			updateAllButtonsStates(screen, false);
			updateSpecificButtonsStates(screen);
			break;
		case eCallEnded:
		case eIdle:
			updateAllButtonsStates(screen, true);
			break;
		default:
			break;
		}
		
		// Applies every entry in the map, including entries written earlier for the other page, so
		// both pages' buttons are set again on each call.
		for (Map.Entry<View, EPanelButtonState> buttonEntry : getButtonStates().entrySet() )   
		{
			setButtonVisibility(buttonEntry.getKey(), buttonEntry.getValue());
		}
	}

	/**
	 * DISABLED only disables and dims to alpha 0.2, leaving visibility as it was. INVISIBLE and
	 * GONE leave enabled state and alpha alone, so only VISIBLE undoes a DISABLED.
	 */
	private void setButtonVisibility(View view, EPanelButtonState state) {
		if (view != null) {
			switch (state) {
			case DISABLED:
				view.setEnabled(false);
				view.setAlpha(0.2f);
				break;
			case INVISIBLE:
				view.setVisibility(View.INVISIBLE);
				break;
			case VISIBLE:
				view.setEnabled(true);
				view.setAlpha(1f);
				view.setVisibility(View.VISIBLE);
				break;
			case GONE:
				view.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	}
	private void updateSpecificButtonsStates(int screen)
	{	
		// Later puts replace earlier ones for the same view, so the order below matters. For
		// example, during an outgoing call the hold button is first set VISIBLE and then DISABLED.
		boolean outgoing = (getPhoneState() == EPhoneState.eRinging);
		boolean incoming = (getPhoneState() == EPhoneState.eIncomingVoipCall);

		if (screen == CALL_SCREEN) 
		{
			if (getCallScreen() != null)
			{
				if (Controllers.get().settings.getBool(ESetting.FeatureHideHoldCallButton)) 
				{
					getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.INVISIBLE);
				}
				else 
				{
					getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.VISIBLE);
				}
				
				if (Controllers.get().settings.getBool(ESetting.FeatureHideAddCallButton)) 
				{
					getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.INVISIBLE);
				}
				else
				{ 
					// Add call is GONE while a conference exists or a call is held, so no third
					// call can be started from here.
					if ( isConference() || getHeldCalls().size() > 0 )
					{
						getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.GONE);	
					}
					else
					{
						getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.VISIBLE);
					}
				}
				
				if (isVideoEnabled() && !isConference() && !isVoiceMail() ) 
				{
					if (getIncomingCall() == null) 
						getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.VISIBLE);
					else 
					{
						getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.INVISIBLE);
					}
				}
				else getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.INVISIBLE);

				// Merge and swap appear together, only with an active call, at least one held call
				// and no conference.
				if (getActiveCall() != null && getHeldCalls().size() > 0 && !isConference()) 
				{
					getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.VISIBLE);
					getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.VISIBLE);
				}
				else
				{
					getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.GONE);
					getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.GONE);
				}
				
				// The merge button switches to the conference icon when either call is already in
				// a server conference.
				if ((getActiveCall() != null && (getActiveCall().getInServerConference())) || (getOtherCall() != null && (getOtherCall().getInServerConference()))) {
				    getCallScreen().callPanel.mergeCalls.setImageResource(R.drawable.icon_conference_normal);
				}
				else { getCallScreen().callPanel.mergeCalls.setImageResource(R.drawable.btn_conference);
				}
				
				if (isConference()) 
				{
					getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.VISIBLE);
				}
				else
				{
					getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.GONE);
				}
				
				// Local or remote hold disables the keypad button, since tones cannot reach a held
				// call.
				if (getActiveCall() != null && (getActiveCall().getOnHold() || getActiveCall().getRemoteHold())) 
				{
					getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.DISABLED);
				}
				else 
				{
					getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.VISIBLE);
				}
				
				if ( incoming )
				{
					getButtonStates().put( mUnified.answerPanel, EPanelButtonState.VISIBLE);
					getButtonStates().put(getCallScreen().footer, EPanelButtonState.GONE);
				}
				else
				{
					getButtonStates().put( mUnified.answerPanel, EPanelButtonState.GONE);
					getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);	
				}

				if ( mAudioOutputHandler != null && getCallScreen() != null)  // Update audio output button state.
				{ 
					// Lets the output handler set its button's own state, then recolors the call
					// panel when recoloring is on.
					mAudioOutputHandler.updateButtonState();

					// Update audio output button appearance.
					if ( Controllers.get().settings.getBool( ESetting.DoCallScreenRecoloring ) )
					{
						getCallScreen().recolorCallPanel( getCallScreenLayout() );
					}
				}
				
				if ( outgoing == false && incoming == false)
	            {
					getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
	            	getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
	            	// Outside incoming and outgoing states the menu button is disabled when a
	            	// trial build of the menu yields no items.
	            	getButtonStates().put(getCallScreen().callPanel.menu, isOptionsMenuEmpty() ? EPanelButtonState.DISABLED : EPanelButtonState.VISIBLE);
	            }
				else
				{	// When user placed outgoing call disable those buttons until they actually hear anything.
	                // During an outgoing call the keypad is enabled once audio media is ACTIVE;
	                // hold, add call and menu stay disabled, and merge, split and swap are hidden.
	                if ( getActiveCall() != null && outgoing && getActiveCall().getAudioMediaStatus() == EMediaStatus.ACTIVE )
	                {
	                	getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.VISIBLE);
					}
	                else
				{
	                	getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.DISABLED);
	                }
					getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.DISABLED);
	                getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.DISABLED);
					getButtonStates().put(getCallScreen().callPanel.menu, EPanelButtonState.DISABLED);
					getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.GONE);
					getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.GONE);
					getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.GONE);
				}
				
				// These last puts settle the footer and answer panel: an incoming call shows the
				// answer panel, an outgoing call shows the footer.
				if ( incoming )
				{
					getButtonStates().put(getCallScreen().footer, EPanelButtonState.GONE);
					getButtonStates().put( mUnified.answerPanel, EPanelButtonState.VISIBLE);
				}
				
				if ( outgoing )
				{
					getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
					getButtonStates().put( mUnified.answerPanel, EPanelButtonState.GONE);
				}
			}
		}
		else if (screen == VIDEO_SCREEN && getVideoScreen() != null) 
		{
			// Front/back swap is disabled, not hidden, when the device cannot swap cameras; the
			// FPS label is hidden unless VideoShowFps is on.
			if (Controllers.get().video.isSwapCapturingDeviceSupported()) { 
				getButtonStates().put(getVideoScreen().cameraFrontBack, EPanelButtonState.VISIBLE);
			}
			else {
				getButtonStates().put(getVideoScreen().cameraFrontBack, EPanelButtonState.DISABLED);
			}
			
			if ( Controllers.get().settings.getBool( ESetting.VideoShowFps))
			{
				getButtonStates().put(getVideoScreen().fps, EPanelButtonState.VISIBLE);
			}
			else {
				getButtonStates().put(getVideoScreen().fps, EPanelButtonState.GONE);
			}
		}
	}
	
	private void updateHoldButton() {
		// No active call unchecks the hold button.
		getCallScreen().callPanel.hold.setChecked( getActiveCall() == null ? false : getActiveCall().getOnHold() );
	}

	private void updateSpeakerButton() {
		// In a conference the speaker button follows the conference speaker state, otherwise the
		// current audio output.
		if (isConference())
			getCallScreen().callPanel.speaker.setChecked(Controllers.get().phone.getInConferenceSpeakerState());
		else {
			getCallScreen().callPanel.speaker.setChecked( Controllers.get().phone.getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone );
		}
	}

	private void updateProximitySensor() {
		if (mProximityHandler == null) {
			Log.w(TAG, "updateProximitySensor: handler is null!");
			return;
		}
		// The speaker state comes from the button's checked state, so updateSpeakerButton or the
		// speaker click must run first for this to be current.
		boolean speakerOn = (getCallScreen() != null && getCallScreen().callPanel.speaker.isChecked());
		boolean isHeadsetConnected = Controllers.get().phone.getWiredHeadsetIsPlugged();

		boolean statisticsShown = (mCallStatsDialog != null && mCallStatsDialog.isShowing());
		
		Log.d(TAG, "updateProximitySensor: speakerOn = " + speakerOn + ", statisticsShown = " + statisticsShown);
		
		// The sensor is on only when the speaker is off, no statistics dialog is showing and no
		// wired headset is plugged in; any one of these turns it off.
		if (speakerOn || statisticsShown || isHeadsetConnected) {
			Log.d(TAG, "updateProximitySensor: deactivate");
			mProximityHandler.deactivateProximitySensor();
		}
		else {
			Log.d(TAG, "updateProximitySensor: activate");
			mProximityHandler.activateProximitySensor();
		}
	}

	private void updateAccountInfo() {
		if ( getCallScreen() != null && Controllers.get().accounts != null && Controllers.get().phone != null ) {
		    String accName = "";
		    boolean inOrOutState = false;
		    // The account name is looked up by the active call's nickname; an unknown account
		    // leaves the name empty.
		    if(getActiveCall() != null)
			{String accNick= getActiveCall().getAccountNickname();
		    
		    final Account acc = Controllers.get().accounts.getAccount(accNick);
		    if(acc != null){
		     accName = acc.getStr(EAccSetting.AccountName);
		    }
		    
		    ECallStates s = getActiveCall().getCallState();
		    // Only the incoming, calling, connecting and early states count, so the account line
		    // disappears once the call is connected.
		    inOrOutState = s == ECallStates.STATE_INCOMING || s == ECallStates.STATE_CALLING || s == ECallStates.STATE_CONNECTING || s == ECallStates.STATE_EARLY;
			}
		    
			final boolean multiAccount = Controllers.get().accounts.getAccountsSize() > 1;
			final boolean hasAccountName = !TextUtils.isEmpty(accName);
			// The account line shows only with more than one account, a non-empty name, and a call
			// in one of those setup states.
			if (multiAccount && hasAccountName && inOrOutState) {
				getCallScreen().infoBars.account.setVisibility(View.VISIBLE);
				getCallScreen().infoBars.account.setText((accName));
		    } else{
				getCallScreen().infoBars.account.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateCallInfo() {
		String str = getString(R.string.tEmptyString);
		String callinfo = new String(str);
		// A conference shows its participants line and an empty name. A single call shows its
		// display string, or the empty-string resource if that is null; a server conference
		// overrides the name with the conference label.
		if (isConference()) {
			callinfo = "";
			getCallScreen().callConferenceParticipants.setVisibility( View.VISIBLE );
			getCallScreen().callConferenceParticipants.setText( getRemoteDisplayName( getCallsInConference().get(0) ) + " and " +  getRemoteDisplayName( getCallsInConference().get(1) ));
		}
		else if (getActiveCall() != null) {
			callinfo = getActiveCall().getCallDisplayString(Controllers.get().settings.getBool(ESetting.ShowUriDomain));
			if (callinfo == null)
				callinfo = new String(str);
			getCallScreen().callConferenceParticipants.setVisibility( View.GONE );
		}
		
		if (getActiveCall() != null && getActiveCall().getInServerConference()) {
			getCallScreen().callNameNumber.setText(R.string.tConference);
		} else {
			getCallScreen().callNameNumber.setText(callinfo);
		}
		getCallScreen().callState.setText(getCallState());
	}

	protected void updateInfoBars() {
		// While a call is incoming the encryption and recording bars are hidden; otherwise they
		// follow the active call's audio encryption and whether recording can currently be turned
		// off.
		if (getIncomingCall() != null && getCallScreen() != null)
		{
			getCallScreen().infoBars.encrypted.setVisibility(View.GONE);
			getCallScreen().infoBars.recordingContainer.setVisibility( View.GONE );
		} else {
			if (getActiveCall() != null && getCallScreen() != null)
				getCallScreen().infoBars.encrypted.setVisibility( getActiveCall().getIsAudioEncrypted() ? View.VISIBLE : View.GONE);
	
			if ( getCallScreen() != null )
			{
				boolean recordingOn = Controllers.get().phone.isTurnOffRecordingPossible();
				getCallScreen().infoBars.recordingContainer.setVisibility( recordingOn ? View.VISIBLE : View.GONE);
			}
		}
	}

	protected void updateCallQualityIndicator(int callQuality) {
		boolean hasfeature = Controllers.get().settings.getBool(ESetting.FeatureCallQualityIndicator);
		
		// With no active call the call counts as held, so the indicator is hidden.
		boolean onHold = getActiveCall() == null || getActiveCall().getOnHold() || getActiveCall().getRemoteHold();

		// The indicator shows only in the in-call state, off hold, with the feature enabled; the
		// visibility is shared by both pages.
		boolean show = (getPhoneState() == EPhoneState.eInCall && onHold == false && hasfeature);
		int visibility = (show ? View.VISIBLE : View.GONE );
	    
		if ( getCallScreen() != null )
			getCallScreen().infoBars.callQualityContainer.setVisibility( visibility );
		
		if ( getVideoScreen() != null )
			getVideoScreen().callQualityContainer.setVisibility( visibility );
		
	    if ( visibility != View.GONE)
		{
			String text; 
			Drawable icon;
			
			// For example quality 2 gives the fair text and icon, while 4 or -1 throws an index
			// exception that is caught, and the unknown text and icon are used.
			try { 
				text = getString( CALL_QUALITY_STRINGS[callQuality]);		
				icon = getResources().getDrawable(CALL_QUALITY_IMAGES[callQuality]);
			}
			catch (Exception e) {
				Log.e(TAG, "Invalid call quality constant!", e);
				text = getString(R.string.tCallQualityUnknown);		
				icon = getResources().getDrawable(R.drawable.ic_connectionhealth_unknown);
			}
			
			if ( getCallScreen() != null )
			{
				getCallScreen().infoBars.callQualityText.setText( text );
				getCallScreen().infoBars.callQualityIcon.setImageDrawable( icon );
			}

			if (getVideoScreen() != null)
			{
				getVideoScreen().callQualityText.setText( text );
				getVideoScreen().callQualityIcon.setImageDrawable( icon );
			}
	    }
	}
		
    private void updateVideoControls() {
        
        VideoData video = Controllers.get().video.getVideoData(getActiveCall() == null ? -1 : getActiveCall().getCallId());
        
        boolean isVideoGoing = video != null && video.getSendLocalVideo() == true && video.getReceivingVideo() == true; 
        // Reads as (video page exists and its header is visible) or no video page, so a missing
        // video page counts as visible and nothing is shown.
        boolean headerVisible = getVideoScreen() != null && getVideoScreen().header.getVisibility() == View.VISIBLE || getVideoScreen() == null; 
        // A hidden header is brought back, and the hide countdown reset, whenever video is not
        // flowing both ways.
        if (!headerVisible && !isVideoGoing) {
            mRepeatCounter = 0;
            showVideoHeader();
        } 
    } 
		
	private void updateRemoteVideoSurface(){
		// A remote surface exists only for an active, non-conference call whose video state is
		// Started; in every other case it is removed.
		if (getActiveCall() != null && Controllers.get().video != null && isConference() == false ){
			VideoData vdata = Controllers.get().video.getVideoData(getActiveCall().getCallId());
			if(vdata != null && vdata.getState() == VideoData.EVideoState.Started)
            {
				if (mRemoteVideoSurface == null) {
					addRemoteVideoSurface();
				}
				// While video is Started but nothing is received, the surface is hidden and the
				// waiting view shown.
				if (vdata.getReceivingVideo() == true) {
					if (getVideoScreen() != null) {
						mRemoteVideoSurface.setVisibility(View.VISIBLE);
						getVideoScreen().waitingVideo.setVisibility(View.GONE);
					}
				} else if (getVideoScreen() != null){
						mRemoteVideoSurface.setVisibility(View.GONE);
						getVideoScreen().waitingVideo.setVisibility(View.VISIBLE);
				}
            } else  removeRemoteVideoSurface();
		} else {
			removeRemoteVideoSurface();
		}
	}
		
	private void addRemoteVideoSurface(){
		// Any previous surface is detached first, so at most one remote surface is attached.
		if (mRemoteVideoSurface != null) {
			removeRemoteVideoSurface();
        }

		if (Controllers.get().video != null){
			mRemoteVideoSurface = (VideoRenderGLES20) Controllers.get().video.getRemoteVideoSurface();	
			mRemoteVideoSurface.setRenderingMode(EVideoRenderingMode.Custom.ordinal());
			
            mRemoteVideoSurface.setRenderingRotation( Controllers.get().video.getDeviceOrientation().getDegrees() );
			
			LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The surface is removed from any old parent before being added to the remote video
			// container.
			if (mRemoteVideoSurface.getParent() != null && mRemoteVideoSurface.getParent() instanceof ViewGroup) {
				((ViewGroup) mRemoteVideoSurface.getParent()).removeView(mRemoteVideoSurface);
			}
			mUnified.remoteVideoContainer.addView(mRemoteVideoSurface, layoutParams);
			mRemoteVideoSurface.bringToFront();

			// Any touch-down on the pager brings a hidden header back and resets the countdown.
			// Returning false leaves the event to the pager, so swiping still works.
			mUnified.viewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						boolean headerVisible = getVideoScreen() != null && getVideoScreen().header.getVisibility() == View.VISIBLE || getVideoScreen() == null; 
						if (!headerVisible) {
							mRepeatCounter = 0;
							showVideoHeader();
						} 
					}
					return false;
				}
			});
		}
	}
	
	private void removeRemoteVideoSurface(){
		// Detaches the surface from its parent and drops the field, so updateRemoteVideoSurface
		// fetches and attaches it again when video resumes.
		if(mRemoteVideoSurface != null && Controllers.get().video != null)
        {
			if (mRemoteVideoSurface.getParent() != null && mRemoteVideoSurface.getParent() instanceof ViewGroup) {
				((ViewGroup) mRemoteVideoSurface.getParent()).removeView(mRemoteVideoSurface);
	        }
			mRemoteVideoSurface = null;
        }
	}
		
	private void updateLocalVideoSurface(){
		if (getActiveCall() != null && Controllers.get().video != null && getVideoScreen() != null) {
    		VideoData vdata = Controllers.get().video.getVideoData(getActiveCall().getCallId());
            // The preview shows only when local video is sent, the state is Started and the call
            // is not a conference.
            boolean realState = vdata != null && vdata.getSendLocalVideo() == true && vdata.getState() == EVideoState.Started && isConference() == false;
            boolean uiState = getVideoScreen() != null ? getVideoScreen().cameraOnOff.isActive() : false;
            if (getVideoScreen() != null) {
                if (realState) {
                	addCameraPreview();
                    getVideoScreen().notSendingVideo.setVisibility(View.GONE);
                }
                else {
                	removeCameraPreview();
                    getVideoScreen().notSendingVideo.setVisibility(View.VISIBLE);
                }
                // The camera button is brought back in line with the real sending state when the
                // two differ, for example after a failed capture start.
                if (realState != uiState) {
                    getVideoScreen().cameraOnOff.setActive(realState ,false);
                }
            }
        }
	}
		
    private void addCameraPreview(){
		if (Controllers.get().video != null  && getVideoScreen() != null) {
			// The capturing surface is fetched and attached only once. Rotation, visibility and
			// z-order are reapplied on every call.
			if (mLocalVideoSurface == null) {
				mLocalVideoSurface = (VideoRenderGLES20) Controllers.get().video.getCapturingSurface();
				mLocalVideoSurface.setRenderingMode(EVideoRenderingMode.CenterCrop.ordinal());
				mLocalVideoSurface.setClickable(true);
				if (mLocalVideoSurface.getParent() != null && mLocalVideoSurface.getParent() instanceof ViewGroup) {
					((ViewGroup) mLocalVideoSurface.getParent()).removeView(mLocalVideoSurface);
				}
				getVideoScreen().localVideoContainer.addView(mLocalVideoSurface, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			mLocalVideoSurface.setRenderingRotation(Controllers.get().video.getDeviceOrientation().getDegrees());
			mLocalVideoSurface.setVisibility(View.VISIBLE);
			// keep the preview surface above the remote video
			mLocalVideoSurface.setZOrderMediaOverlay(true);
			
			// The container and the surface are both raised, so the preview stays above the remote
			// video inside the layout.
			getVideoScreen().localVideoContainer.bringToFront();
			mLocalVideoSurface.bringToFront();
			// Applies the user's preview choice last, so a hidden preview stays hidden after the
			// surface is shown.
			refreshLocalPreviewVisibility();
        }
	}
		
	private void removeCameraPreview(){
		if (mLocalVideoSurface != null) {
			mLocalVideoSurface.setVisibility(View.GONE);
			// Needs the video page wrapper to exist whenever a local surface is attached.
			getVideoScreen().localVideoContainer.removeView(mLocalVideoSurface);
			mLocalVideoSurface = null;
			// refresh the view to get rid of leftovers
			findViewById(android.R.id.content).invalidate();
        }
	}

	private void updateOrientation(EOrientation orientation)
	{
		// Orientation changes reach only the surfaces that are currently attached.
		if ( Controllers.get().video != null ) {
            if (mRemoteVideoSurface != null)
                mRemoteVideoSurface.setRenderingRotation(orientation.getDegrees());
            if ( mLocalVideoSurface != null )
                    mLocalVideoSurface.setRenderingRotation(orientation.getDegrees());
		}
	}
		
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
        // dont show menu if this is Incoming VOIP call (because of Accept/Decline text buttons on command panel)
        if (getPhoneState() == EPhoneState.eIncomingVoipCall || getPhoneState() == EPhoneState.eRinging)
            return false;

        if (Controllers.get().settings.callRecordingEnabled() && getActiveCall() != null && !getActiveCall().getInServerConference()) {

            // At most one recording item is added, turn off taking precedence over turn on, and
            // neither while the call grabber is enabled.
            if (Controllers.get().phone.isTurnOffRecordingPossible() && !Controllers.get().phone.isCallGrabberEnabled(null))
                menu.add(0, R.id.miTurnOffRecording, 0, LocalString.getStr(R.string.tTurnOffRecording)).setIcon(R.drawable.menu_rec);
            else if (Controllers.get().phone.isTurnOnRecordingPossible() && !Controllers.get().phone.isCallGrabberEnabled(null))
                menu.add(0, R.id.miTurnOnRecording, 0, LocalString.getStr(R.string.tTurnOnRecording)).setIcon(R.drawable.menu_rec);
        }

        IGuiKey CallStatisticsGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallStatisticsSystemMenu");
        EGuiVisibility guiVis = ClientConfig.get().getGuiVisibility(CallStatisticsGuiKey);
        
        // Statistics appear only when their GUI key is Enabled and the app is not idle-locked.
        if ((guiVis != null) && (guiVis == EGuiVisibility.Enabled) && (!isGoodDynamicsIdleLocked())) {
            menu.add(0, R.id.miShowStatistics, 0, LocalString.getStr(R.string.tCallStatistics)).setIcon(R.drawable.icon_statistics);
        }
        if (getActiveCall() != null && !isConference()){
            boolean displayTransfer = true;
            // With two or more calls on different accounts, transfer is not offered; only the
            // first two calls are compared.
            if (getCalls().size() > 1 && !((getCalls().get(0)).getAccountNickname()).equalsIgnoreCase((getCalls().get(1)).getAccountNickname())) {
                displayTransfer = false; // calls on different accounts are not transferred to each other
            }
            // do not display if "disable call transfer" client config setting is enabled thru menus/branding)
            boolean callTransferDisabled = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden;

            // Genband feature: disable call transfer from global settings menu or primary account menu 
            if(Controllers.get().settings.genbandEnabled()){
                callTransferDisabled = Controllers.get().settings.getBool(ESetting.GenbandDisableCallTransfer)
                        || Controllers.get().accounts.getPrimaryAccount().getBool(EAccSetting.GenbandAccDisableCallTransfer);
            }
            if (displayTransfer && !callTransferDisabled){
                String menuString = null;
                // if you have 2 calls, one being a transfer candidate, put its details in the menu
                if( getCalls().size() > 1 ){
                    if( getOtherCall() != null )
                        menuString = getOtherCall().getCallDisplayString(false);
                }
                // put text in the menu so its clear what call will be transferred
                if( menuString == null ){
                    menu.add(0, R.id.miTransfer, 0, LocalString.getStr(R.string.tTransfer)).setIcon(R.drawable.btn_transfer_small);
                }else{
                    menu.add(0, R.id.miTransfer, 0, LocalString.getStr(R.string.callTransferLog) + " " + menuString).setIcon(R.drawable.btn_transfer_small);
                }
            }
            final boolean supportCallPark = Controllers.get().settings.isCallParkEnabled();
            // Call park is offered only when exactly one call exists.
            if ( supportCallPark && getCalls().size() == 1 ) {
                menu.add(0, R.id.miCallPark, 0, LocalString.getStr(R.string.tCallPark)).setIcon(R.drawable.btn_transfer_small);
            }

        }
        if (getActiveCall() != null && !isConference()) {
            if (isVideo()) {
                menu.add(0, R.id.miRemoveVideo, 0, LocalString.getStr(R.string.tRemoveVideo)).setIcon(R.drawable.menu_camera);
            }
            else if (isVideoEnabled()) {
                menu.add(0, R.id.miAddVideo, 0, LocalString.getStr(R.string.tAddVideo)).setIcon(R.drawable.menu_camera);
            }
    
            // Push-to-cell needs the feature, the primary account's pull-call flag and a non-empty
            // hand-off number, and cell service must be available.
            boolean handOffCall = false;
            Account primAccount = Controllers.get().accounts.getPrimaryAccount();
            if ( primAccount != null ) {
                handOffCall = Controllers.get().settings.getBool(ESetting.FeaturePullCall) && 
                        primAccount.getBool( EAccSetting.PullCallEnabled) && 
                        primAccount.getHandOffNumber() != null &&
                        !primAccount.getHandOffNumber().equals("");
            }
            if ( handOffCall && Controllers.get().phone.isCellServiceAvailable())
            {
                menu.add(0, R.id.miPushToCell, 0, LocalString.getStr( R.string.tPushToCellItem ) ).setIcon(R.drawable.icon_pushcell);
            }
        }
        return true;
	}
	
	
	@Override
	public void invalidateOptionsMenu() {
		// Only rebuilds the items of a popup that is currently held; the platform options menu is
		// not invalidated here.
		if (mPopupOptionsMenu != null) {
			mPopupOptionsMenu.getMenu().clear();
			onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
		}
	}

	private boolean isOptionsMenuEmpty() {
		// Builds a throwaway popup just to count the items onPrepareOptionsMenu would add, so it
		// reflects the same state checks.
		PopupMenu tmpMenu = new PopupMenu(this, null);
		onPrepareOptionsMenu(tmpMenu.getMenu());
		return tmpMenu.getMenu().size() == 0;
	}

   
    // overrides PopupMenu.OnMenuItemClickListener
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean rv = false;
		
		super.onOptionsItemSelected(item);
		
		// Recording items are refused with a toast while the call grabber is enabled, and turning
		// recording off also updates the collaboration controller when it is available.
		if (item.getItemId() == R.id.miTurnOffRecording) {
			if (Controllers.get().phone.isCallGrabberEnabled(null)) {
				CustomToast.makeCustText(CallActivity.this, R.string.tDialerE911NotAvailable, Toast.LENGTH_LONG).show();
				rv = true;
			} else {
    			Controllers.get().phone.turnOffCallRecording();
    			if (Controllers.get().collaboration.isAvailable()) {
    			    Controllers.get().collaboration.setRecordingCall( false );
    			}
    			rv = true;
			}
		}
		else if (item.getItemId() == R.id.miTurnOnRecording) {
			if (Controllers.get().phone.isCallGrabberEnabled(null)) {
				CustomToast.makeCustText(CallActivity.this, R.string.tDialerE911NotAvailable, Toast.LENGTH_LONG).show();
				rv = true;
			} else {
			    turnOnCallRecordingWithPermission(false);
				rv = true;
			}
		}
		else if( item.getItemId() == R.id.miShowStatistics ) {
			Log.d(TAG, "show call statistics dialog");
			// Opening the dialog re-evaluates the proximity sensor, which now sees it showing and
			// turns off. Cancelling clears the field and evaluates again.
			mCallStatsDialog = new CallStatisticsDialog(this);
			mCallStatsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mCallStatsDialog = null;
					Log.d(TAG, "CallStatisticsDialog is canceled, update proximity sensor");
					updateProximitySensor();
				}
			});
			Controllers.get().dialog.show(mCallStatsDialog); 
			Log.d(TAG, "CallStatisticsDialog is shown, update proximity sensor");
			updateProximitySensor();
			rv = true;
		}
        else if( item.getItemId() == R.id.miTransfer ) { // Transfer menu item selected.
            
            // A single call opens the transfer screen. With two calls and no conference, the held
            // call is transferred onto the other, for example calls[0] held with id 5 and calls[1]
            // with id 7 gives transferReplace(5, 7).
            if( getCalls().size() == 1 && getActiveCall() != null ) {

                // Invoke Transfer Call screen.
            	transferCall(isGoodDynamicsIdleLocked());
            	
            	return true;
            }else if( getCalls().size() > 1 && !isConference() ){
            	CustomToast.makeCustText( CallActivity.this, R.string.tPhoneTabTransferingCall, Toast.LENGTH_LONG).show();
            	Controllers.get().phone.transferReplace( getCalls().get(0).getOnHold()? getCalls().get(0).getCallId() : getCalls().get(1).getCallId(), 
            											 getCalls().get(0).getOnHold()? getCalls().get(1).getCallId() : getCalls().get(0).getCallId() );
            	
            	return true;
            }
            closeOptionsMenu();
        }
        else if( item.getItemId() == R.id.miCallPark ) { // Call Park menu item selected.            
        	
        	if ( getActiveCall() != null && getCalls().size() == 1 ) {
    			// The park flag is set before the number is checked. A valid number parks the call
    			// by transfer in mode 0, or by calling the extension in modes 1 and 2; other modes
    			// or an invalid number fall through and close the menu.
    			Controllers.get().phone.setAboutToCallPark( true );
        		String number = PhoneNumberUtils.getCompletelyGoodPhoneNumber( 
        				Controllers.get().settings.getStr( ESetting.CallParkExtension ), 
        				Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting), 
        				Controllers.get().settings.getBool(ESetting.StripDash));
        		if ( Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number) ) {
        			CustomToast.makeCustText( CallActivity.this, getString(R.string.tCallParkingAt) + " " + Controllers.get().settings.getStr( ESetting.CallParkLocation ), Toast.LENGTH_LONG ).show();
        			final int callParkMode = Controllers.get().settings.getInt(ESetting.CallParkMode);
        			if ( callParkMode == 0 ) { // park by transferring the call
        				// When transfer is not possible the park flag is cleared again and a toast
        				// is shown.
        				if ( getActiveCall().isTransferPossible() ) {
        					Controllers.get().phone.transfer( getActiveCall().getCallId(), number, "", false);  
        				}else{
        					Controllers.get().phone.setAboutToCallPark( false );
        					CustomToast.makeCustText( CallActivity.this, getString(R.string.tPhoneTabTransferNotPossible), Toast.LENGTH_LONG ).show();
        				}
        				return true;
        			}else if ( callParkMode == 1 || callParkMode == 2 ){ // park by calling the park extension
        				Controllers.get().phone.call( number, getActiveCall().getAccountNickname(), "", CallData.ECallType.Generic );
        				return true;
        			}
        		}
        	}
        	closeOptionsMenu();
        }
        else if (item.getItemId() == R.id.miRemoveVideo) {
            if (getActiveCall() != null) {
                Controllers.get().video.removeVideo(getActiveCall().getCallId());
            }
            return true;
        }
        else if (item.getItemId() == R.id.miAddVideo) {
            if (getActiveCall() != null) {
                // Adding video means moving to the video page, where onCallScreenChanged adds
                // video if the state is Stopped.
                mSwipeAdapter.setCurrentItem(VIDEO_SCREEN, true, true);
            }
            return true;
        }
        else if (item.getItemId() == R.id.miPushToCell) {
            if(getActiveCall() != null){
                if(!Controllers.get().phone.pushToCellHandOff(getActiveCall().getAccountNickname())){

                    //Toast will inform the user that the push to cell failed
                    CustomToast.makeCustText( this, R.string.tFailedPushToMobile, Toast.LENGTH_SHORT ).show();

                }
            }
            return true;
        }else{
        	// Unknown items close the menu and return false.
        	closeOptionsMenu(); // Close menu so it is erased from view after clicking it.
        	rv = false;
        }
		return rv;
	}
	
	public UnifiedCallScreenWrapper getUnifiedScreen() {
		return mUnified;
	}
	
	public CallScreenWrapper getCallScreen() {
		// Cached only once the fragment returns a non-null wrapper, so early calls retry on later
		// calls.
		if (mCallScreen == null)
			mCallScreen = ((CallActivityFragment)mSwipeAdapter.getItem(CALL_SCREEN)).getCallScreenWrapper();
		return mCallScreen;
	}

	public VideoScreenWrapper getVideoScreen() {
		if (mVideoScreen == null)
			mVideoScreen = ((CallActivityFragment)mSwipeAdapter.getItem(VIDEO_SCREEN)).getVideoScreenWrapper();
		return mVideoScreen;
	}

	public ViewGroup getCallScreenLayout() 
	{
		// Null until the call page wrapper exists; recolor and the output chooser depend on this.
		return getCallScreen() != null ? ((CallActivityFragment)mSwipeAdapter.getItem(CALL_SCREEN)).getCallScreenLayout() : null;
	}

	public ViewGroup getVideoScreenLayout() 
	{
		return getVideoScreen() != null ? ((CallActivityFragment)mSwipeAdapter.getItem(VIDEO_SCREEN)).getVideoScreenLayout() : null;
	}
		
	
	// HELPERS -----------------------------------------------------------------------------------------------------
	
	public boolean isVideoEnabled() {
		if (Controllers.get().video != null) {
			if ( getActiveCall() != null) {
				// Video is allowed only with a video controller, an active call on a video-enabled
				// account, no local or remote hold, no conference, and the in-call state.
				if ( Controllers.get().accounts.isVideoEnabled(Controllers.get().accounts.getAccount( getActiveCall().getAccountNickname() )) &&
						getActiveCall().getOnHold() == false && 
						getActiveCall().getRemoteHold() == false && 
						Controllers.get().phone.isConferenceCall() == false && 
						getPhoneState() == EPhoneState.eInCall )
				{
					return true;
				}
			}
		}
		return false;
	}

	//Device wired headset state is changed, refresh ui 
	@Override
	public void OnWiredHeadsetStateChanged(boolean newState){
		super.OnWiredHeadsetStateChanged(newState);
		
		// Headset changes affect speaker and proximity decisions, so the whole UI is refreshed and
		// the call page recolored.
		refreshUi();
		recolorScreen(CALL_SCREEN);
	}

	public void onBecameForeground(){
		// Only wake-lock mode changes the sensor on foreground and background moves; otherwise
		// refreshUi and onStop handle it.
		if (mProximityHandler != null && ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			Log.d(TAG, "App became to foreground, update proximity sensor");
			updateProximitySensor();
		}
	}
	
	public void onBecameBackground(){
		if (mProximityHandler != null && ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			Log.d(TAG, "App became to background, deactivate proximity sensor");
			mProximityHandler.deactivateProximitySensor();
		}
	}

	@Override
	public void OnUIEventCallback(final int event, final Object args[]) 
	{
		// Posting moves the work onto mHandler, so the callback may arrive on any thread.
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				// Runs on the handler's thread. Both events start recording; only
				// CALL_RECORDING_FROM_CALL_COMMAND is passed on as a remote debug command.
				if( event == GlobalConstants.CALL_RECORDING_FROM_AUTO || event == GlobalConstants.CALL_RECORDING_FROM_CALL_COMMAND )  // Recording started automatically or by a call command.
				{
					turnOnCallRecordingWithPermission(event == GlobalConstants.CALL_RECORDING_FROM_CALL_COMMAND); 
				}
				else if( event == GlobalConstants.CALL_RECORDING_STATE_CHANGED ) // show the call recording indicator
				{
					updateInfoBars();
				}
			}
		});
	}

	private boolean isSystemScreenRotationEnabled(){
		return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}
	
	private int turnOnCallRecordingWithPermission(boolean isDebugCommand) 
	{
		String[] permissions = new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// The returned list holds the permissions still missing. If any is missing both are
		// requested, with a request code chosen by the source of the request; otherwise recording
		// starts right away.
		List<String> requestedPermissions = PermissionHandler.checkMultiplePermissions( this, permissions);
		if( requestedPermissions.isEmpty() == false)
		{
			PermissionHandler.requestMultiplePermissions( this, permissions, isDebugCommand ? GlobalConstants.CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND : GlobalConstants.CP_PERMISSION_RECORD_AUDIO_FROM_OTHER, LocalString.getStr( R.string.tPermissionRecordAudio), this );
		}
		else // Permissions granted
		{
			Controllers.get().phone.turnOnCallRecording( GlobalConstants.CALL_RECORDING_WITH_PERMISSION );

			// Only recording started by a call command reports back to the remote debug channel;
			// send failures are dropped.
			if( isDebugCommand ){
				try {
					Controllers.get().remoteDebug.sendResponse("Call recording started.\n");
				} catch (RemoteDebugException ex) { }
			}
		}
		return 0;
	}

	@Override
	public void onExplanationDialogResult( int requestCode, boolean accepted ) {
		super.onExplanationDialogResult(requestCode, accepted);

		switch( requestCode )
		{
			case GlobalConstants.CP_PERMISSION_CALL_MICROPHONE:
				// A declined microphone request sets the mute buttons back to the controller's
				// unchanged state.
				if ( accepted == false) {
					onMicrophoneMuteChanged(); // Update microphone button state.
				}
				break;

			default:
				break;
		}
	}
	
	public void incomingVoipCallAccepted() {
		Log.d(TAG, "incomingVoipCallAccepted");
		
		// Makes the incoming call the active call locally and sets it to connecting, so refreshUi
		// shows the in-call controls before controller events arrive.
		mActiveCall = mIncomingCall;	
		mActiveCall.setCallState(ECallStates.STATE_CONNECTING);
		mIncomingCall = null;
		mPhoneState = EPhoneState.eInCall;
		
		refreshUi();
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		// While darkened, every touch is consumed here and never reaches any view.
		if (isWholeScreenDarkened()) 
		{
			// ignore a screen touch
			return true;
		}
		
        return super.dispatchTouchEvent(ev);
    }
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events are consumed the same way, including back and volume keys.
		if (isWholeScreenDarkened()) 
		{
			// ignore a key pressed
			return true;
		}
		
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void onBackPressed() {
    	Log.d(TAG, "onBackPressed");
		
		// Back does nothing while darkened, which matches the key dispatch block above.
		if (!isWholeScreenDarkened()) 
		{
			super.onBackPressed();
		}
    }

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// Turning the setting on creates the handler only if missing and evaluates it at once.
		// Turning it off switches the sensor off before dropping the handler.
		if (changedSettings.contains(ESetting.UseProximitySensor)) {
			if (Controllers.get().settings.getBool(ESetting.UseProximitySensor)) {
				if (mProximityHandler == null) {
					mProximityHandler = new ProximityHandler(this);
					updateProximitySensor();
				}
			}
			else if (mProximityHandler != null) {
				Log.d(TAG, "UseProximitySensor = false, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
				mProximityHandler = null;
			}
		}
	}
	
	// GoodEvents Handling -----------------------------------------------------------------------------------------------------
	@Override
    public void onNewGoodEvent(GoodEvent goodEvent) {
        // An idle-state update refreshes the UI and rebuilds any open popup, since the statistics
        // item and the unlock prompts depend on the lock. Becoming locked cancels a showing
        // statistics dialog, and its cancel listener then clears the field.
        if (goodEvent.getType() == GoodEvent.EGoodEventType.UPDATE_IDLE_STATE) {
        	refreshUi();
        	invalidateOptionsMenu();
        	if (isGoodDynamicsIdleLocked() && mCallStatsDialog != null && mCallStatsDialog.isShowing()) {
				mCallStatsDialog.cancel();
        	}
        }
    }
	
	private boolean isGoodDynamicsIdleLocked(){
        // True only in builds that Utils reports as the enterprise build, and only while the
        // controller reports the app as idle-locked.
        return Utils.isGoodDynamicsBuild() && Controllers.get().goodDynamics.isIdleLocked();
    }
    /** The main activity of the UI in use: the v2 PhoneActivity when the new window manager is on. */
    private Class<?> getMainActivityClass() {
        return Controllers.get().settings.getBool(ESetting.UseNewWindowManager) ? PhoneActivity.class : MainActivity.class;
    }

    private void showUnlockAppConfirmationDialog(DialogInterface.OnClickListener positiveButtonListener) {
        // Cancel has no listener, so it just closes the dialog and the pending action never runs.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.tGdUnlockAppConfirmationTitle)
                .setMessage(R.string.tGdUnlockAppConfirmationMessage)
                .setPositiveButton(R.string.tOk, positiveButtonListener)
                .setNegativeButton(R.string.tCancel, null).create();

        Controllers.get().dialog.show(dialog);
    }

}
