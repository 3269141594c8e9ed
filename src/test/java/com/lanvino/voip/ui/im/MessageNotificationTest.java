/*
 * Sends a message from ann's XMPP account to ben's, where both accounts belong to the app. It then
 * reads every notification Robolectric recorded and keeps each MessagingStyle message as "sender:
 * text". The final check needs exactly one such line, with ann as the sender.
 */
package com.lanvino.voip.ui.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat.MessagingStyle;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.lanvino.voip.ui.im.OldUiIm.idle;
import static com.lanvino.voip.ui.im.OldUiIm.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new message from a buddy is notified under the buddy's name, not as the user's own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageNotificationTest {

    @Test
    public void incomingMessageShowsUnderThePeersName() {
        MainActivity main = start(ESetting.ImPresence);
        ImpsHarness.login(EAccountType.Xmpp, "ann");
        ImpsHarness.login(EAccountType.Xmpp, "ben");
        // The session belongs to ann's account. Ben's account receives the outgoing message.
        ImSession annToBen = Controllers.get().im.startImSession("ann", "ben@example.test", ESessionType.eIM);
        assertTrue(Controllers.get().im.sendMessage(new InstantMessage(annToBen, EInstantMessageType.Outgoing, "hello ben")));
        // Runs the looper and background tasks so that the delivery to ben and the resulting
        // notification happen.
        idle();

        NotificationManager manager = main.getSystemService(NotificationManager.class);
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // This returns null for a notification that lacks a messaging style. The loop's
            // condition then skips that notification.
            MessagingStyle style = MessagingStyle.extractMessagingStyleFromNotification(n);
            for (int i = 0; style != null && i < style.getMessages().size(); i++) {
                shown.add(style.getMessages().get(i).getSender() + ": " + style.getMessages().get(i).getText());
            }
        }
        // A singleton list means no other message appears in any notification, including a copy
        // credited to ben as the receiving user.
        assertEquals(Collections.singletonList("ann: hello ben"), shown);
    }
}
