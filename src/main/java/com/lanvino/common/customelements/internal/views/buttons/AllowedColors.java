/*
 * Maps an attribute's index value to a color setting by its position in the array. There are 23
 * entries, from 0 for ColorBrandDefault to 22 for ColorTransparent. The position is the value, so
 * inserting or reordering entries changes the color that every existing attribute value picks.
 * Appending at the end leaves existing values unchanged.
 */
package com.lanvino.common.customelements.internal.views.buttons;

import com.lanvino.common.controller.settings.ESetting;

/**
 * The color settings a {@link TwoStateButton} may name in its text_color_name,
 * icon_color_name_idle and icon_color_name_active attributes: the attribute holds the index into
 * {@link #SETTINGS}.
 */
final class AllowedColors {
    static final ESetting[] SETTINGS = new ESetting[]{
            ESetting.ColorBrandDefault,
            ESetting.ColorBrandTint,
            ESetting.ColorSelection,
            ESetting.ColorTabBar,
            ESetting.ColorNavBar,
            ESetting.ColorAuxNavBar,
            ESetting.ColorSearchBar,
            ESetting.ColorSegControl,
            ESetting.ColorPhoneCall,
            ESetting.ColorPhoneNumberBackground,
            ESetting.ColorPhoneNumberText,
            ESetting.ColorPhoneBackground,
            ESetting.ColorPhoneBackgroundExt,
            ESetting.ColorPhoneBackgroundDividers,
            ESetting.ColorPhoneText,
            ESetting.ColorPhoneSelection,
            ESetting.ColorCallKeypadBackground,
            ESetting.ColorCallText,
            ESetting.ColorCallBackground,
            ESetting.ColorAboutText,
            ESetting.ColorWhite,
            ESetting.ColorBlack,
            ESetting.ColorTransparent
    };

    /**
     * Private so the class is only a holder for the table.
     */
    private AllowedColors() {
    }
}
