package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.lanvino.voip.ui.im.OldUiIm.*;
import static com.lanvino.voip.ui.oldui.OldUi.backgroundColor;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static com.lanvino.voip.ui.v2.im.ImV2.readable;
import static org.junit.Assert.*;

/** The old UI's presence job: on the IM tab, the presence icon → the status screen → a status and a note → the done that shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldUiPresenceStatusTest {

    @Test
    public void changeMyStatusAndNote() throws Exception {
        MainActivity main = start(ESetting.ImPresence);
        ImpsHarness.login(EAccountType.Xmpp, "cy");
        ImpsHarness.login(EAccountType.Xmpp, "di");
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("di", "cy", -1, "Cy", "", EAccountType.Xmpp));
        idle();
        openImTab(main);
        assertEquals(main.getString(R.string.tMyPresenceStatus) + " " + EPresenceStatus.eAvailable.getString(), title(main));

        // the presence icon left on the toolbar opens the status screen
        presenceIcon(main);
        assertEquals(EScreen.ImStatusChangeScreen, screen(main));

        // its bar shows on the color that its title is drawn for
        View status = layout(main);
        int navBar = ColoringHelper.convertToColorInt(Controllers.get().settings.getStr(ESetting.ColorNavBar));
        assertEquals(navBar, backgroundColor(status.findViewById(R.id.im_personal_status_topActionBar)));
        // Done draws a mark that stands out from what lies behind it, not a square all in its tint
        assertTrue(readable(status.findViewById(R.id.im_personal_status_done)));

        // Busy (marked once chosen) and a note; done publishes them and goes back
        ListView list = status.findViewById(R.id.im_personal_status_lvStatusList);
        assertEquals(EPresenceStatus.eBusy.getString() + "|", texts(list.getAdapter().getView(2, null, list)));
        list.performItemClick(null, 2, 2);
        ImageView mark = list.getAdapter().getView(2, null, list).findViewById(R.id.im_personal_status_item_ivSelected);
        assertTrue(mark.getVisibility() == View.VISIBLE && mark.getDrawable() != null);
        ((EditText) status.findViewById(R.id.im_personal_status_etStatusMessage)).setText("in a meeting");
        touch(status.findViewById(R.id.im_personal_status_done));
        idle();
        assertEquals(EScreen.ImSessionScreen, screen(main));
        assertEquals(EPresenceStatus.eBusy, Controllers.get().presence.getPresence().getStatus());
        assertEquals(main.getString(R.string.tMyPresenceStatus) + " in a meeting", title(main));
        Presence seen = Controllers.get().buddy.getBuddy("cy@example.test", "di").getPresence();
        assertEquals(EPresenceStatus.eBusy, seen.getStatus());
        assertEquals("in a meeting", seen.getPresenceNote());
    }

    private static String title(MainActivity main) {
        return ((TextView) layout(main).findViewById(R.id.screen_toolbar_title)).getText().toString();
    }
}
