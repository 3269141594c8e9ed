/*
 * Binds the audio output picker's views to public fields through @Inject annotations. Each
 * annotation pairs a layout id with setting keys for background and foreground colour, and some
 * add a fade flag and a numeric tag. The constructor and recolor pass the same kind of root to
 * AnnotationParser.parseViews and differ only in the last boolean argument. The fields stay null
 * until the constructor has run the parse.
 */
package com.lanvino.voip.ui.phone.helpers;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.voip.R;

public class AudioDeviceChooserWrapper {
	
    /**
     * Runs the parse with the flag false, which fills the annotated fields from the given root; no
     * field is assigned anywhere else in this class.
     */
    public AudioDeviceChooserWrapper(ViewGroup root) {
    	AnnotationParser.parseViews(this, root, false);
	}
    
	/**
	 * Runs the same annotation pass with the flag true so the colour settings are applied again;
	 * pass the root this object was built from.
	 */
	public void recolor(ViewGroup root) {
		AnnotationParser.parseViews(this, root, true);
	}
	
	
	/**
	 * The container is the only field using ColorCallBackground and the only one with tag 5.
	 */
	@Inject(back=ESetting.ColorCallBackground, tag=5, id=R.id.audio_output_picker_container)														public LinearLayout container;

	/**
	 * The Bluetooth, earpiece and speakerphone rows and the Bluetooth chevron are the only fields
	 * with fade=true and tag 14. Their text and image children share the row colours but have
	 * neither.
	 */
	@Inject(back=ESetting.ColorBrandDefault, fade=true, fore=ESetting.ColorCallText, tag=14, id=R.id.audio_output_picker_bluetooth)						public LinearLayout outputBT;
	@Inject(back=ESetting.ColorBrandDefault, fore=ESetting.ColorCallText, id=R.id.audio_output_picker_bluetooth_layout)							public LinearLayout outputBT_holder;
	@Inject(back=ESetting.ColorBrandDefault, fore=ESetting.ColorCallText, id=R.id.audio_output_picker_bluetooth_textview)							public TextView outputBT_text;
	@Inject(back=ESetting.ColorBrandDefault, fore=ESetting.ColorCallText, id=R.id.audio_output_picker_bluetooth_imageview)							public ImageView outputBT_image;
	@Inject(back=ESetting.ColorBrandDefault, fade=true, fore=ESetting.ColorCallText, tag=14, id=R.id.audio_output_picker_bluetooth_chevron)			public ImageView btSystemSettings;
	
	@Inject(back=ESetting.ColorBrandDefault, fade=true, fore=ESetting.ColorCallText, tag=14, id=R.id.audio_output_picker_earpiece)					public LinearLayout outputEarpiece;
	@Inject(back=ESetting.ColorBrandDefault, fore=ESetting.ColorCallText, id=R.id.audio_output_picker_earpiece_textview)					public TextView outputEarpiece_text;
	@Inject(back=ESetting.ColorBrandDefault, fore=ESetting.ColorCallText, id=R.id.audio_output_picker_earpiece_imageview)						public ImageView outputEarpiece_image;
	
	@Inject(back=ESetting.ColorBrandDefault, fade=true, fore=ESetting.ColorCallText, tag=14, id=R.id.audio_output_picker_speakerphone)				public LinearLayout outputSpeakerPhone;
	@Inject(back=ESetting.ColorBrandDefault, fore=ESetting.ColorCallText, id=R.id.audio_output_picker_speakerphone_textview)				public TextView outputSpeakerPhone_text;
	@Inject(back=ESetting.ColorBrandDefault, fore=ESetting.ColorCallText, id=R.id.audio_output_picker_speakerphone_imageview)					public ImageView outputSpeakerPhone_image;

}
