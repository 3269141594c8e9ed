/*
 * Checks under Robolectric that the old UI's Share screen sends its e-mail invitation through a
 * chooser. The screen is enabled by the social share flag after launch. The test opens the screen,
 * touches its E-mail button, and inspects the next started activity's intent and the intent it
 * wraps.
 */
package com.lanvino.voip.ui.settings;

import android.content.Intent;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.open;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old UI's Share screen (settings → Share, a branding feature): its E-mail button hands the invitation to a mail app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreenTest {

    @Test
    public void shareByEmail() {
        MainActivity main = launch();
        Controllers.get().settings.set(ESetting.FeatureSocialMediaShare, true);
        // Leaving the More tab and selecting it again after the flag changes comes before opening
        // the Share row.
        main.setSelectedTab(ENavigation.Phone);
        main.setSelectedTab(ENavigation.More);
        idle();
        open(main, ESettingsListItemType.SHARE);
        assertEquals(EScreen.ShareScreen, screen(main));
        View share = layout(main);
        // The Twitter button being on the window shows that the screen laid out its share buttons
        // before E-mail is touched.
        assertTrue(onWindow(share.findViewById(R.id.share_screen_twitter)));
        touch(share.findViewById(R.id.share_screen_email));
        // The started intent is the chooser; the mail intent sits inside it under EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // message/rfc822 is the MIME type of an e-mail message.
        assertEquals("message/rfc822", email.getType());
        assertEquals(main.getString(R.string.tSocialMediaShareEmailText), email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
