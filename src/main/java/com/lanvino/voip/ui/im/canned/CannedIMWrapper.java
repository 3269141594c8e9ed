/*
 * Wraps one canned-message row view and finds its text view on first request, caching it for later
 * calls.
 */
package com.lanvino.voip.ui.im.canned;

import android.view.View;
import android.widget.TextView;

import com.lanvino.voip.R;

public class CannedIMWrapper {
	
	private TextView mCannedIMtv;
	private View mBaseView;
	
	public CannedIMWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	public TextView getCannedIMtv() {
		if (mCannedIMtv == null) {
			mCannedIMtv = (TextView) mBaseView.findViewById(R.id.canned_im_item_tvCannedIM);
		}
		return mCannedIMtv;
	}
}
