/*
 * Holds the views of the dialer layout, each found and set up by AnnotationParser from the @Inject
 * annotation on its field, which names the view id and coloring attributes such as fore, back,
 * tag, inv, fade and thin. The constructor binds every field once with the flag false, and recolor
 * runs the same walk over the same fields with the flag true. The nested T9Wrapper is built only
 * when the FeatureT9Search setting is on, so t9Wrapper stays null otherwise and callers must check
 * it before use.
 */
package com.lanvino.voip.ui.phone.dialer;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uireusable.MultiStateViewHelper;
import com.lanvino.voip.R;

public class DialerScreenWrapper
{
    //Top
    @Inject(id = R.id.dialer_action_bar, tag = 5, back = ESetting.ColorNavBar)
    public RelativeLayout actionBar;
    @Inject(id = R.id.dialer_company_logo, tag = 0, back = ESetting.ColorNavBar, inv = true, fade = true)
    public ImageView companyLogo;

    //TopRight
    @Inject(id = R.id.dialer_overflow, back = ESetting.ColorNavBar, inv = true, fade = true)
    public ImageView overflowIcon;
    /**
     * Bound by id only, with col set to false, like the button label, image and icon fields below,
     * unlike the colored containers around them.
     */
    @Inject(id = R.id.dialer_overflow_anchor, col = false)
    public View overflowAnchor;

    //Account
    @Inject(id = R.id.dialer_account_name, tag = 5, fore = ESetting.ColorSegControl)
    public TextView accountName;
    @Inject(id = R.id.dialer_account_status, tag = 5, fore = ESetting.ColorSegControl)
    public TextView accountStatus;
    @Inject(id = R.id.dialer_account_icon, tag = 7, back = ESetting.ColorBrandDefault, fade = true)
    public ImageView accountIcon;

    //Input
    @Inject(id = R.id.dialer_edit, tag = 12, fore = ESetting.ColorPhoneNumberText, back = ESetting.ColorPhoneNumberBackground, fade = true)
    public EditText edit;
    @Inject(id = R.id.dialer_clear, tag = 12, fore = ESetting.ColorPhoneNumberText, back = ESetting.ColorPhoneNumberBackground, fade = true)
    public ImageView editClear;

    //T9
    @Nullable
    T9Wrapper t9Wrapper;

    //Buttons
    @Inject(id = R.id.dialer_buttons_row_1, back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
    public LinearLayout row1;
    @Inject(id = R.id.dialer_buttons_row_2, back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
    public LinearLayout row2;
    @Inject(id = R.id.dialer_buttons_row_3, back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
    public LinearLayout row3;
    @Inject(id = R.id.dialer_buttons_row_4, back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
    public LinearLayout row4;
    @Inject(id = R.id.dialer_buttons_row_5, back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
    public LinearLayout row5;

    /**
     * Only button 1 also binds its text and image children; buttons 2 to 0 bind just their
     * container layout.
     */
    @Inject(id = R.id.dialer_button_1, tag = 9, fade = true, thin = true)
    public LinearLayout btn1;
    @Inject(id = R.id.dialer_button_1_tv, col = false)
    public TextView btn1text;
    @Inject(id = R.id.dialer_button_1_iv, col = false)
    public ImageView btn1image;

    @Inject(id = R.id.dialer_button_2, tag = 9, fade = true, thin = true)
    public LinearLayout btn2;

    @Inject(id = R.id.dialer_button_3, tag = 9, fade = true, thin = true)
    public LinearLayout btn3;

    @Inject(id = R.id.dialer_button_4, tag = 9, fade = true, thin = true)
    public LinearLayout btn4;

    @Inject(id = R.id.dialer_button_5, tag = 9, fade = true, thin = true)
    public LinearLayout btn5;

    @Inject(id = R.id.dialer_button_6, tag = 9, fade = true, thin = true)
    public LinearLayout btn6;

    @Inject(id = R.id.dialer_button_7, tag = 9, fade = true, thin = true)
    public LinearLayout btn7;

    @Inject(id = R.id.dialer_button_8, tag = 9, fade = true, thin = true)
    public LinearLayout btn8;

    @Inject(id = R.id.dialer_button_9, tag = 9, fade = true, thin = true)
    public LinearLayout btn9;

    /**
     * The asterisk and hash keys leave out thin = true, which every digit key sets.
     */
    @Inject(id = R.id.dialer_button_asterisk, tag = 9, fade = true)
    public LinearLayout btnAsterisk;

    @Inject(id = R.id.dialer_button_0, tag = 9, fade = true, thin = true)
    public LinearLayout btn0;

    @Inject(id = R.id.dialer_button_hash, tag = 9, fade = true)
    public LinearLayout btnHash;

    /**
     * Dial uses tag 11, while voicemail and backspace use tag 10, so the three action keys differ
     * from the digit keys, which use tag 9.
     */
    @Inject(id = R.id.dialer_button_dial, tag = 11, fade = true)
    public LinearLayout btnDial;
    @Inject(id = R.id.dialer_button_dial_icon, col = false)
    public ImageView btnDialIcon;

    @Inject(id = R.id.dialer_button_vm, tag = 10, fade = true)
    public LinearLayout btnVoicemail;
    @Inject(id = R.id.dialer_button_vm_icon, col = false)
    public ImageView btnVoicemailIcon;

    @Inject(id = R.id.dialer_button_backspace, tag = 10, fade = true)
    public LinearLayout btnBackspace;






    /**
     * Binding runs before the setting check, so the public fields are filled even when no T9
     * wrapper is made.
     */
    public DialerScreenWrapper(ViewGroup root) {
        //Picks resources from layout for values provided by constants
        AnnotationParser.parseViews(this, root, false);
        if(Controllers.get().settings.getBool(ESetting.FeatureT9Search)){
            t9Wrapper = new T9Wrapper(root);
        }
    }

    /**
     * Change colors at runtime
     * @param root
     */
    public void recolor(ViewGroup root){
        // Passes only this object, so the fields inside t9Wrapper are not walked again here.
        AnnotationParser.parseViews(this, root, true);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its DialerScreenWrapper; it is
     * built only from the constructor above.
     */
    class T9Wrapper {

        /**
         * Uses the short annotation form with no coloring attributes, unlike the other fab-area
         * field, which names id explicitly.
         */
        @Inject(R.id.dialer_fab)
        ImageView fab;

        MultiStateViewHelper multiStateViewHelper;

        @Inject(id = R.id.input_and_buttons_container)
        View inputAndButtonsContainer;

        /**
         * The fields are bound before the MultiStateViewHelper is created over the same root view.
         */
        T9Wrapper(View root) {
            AnnotationParser.parseViews(this, root, false);
            multiStateViewHelper = new MultiStateViewHelper(root);
        }


    }

}
