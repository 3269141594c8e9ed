/*
 * Signs in three XMPP accounts through ImpsHarness, makes Carl one of ann's buddies, and has ben
 * send two messages to ann before any screen is opened. It then opens ann's chat with ben from the
 * IM tab and drives the selection bar there. The app's state lives in the Controllers.get()
 * singleton, which both the setup and the closing asserts read. After each tap, the UI's idle()
 * runs before the changed views are read.
 */
package com.lanvino.voip.ui.im;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.lanvino.voip.ui.im.OldUiIm.*;
import static com.lanvino.voip.ui.oldui.OldUi.backgroundColor;
import static com.lanvino.voip.ui.oldui.OldUi.clickable;
import static com.lanvino.voip.ui.oldui.OldUi.drawApart;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static com.lanvino.voip.ui.oldui.OldUi.yes;
import static org.junit.Assert.*;

/**
 * The old UI's selection bar: in the conversation with Ben, one of his messages is long-pressed and deleted from the
 * bar (its back, copy and forward drawn apart); another is long-pressed, forward (in sight) opens the buddy picker, and
 * the message tapped onto Carl reaches Carl.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldUiImForwardTest {

    /**
     * Both messages go through the same selection bar, in order. The delete comes first, so the
     * forward acts on the one message that is left.
     */
    @Test
    public void forwardAMessageThroughThePicker() {
        MainActivity main = start(ESetting.ImPresence);
        for (String user : new String[]{"ann", "ben", "carl"}) {
            ImpsHarness.login(EAccountType.Xmpp, user);
        }
        // This gives ann a buddy named "Carl", the row that is tapped in the forward picker.
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("ann", "carl", -1, "Carl", "", EAccountType.Xmpp));
        // The session is opened from ben's side. Its Outgoing messages land in ann's conversation,
        // whose key is built as ("ann", "ben") further down.
        ImSession benToAnn = Controllers.get().im.startImSession("ben", "ann@" + ImpsHarness.DOMAIN, ESessionType.eIM);
        assertTrue(Controllers.get().im.sendMessage(new InstantMessage(benToAnn, EInstantMessageType.Outgoing, "meet at 5")));
        assertTrue(Controllers.get().im.sendMessage(new InstantMessage(benToAnn, EInstantMessageType.Outgoing, "or at 6")));
        idle();
        openImTab(main);
        ListView sessions = laidOut((ListView) layout(main).findViewById(R.id.im_list_message_list));
        // The top row is taken to be ann's chat with ben. The message count read later, under that
        // key, confirms it.
        sessions.performItemClick(sessions.getChildAt(0), 0, 0);
        idle();

        // the header and the selection bar show on the color that their texts and icons are drawn for
        View chat = layout(main);
        // The nav bar color is stored as a setting string and turned into a color int. The header
        // and the selection toolbar are compared against it.
        int navBar = ColoringHelper.convertToColorInt(Controllers.get().settings.getStr(ESetting.ColorNavBar));
        assertEquals(navBar, backgroundColor(chat.findViewById(R.id.im_message_screen_topElementLayout)));
        RecyclerView messages = laidOut((RecyclerView) chat.findViewById(R.id.im_message_screen_recycler_view));
        // The long-press switches the chat into selection mode, so the toolbar is only checked
        // after it.
        assertTrue(clickable(row(messages, "or at 6")).performLongClick());
        idle();
        assertEquals(navBar, backgroundColor(chat.findViewById(R.id.im_message_screen_msel_toolbar)));
        // The back, copy and forward icons of the bar must render distinguishable from one
        // another.
        drawApart(chat.findViewById(R.id.im_message_screen_msel_back), chat.findViewById(R.id.im_message_screen_msel_copy),
                chat.findViewById(R.id.im_message_screen_msel_forward));
        // Delete asks for confirmation, and yes() accepts it.
        touch(chat.findViewById(R.id.im_message_screen_msel_del));
        yes();
        // texts() joins the view texts with "|". Wrapping the message in pipes matches it only as
        // a whole text, not as part of a longer one.
        assertFalse(texts(laidOut(messages)).contains("|or at 6|"));
        // the day's time stamp and the message left
        assertEquals(2, Controllers.get().im.getImSessionByKey(ImpsUtils.getImSessionKey("ann", "ben", ESessionType.eIM, null)).getNumberOfTotalMessages());

        // A second long-press selects the remaining message and brings the bar back.
        assertTrue(clickable(row(messages, "meet at 5")).performLongClick());
        // The chat is laid out again so that forward's size reflects the bar now showing. A zero
        // width or height would mean it is out of sight.
        View forward = laidOut(chat).findViewById(R.id.im_message_screen_msel_forward);
        assertTrue(forward.getWidth() > 0 && forward.getHeight() > 0);
        forward.performClick();
        idle();
        // The buddy picker is the newest dialog opened by forward.
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView buddies = laidOut((RecyclerView) picker.findViewById(R.id.buddy_picker_list_recycler_view));
        clickable(row(buddies, "Carl")).performClick();
        // The harness's idle is called rather than the UI idle(), so the forwarded message can
        // reach Carl's account.
        ImpsHarness.idle();
        assertFalse(picker.isShowing());
        // The key ("carl", "ann") is the receiving side, Carl's session with ann. Its last message
        // must be the forwarded text.
        ImSession carlToAnn = Controllers.get().im.getImSessionByKey(ImpsUtils.getImSessionKey("carl", "ann", ESessionType.eIM, null));
        assertEquals("meet at 5", carlToAnn.getLastMessage().getMessage());
    }
}
