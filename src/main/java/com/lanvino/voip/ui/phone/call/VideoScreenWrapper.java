/*
 * Holds the views of the in-call video screen: call-quality and poor-network bars, a frame-rate
 * text, info bars, the local video container, the header, three toggle buttons and a front/back
 * camera icon. Each field carries an @Inject annotation with a layout id and, for most, ESetting
 * colour keys. No field is assigned in this class itself. The constructor and recolor both hand
 * this object and a root ViewGroup to AnnotationParser.parseViews, and differ only in the final
 * boolean flag.
 */
package com.lanvino.voip.ui.phone.call;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateButton;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.voip.R;

public class VideoScreenWrapper {

	@Inject(back = ESetting.ColorCallBackground, id = R.id.video_screen_call_quality_layout, tag = 5)
	public LinearLayout callQualityContainer;

	@Inject(back = ESetting.ColorCallBackground, id = R.id.video_screen_call_quality_text, inv = true)
	public TextView callQualityText;

	/**
	 * Takes col = false and no ESetting colour keys, as do fps and infoBarsContainer below.
	 */
	@Inject(col = false, id = R.id.video_screen_call_quality_icon)
	public ImageView callQualityIcon;

	@Inject(back = ESetting.ColorCallBackground, id = R.id.video_screen_call_quality_label, inv = true)
	public TextView callQualityLabel;

	@Inject(back = ESetting.ColorCallBackground, id = R.id.video_screen_poor_network_bar_layout, tag = 5)
	public LinearLayout poorContainer;

	@Inject(back = ESetting.ColorCallBackground, id = R.id.video_screen_poor_network_bar_text, inv = true)
	public TextView poorText;

	@Inject(col = false, id = R.id.call_screen_fps)
	public TextView fps;

	@Inject(col = false, id = R.id.video_screen_bars_container)
	public ViewGroup infoBarsContainer;

	@Inject(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText, id = R.id.call_screen_not_sending_video_bar, thin = true, tag = 5)
	public TextView notSendingVideo;

	@Inject(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText, id = R.id.call_screen_waiting_video_bar, thin = true, tag = 5)
	public TextView waitingVideo;

	@Inject(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText, id = R.id.call_screen_local_video_tap_to_send_video, tag = 5)
	public TextView tapToSend;

	@Inject(back = ESetting.ColorCallBackground, id = R.id.call_screen_local_video_container, tag = 5)
	public FrameLayout localVideoContainer;

	@Inject(back = ESetting.ColorCallBackground, id = R.id.call_screen_video_header, tag = 5)
	public LinearLayout header;

	@Inject(R.id.button_video_preview_toggle)
	public TwoStateButton previewOnOff;

	@Inject(R.id.button_video_sending)
	public TwoStateButton cameraOnOff;

	@Inject(R.id.button_video_mute)
	public TwoStateButton muteOnOff;

	@Inject(back = ESetting.ColorBrandDefault, fore = ESetting.ColorCallText, id = R.id.call_screen_camera_front_back, fade = true)
	public ImageView cameraFrontBack;

	public VideoScreenWrapper(ViewGroup aView) {
		// Passes false. recolor makes the same call on the same annotated fields with true, so
		// both depend on aView holding these ids.
		AnnotationParser.parseViews(this, aView, false);
	}

	public void recolor(ViewGroup aView) {
		AnnotationParser.parseViews(this, aView, true);
    }
}
