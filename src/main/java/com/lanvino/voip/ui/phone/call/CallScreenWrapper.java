/*
 * Binds the call screen's views to fields through Inject annotations read by
 * AnnotationParager-style parsing in AnnotationParser, then reapplies their colors. The screen is
 * split into an outer header and footer plus three inner wrappers: info bars, a DTMF keypad and a
 * call control panel. Each of these parses the same container for its own fields. Construction
 * parses with false, and recolor parses the same fields again with true. Where present, the back
 * and fore attributes name ESetting color entries.
 */
package com.lanvino.voip.ui.phone.call;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateButton;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.ToggleImageButton;

public class CallScreenWrapper {
	
	@Inject (id = R.id.call_screen_call_panel_wrapper, col = false)
	public LinearLayout panelWrapper;
	
	@Inject (id = R.id.call_screen_footer_container, col = false)
	public LinearLayout footer;
	
	@Inject (id = R.id.call_screen_hangup, col = false)
	public ImageView hangup;
	
	@Inject (id = R.id.call_screen_swap, col = false)
	public ImageView swapCalls;
	
	@Inject (id = R.id.call_screen_top_bar_layout, tag = 5, back = ESetting.ColorCallBackground)
	public ViewGroup header;
	
	@Inject (back = ESetting.ColorBrandDefault, fade = true, fore = ESetting.ColorCallText,
			id = R.id.call_screen_contact_button)
	public ImageView chevron;
	
	@Inject (fore = ESetting.ColorCallText, id = R.id.call_screen_display_name, tag = 5)
	public TextView callNameNumber;
	
	@Inject (fore = ESetting.ColorCallText, id = R.id.call_screen_call_state, tag = 5)
	public TextView callState;
	
	@Inject (fore = ESetting.ColorCallText, id = R.id.call_screen_timer, tag = 5)
	public TextView callTimer;
	
	@Inject (fore = ESetting.ColorCallText, id = R.id.call_screen_conference_participants, tag = 5)
	public TextView callConferenceParticipants;

	/**
	 * The three inner wrappers are built first, each scanning the given container. Only then are
	 * this object's own annotated fields bound.
	 */
	public CallScreenWrapper(ViewGroup container){
		infoBars = new InfoBarsWrapper(container);
		dtmfPanel = new DtmfPanelWrapper(container);
		callPanel = new CallPanelWrapper(container);
		AnnotationParser.parseViews(this, container, false);
	}
	
	/**
	 * Each sub-panel is recolored first and this object's own fields last. All of them use the
	 * container passed in here.
	 */
	public void recolor(ViewGroup container){
		infoBars.recolor(container);
		dtmfPanel.recolor(container);
		callPanel.recolor(container);
		AnnotationParser.parseViews(this, container, true); 
	}
	
	/**
	 * Recolors only the control panel, leaving the info bars, keypad, header and labels as they
	 * were.
	 */
	public void recolorCallPanel(ViewGroup container){
		callPanel.recolor(container);
	}
	
	/**
	 * Groups the status bars shown with a call, such as account, encryption, recording, call
	 * quality and poor-network bars. Each bar is bound from the shared container.
	 */
	public class InfoBarsWrapper{
		@Inject (id = R.id.call_screen_info_bars_container, col = false)
		public LinearLayout container;
		
		@Inject (id = R.id.call_screen_account_bar, tag = 4, back = ESetting.ColorCallBackground)
		public  TextView account;
		
		@Inject (id = R.id.call_screen_encrypted, tag = 4, back = ESetting.ColorCallBackground)
		public  TextView encrypted;
		
		@Inject (id = R.id.call_screen_recording_layout, tag = 5, back = ESetting.ColorCallBackground)
		public  LinearLayout recordingContainer;
		
		@Inject (id = R.id.call_screen_recording_text, back = ESetting.ColorCallBackground, inv = true)
		public  TextView recordingText;
		
		@Inject (id = R.id.call_screen_recording_icon, col = false)
		public  ImageView recordingIcon;
		
		@Inject (id = R.id.call_screen_call_quality_layout, tag = 5, back = ESetting.ColorCallBackground)
		public  LinearLayout callQualityContainer;
		
		@Inject (id = R.id.call_screen_call_quality_label, back = ESetting.ColorCallBackground, inv = true)
		public  TextView callQualityLabel;
		
		@Inject (id = R.id.call_screen_call_quality_text, back = ESetting.ColorCallBackground, inv = true)
		public  TextView callQualityText;
		
		@Inject (id = R.id.call_screen_call_quality_icon, col = false)
		public  ImageView callQualityIcon;
		
		@Inject (id = R.id.call_screen_poor_network_bar_layout, tag = 5, back = ESetting.ColorCallBackground)
		public  LinearLayout poorContainer;
		
