package com.lanvino.common.controller.remotesync;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * ann's XMPP account syncs its messages with the remote sync server (the SDK stand-in's); a second device of ann's,
 * a session of its own on that server, fetches what the app's conversation with ben left there. In the old UI the
 * conversation opens and shows the history fetched from the server; pulled down after a message is sent, it brings the
 * older page, so that each stored message shows once.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSyncJobTest {

    private static final String SERVER = "wss://sync.example.test/sync", ANN = "xmpp:ann@example.test", CAT = "xmpp:cat@example.test";

    private final List<Remotesync.RemoteSyncItem> mFetched = new ArrayList<Remotesync.RemoteSyncItem>();
    private SipRemoteSync mOtherDevice;

    /** Ends the app as its process end does, so that the next test starts it anew. */
    @After
    public void stop() {
        BackEndHarness.stop(BriaVoipService.get());
        Controllers.destroy();
        Observables.destroy();
    }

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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void olderPagesOfTheHistoryFollowASentMessageWithoutAGap() {
        ShadowView.setUseRealDrawTraversals(true); // the window is drawn frame by frame, as the pull's spinner needs
        MainActivity main = OldUi.launch();
        OldUi.buyIm(ESetting.ImPresence);
        Controllers.get().settings.set(ESetting.FeatureRemoteSync, true);
        connectOtherDevice(CAT); // cat's other device left 55 messages to dan on the server, more than a page of 50
        for (int i = 0; i < 55; i++) {
            mOtherDevice.syncItem(new Remotesync.RemoteSyncItem().setAccount(CAT).setConversationID(CAT + ":dan@example.test")
                    .setFrom("cat@example.test").setTo("dan@example.test").setContent("m" + i).setUniqueID("m" + i + ":").setClientTimestamp(60000L * (i + 1)));
        }
        ImpsHarness.login(EAccountType.Xmpp, "cat", EAccSetting.RemoteSyncEnabled, true, EAccSetting.RemoteSyncServer, SERVER);
        ImpsHarness.login(EAccountType.Xmpp, "dan");

        // the old UI: IM tab → the conversation with dan (its newest page comes as it opens); she sends, then pulls older ones
        main.setSelectedTab(ENavigation.Im);
        idle();
        ListView sessions = OldUi.laidOut((ListView) OldUi.layout(main).findViewById(R.id.im_list_message_list));
        sessions.performItemClick(sessions.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // until the spinner of the first page stops
        View chat = OldUi.layout(main);
        ((EditText) chat.findViewById(R.id.im_message_screen_etMessageText)).setText("hello dan");
        OldUi.touch(chat.findViewById(R.id.im_message_screen_ibSendMessage));
        RecyclerView messages = chat.findViewById(R.id.im_message_screen_recycler_view);
        messages.scrollToPosition(0);
        idle();
        pullDown(messages);

        // scrolled from its top to its end, the conversation shows each stored message once, oldest first, then hers
        List<String> texts = new ArrayList<String>();
        for (int m = 0; m < 55; m++) {
            texts.add("m" + m);
        }
        texts.add("hello dan");
        List<String> shown = new ArrayList<String>();
        Set<Integer> seen = new HashSet<Integer>();
        messages.scrollToPosition(0);
        idle();
        for (boolean end = false; !end; messages.scrollBy(0, messages.getHeight())) {
            end = !messages.canScrollVertically(1);
            for (int i = 0; i < messages.getChildCount(); i++) {
                View row = messages.getChildAt(i);
                if (seen.add(messages.getChildAdapterPosition(row))) {
                    for (String text : texts) {
                        if (OldUi.shows(row, text)) {
                            shown.add(text);
                        }
                    }
                }
            }
        }
        assertEquals(texts, shown);
    }

    /** Pulls the list down from its top by a finger's move, as a user asks for older messages, and lets the spinner play. */
    private static void pullDown(View list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f, y = at[1] + 20;
        long t = SystemClock.uptimeMillis();
        View window = list.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 30 * i, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y + 300, 0));
        idle();
    }

    private void connectOtherDevice() {
        connectOtherDevice(ANN);
    }

    private void connectOtherDevice(String account) {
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
        settings.addAccount(account);
        mOtherDevice = SipRemoteSyncApi.get(PhoneHolder.get()).Create(handler);
        mOtherDevice.ConfigureSettings(settings);
        mOtherDevice.Connect();
        idle();
    }

    /** Every item of ann's, deleted ones included, oldest first (sorted inversely: newest first is the server's order). */
    private List<Remotesync.RemoteSyncItem> fetch() {
        mFetched.clear();
        mOtherDevice.fetchRangeRevision(0, 0, Collections.singletonList(0), "", ANN, true, 50, 0, true);
        idle();
        return new ArrayList<Remotesync.RemoteSyncItem>(mFetched);
    }
}
