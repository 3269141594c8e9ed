package com.lanvino.voip.ui.call;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.call.VideoScreenWrapper;

/**
 * One fragment class serves both pager pages. Page 0 inflates the call screen and page 1 the video
 * screen. Any other number returns a null view.
 */
public class CallActivityFragment extends Fragment {
	private static final String TAG = CallActivityFragment.class.getSimpleName();
	
	private int mNum;
	private CallActivity mActivity;
	private CallScreenWrapper mCallScreen;
	private VideoScreenWrapper mVideoScreen;
	private ViewGroup mCallScreenView;
	private ViewGroup mVideoScreenView;
	
	@SuppressLint("ValidFragment")
	private CallActivityFragment(int num, CallActivity callActivity) {
		mNum = num;
		mActivity = callActivity;
		Bundle args = new Bundle();
		args.putInt("num", num);
		setArguments(args);
	}
	
	/**
	 * IMPORTANT! NEVER CALL THIS CONSTRUCTOR. IT IS PUBLIC JUST
	 * FOR ANDROID LIBRARY'S AUTOMATIC FRAGMENT RESTORATION JOBS!
	 */
	public CallActivityFragment() {
		Log.d(TAG, "Automatic fragment recreation!");
		// When the service or its UI controller is not up, mActivity stays null. The fragment then
		// inflates the page that its arguments name and notifies nobody.
		if (BriaVoipService.get()!=null && BriaVoipService.get().getUiController()!=null) {
			mActivity = (CallActivity) UiStorage.get().restore(CallActivity.class.getSimpleName().hashCode());
			if(mActivity != null){
				// The pager's current item stands in until onCreate reads the page number from the
				// arguments.
				mNum = mActivity.getUnifiedWrapper().viewPager.getCurrentItem();
				Log.d(TAG, "Fragment auto-creation | Call screen is available");
			}else{
				Log.d(TAG, "Fragment auto-creation | Call screen is not available");
			} 
		} 
	}

	public static CallActivityFragment newInstance(int num, CallActivity activity) {
		return new CallActivityFragment(num, activity);
	}
	
	public CallScreenWrapper getCallScreenWrapper() {
		return mCallScreen;
	}
	
	public VideoScreenWrapper getVideoScreenWrapper() {
		return mVideoScreen;
	}
	
	public ViewGroup getCallScreenLayout() {
		return mCallScreenView;
	}
	
	public ViewGroup getVideoScreenLayout() {
		return mVideoScreenView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page number comes back with the arguments when the system recreates the fragment.
		mNum = getArguments().getInt("num");

		Log.d(TAG, "Created call screen fragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup v = null;
		if (mNum == 0) {
			v = (ViewGroup) inflater.inflate(R.layout.call_screen, container, false);
			mCallScreen = new CallScreenWrapper(v);
			mCallScreenView = v;
			Log.d(TAG, "Created call screen view");
		}
		else if (mNum == 1) {
			v = (ViewGroup) inflater.inflate(R.layout.video_screen, container, false);
			mVideoScreen = new VideoScreenWrapper(v);
			mVideoScreenView = v;
			Log.d(TAG, "Created video screen view");
		}
		// The wrapper and layout fields are set first, so the activity can read them from inside
		// this callback.
		if( mActivity != null ){
			mActivity.onCallScreenCreated(mNum);
		}
		return v;
	}
}