		@Inject (id = R.id.call_screen_poor_network_bar_text, back = ESetting.ColorCallBackground, inv = true)
		public  TextView poorText;
		
		public InfoBarsWrapper(ViewGroup aRoot){
	    	AnnotationParser.parseViews(this, aRoot, false);   
	    }
	    
	    public void recolor(ViewGroup aRoot){
	    	AnnotationParser.parseViews(this, aRoot, true);
	    }
	}
	
	/**
	 * Assigned only in the outer constructor.
	 */
	public InfoBarsWrapper infoBars;
	

	/**
	 * Binds the twelve keypad keys, one each for digits 0 to 9, hash and asterisk, all as
	 * LinearLayout with the same tag.
	 */
	public class DtmfPanelWrapper{

		@Inject (id = R.id.dtmfKeypadLayout,col = false)
		public LinearLayout container;
		
		@Inject (id = R.id.dtmf1, tag = 6)
		public  LinearLayout b1;
		
		@Inject (id = R.id.dtmf2, tag = 6)
		public  LinearLayout b2;
		
		@Inject (id = R.id.dtmf3, tag = 6)
		public  LinearLayout b3;
		
		@Inject (id = R.id.dtmf4, tag = 6)
		public  LinearLayout b4;
		
		@Inject (id = R.id.dtmf5, tag = 6)
		public  LinearLayout b5;
		
		@Inject (id = R.id.dtmf6, tag = 6)
		public  LinearLayout b6;
		
		@Inject (id = R.id.dtmf7, tag = 6)
		public  LinearLayout b7;
		
		@Inject (id = R.id.dtmf8, tag = 6)
		public  LinearLayout b8;
		
		@Inject (id = R.id.dtmf9, tag = 6)
		public  LinearLayout b9;
		
		@Inject (id = R.id.dtmfHash, tag = 6)
		public  LinearLayout hash;
		
		@Inject (id = R.id.dtmf0, tag = 6)
		public  LinearLayout b0;
		
		@Inject (id = R.id.dtmfAstx, tag = 6)
		public  LinearLayout astx;
		
		public DtmfPanelWrapper(ViewGroup aRoot){
	    	AnnotationParser.parseViews(this, aRoot, false);   
	    }
	    
	    public void recolor(ViewGroup aRoot){
	    	AnnotationParser.parseViews(this, aRoot, true);
	    }
	}
	
	public DtmfPanelWrapper dtmfPanel;
	
	/**
	 * Holds the in-call buttons. Most of them are bound with brand background, call text
	 * foreground and fade.
	 */
	public class CallPanelWrapper{
		@Inject (id = R.id.call_control_panel_layout, tag = 5, back = ESetting.ColorCallBackground)
		public  LinearLayout container;
		
		@Inject (id = R.id.button_mute)
		public TwoStateButton mute;
		
		@Inject (id = R.id.speaker_button, back = ESetting.ColorBrandDefault, 
				fade = true, fore = ESetting.ColorCallText)
		public  ToggleImageButton speaker;
		
		@Inject (id = R.id.hold_button, back = ESetting.ColorBrandDefault, 
				fade = true, fore = ESetting.ColorCallText)
		public ToggleImageButton hold;
		
		@Inject (id = R.id.menu_button, back = ESetting.ColorBrandDefault, 
				fade = true, fore = ESetting.ColorCallText)
		public  ImageView menu;
		
		@Inject (id = R.id.dtmf_button, back = ESetting.ColorBrandDefault, 
				fade = true, fore = ESetting.ColorCallText)
		public  ImageView dtmf;
		
		@Inject (id = R.id.merge_call_button, back = ESetting.ColorBrandDefault, 
				fade = true, fore = ESetting.ColorCallText)
		public  ImageView mergeCalls;
		
		@Inject (id = R.id.split_call_button, back = ESetting.ColorBrandDefault, 
				fade = true, fore = ESetting.ColorCallText)
		public  ImageView splitConference;
		
		@Inject (id = R.id.output_button, back = ESetting.ColorBrandDefault, 
				fade = true, fore = ESetting.ColorCallText)
		public  ImageView output;
		
		@Inject (id = R.id.add_call_button, back = ESetting.ColorBrandDefault, 
				fade = true, fore = ESetting.ColorCallText)
		public  ImageView addCall;
		
		public CallPanelWrapper(ViewGroup aRoot){
	    	AnnotationParser.parseViews(this, aRoot, false);   
	    }
	    
	    /**
	     * After the parse pass, speaker and hold are also asked to refresh their own background
	     * and foreground. No other button in this panel gets that extra step.
	     */
	    public void recolor(ViewGroup aRoot){
	    	AnnotationParser.parseViews(this, aRoot, true);
	    	
	    	speaker.updateBackgroundAndForeground();
	    	hold.updateBackgroundAndForeground();
	    }
	}
	
	public CallPanelWrapper callPanel;
	
	 
}
