package com.lanvino.common.controller.remotesync;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.oldui.OldUi;
import com.rendator.sdk.SipRemoteSync;
import com.rendator.sdk.SipRemoteSyncApi;
import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync;
import com.rendator.sdk.pb.WebSocketSettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static org.junit.Assert.*;

/**
 * ann's XMPP account syncs its messages with the remote sync server (the SDK stand-in's); a second device of ann's,
 * a session of its own on that server, fetches what the app's conversation with ben left there. In the old UI the
 * conversation opens and shows the history fetched from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSyncJobTest {

    private static final String SERVER = "wss://sync.example.test/sync", ANN = "xmpp:ann@example.test";

    private final List<Remotesync.RemoteSyncItem> mFetched = new ArrayList<Remotesync.RemoteSyncItem>();
    private SipRemoteSync mOtherDevice;

    @Test
    public void conversationAndItsReadAndDeletedStateReachTheServer() {
        MainActivity main = OldUi.launch();
        OldUi.buyIm(ESetting.ImPresence);
        SettingsCtrl.SettingsUpdateTransaction transaction = Controllers.get().settings.startUpdateTransaction();
        transaction.set(ESetting.FeatureRemoteSync, true);
        transaction.commitUpdates();
        ImpsHarness.login(EAccountType.Xmpp, "ann", EAccSetting.RemoteSyncEnabled, true, EAccSetting.RemoteSyncServer, SERVER);
        ImpsHarness.login(EAccountType.Xmpp, "ben");
        assertTrue(Controllers.get().remoteSync.isLoggedIn());
        connectOtherDevice();
        assertEquals(0, fetch().size());

        IImCtrlEvents im = Controllers.get().im;
        ImSession annToBen = im.startImSession("ann", "ben@example.test", ESessionType.eIM);
        InstantMessage hello = new InstantMessage(annToBen, EInstantMessageType.Outgoing, "hello ben");
        assertTrue(im.sendMessage(hello));
        idle();
        assertTrue(im.sendMessage(new InstantMessage(im.startImSession("ben", "ann@example.test", ESessionType.eIM),
                EInstantMessageType.Outgoing, "hi ann")));
        idle();

        List<Remotesync.RemoteSyncItem> items = fetch();
        assertEquals(2, items.size());
        assertEquals("hello ben", items.get(0).getContent());
        assertEquals("ann@example.test", items.get(0).getFrom());
        assertTrue(items.get(0).getItemRead());
        assertEquals("hi ann", items.get(1).getContent());
        assertEquals("ben@example.test", items.get(1).getFrom());
        assertFalse(items.get(1).getItemRead());

        // the old UI: IM tab → her conversation with ben, which fetches its history as it opens
        main.setSelectedTab(ENavigation.Im);
        idle();
        ListView sessions = OldUi.laidOut((ListView) OldUi.layout(main).findViewById(R.id.im_list_message_list));
        int row = OldUi.shows(sessions.getChildAt(0), "ben") ? 0 : 1;
        sessions.performItemClick(sessions.getChildAt(row), row, row);
        idle();
        assertEquals(EScreen.ImConversationScreen, OldUi.screen(main));
        View chat = OldUi.layout(main);
        assertFalse(chat.findViewById(R.id.im_message_screen_loading_list_item_tv).isShown());
        View messages = OldUi.laidOut(chat.findViewById(R.id.im_message_screen_recycler_view));
        assertTrue(OldUi.shows(messages, "hello ben") && OldUi.shows(messages, "hi ann"));
        int rows = 0; // each message once: the fetched copy of ann's sent message takes the place of hers
        for (int i = 0; i < ((ViewGroup) messages).getChildCount(); i++) {
            View child = ((ViewGroup) messages).getChildAt(i);
            rows += (OldUi.shows(child, "hello ben") ? 1 : 0) + (OldUi.shows(child, "hi ann") ? 1 : 0);
        }
        assertEquals(2, rows);

        // ann reads the conversation, then deletes her message
        im.markImSessionAsRead(annToBen);
        idle();
        assertTrue(fetch().get(1).getItemRead());
        assertTrue(im.deleteMessage(hello.getId())); // as the conversation screens delete
        idle();
        items = fetch();
        assertTrue(items.get(0).getItemDeleted());
        assertFalse(items.get(1).getItemDeleted());

        // and deletes the conversation: gone here and on the server
        im.deleteImSession(annToBen);
        idle();
        assertTrue(fetch().get(1).getItemDeleted());
        for (ImSession session : im.getAllActiveSessions())
            assertNotEquals("ann", session.getAccountId());
    }

    private void connectOtherDevice() {
        SipRemoteSyncHandler handler = (SipRemoteSyncHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SipRemoteSyncHandler.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    if (args[1] instanceof Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent) {
                        mFetched.addAll(((Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent) args[1]).getItemsList());
                    }
                    return null;
                });
        Remotesync.RemoteSyncSettings settings = new Remotesync.RemoteSyncSettings();
        WebSocketSettings webSocket = new WebSocketSettings();
        webSocket.setWebSocketURL(SERVER);
        settings.setWebSocketSettings(webSocket);
        settings.addAccount(ANN);
        mOtherDevice = SipRemoteSyncApi.get(PhoneHolder.get()).Create(handler);
        mOtherDevice.ConfigureSettings(settings);
        mOtherDevice.Connect();
        idle();
    }

    /** Every item of ann's, deleted ones included, oldest first. */
    private List<Remotesync.RemoteSyncItem> fetch() {
        mFetched.clear();
        mOtherDevice.fetchRangeRevision(0, 0, Collections.singletonList(0), "", ANN, true, 50, 0, false);
        idle();
        return new ArrayList<Remotesync.RemoteSyncItem>(mFetched);
    }
}
