/*
 * Binds the swipeable call screen's views through AnnotationParser: remote video container, view
 * pager, disposition buttons, avatar, page indicator and answer panel. The constructor binds with
 * false and recolor parses again with true. Only the two disposition buttons name color settings.
 */
package com.lanvino.voip.ui.phone.call;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.voip.R;

public class UnifiedCallScreenWrapper {
	
	@Inject (id = R.id.call_screen_remote_video_container, col = false)
	public FrameLayout remoteVideoContainer;
	
	@Inject (id = R.id.call_swipe_container_layout, col = false)
	public RelativeLayout container;
	
	@Inject (id = R.id.call_screen_view_pager, col = false)
	public ViewPager viewPager;
	
	@Inject (id = R.id.llCallDisposition, col = false)
	public LinearLayout callDisposition;
	
	@Inject (back = ESetting.ColorBrandDefault, 
			fade = true, fore = ESetting.ColorCallText, id = R.id.btnSendToVM)
	public ImageView btnSendToVM;
		
	@Inject (back = ESetting.ColorBrandDefault, 
			fade = true, fore = ESetting.ColorCallText, id = R.id.btnPushToMobile)
	public ImageView btnPushToMobile;	
	
	@Inject (id = R.id.call_screen_avatar, col = false)
	public ImageView avatar;
	
	@Inject (id = R.id.call_screen_page_indicator, col = false)
	public ImageView pageIndicator;
	
	@Inject (id = R.id.call_screen_answer_panel, col = false)
	public FrameLayout answerPanel;
	
	/**
	 * Binds every annotated field from aRoot in one pass.
	 */
	public UnifiedCallScreenWrapper(ViewGroup aRoot){
		AnnotationParser.parseViews(this, aRoot, false);
	}
	
	/**
	 * Reapplies colors using whichever container is passed here, which may be different from the
	 * one used at construction.
	 */
	public void recolor(ViewGroup container){
		AnnotationParser.parseViews(this, container, true);
	}
}
