package com.lanvino.voip.ui.call;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.oldui.OldUi;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.call.CallScreens.dial;
import static com.lanvino.voip.ui.call.CallScreens.hide;
import static com.lanvino.voip.ui.call.CallScreens.nextActivity;
import static com.lanvino.voip.ui.call.CallScreens.open;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video on a connected call, with video bought (the test's own call). alice (logged in behind the licence check) calls
 * 2001 from the keypad; 2001 is a video phone that takes a media change request as offered (its camera follows the
 * request) and accepts it. "Add video" in the call screen's menu turns to the video screen, which adds video: both
 * sides then have it. On the video screen (its header's preview, camera, mute and camera switch shapes of their own)
 * the camera switch turns to the back camera, the camera button stops and "Tap to send video" starts sending again,
 * and the mute button mutes the microphone. The menu then offers "Remove video", which takes video off both again. When
 * 2001 then accepts a change without video, the call stays audio-only on the call screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallVideoJobTest {

    private static final int LOCAL_RINGING = 1030, VIDEO = 2;

    private boolean mFarVideo, mFarDeclines;
    private int mFarMediaChanges;

    @After
    public void stopApp() throws ReflectiveOperationException {
        CallScreens.stop();
    }

    @Test
    public void addVideoFromTheCallMenuUseTheVideoScreenThenRemoveIt() throws Exception {
        // the phone's back and front cameras; the camera permission is granted before the start, as the list is read then
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = facing;
            ShadowCamera.addCameraInfo(facing, camera);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MainActivity main = OldUi.launch();
        ((BillingCtrl) Controllers.get().billing).onItemPurchasedStateChange(EBillingItem.VideoFeature, true);
        BackEndHarness.createAndLogin("alice");
        BackEndHarness.FarEnd far = new BackEndHarness.FarEnd("2001");
        SipConversationApi.get(far.account).addHandler(new SipConversationHandler.SipConversationHandlerAdapter() {
            @Override
            public void onConversationMediaChangeRequestEvent(SipConversation call, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent e) {
                boolean video = e.getRemoteMediaInfoList().stream().anyMatch(m -> m.getMediaType() == VIDEO);
                call.configureMedia(new Conversation.MediaInfo().setMediaType(VIDEO).setMediaDirection(1));
                call.setMediaEnabled(VIDEO, video && !mFarDeclines);
                call.accept();
            }

            @Override
            public void onConversationMediaChangedEvent(SipConversation call, Conversation.ConversationEvents.ConversationMediaChangedEvent e) {
                mFarMediaChanges++;
                mFarVideo = e.getLocalMediaInfoList().stream().anyMatch(m -> m.getMediaType() == VIDEO)
                        && e.getRemoteMediaInfoList().stream().anyMatch(m -> m.getMediaType() == VIDEO);
            }
        });
        IPhoneCtrlEvents phone = Controllers.get().phone;
        main.setSelectedTab(ENavigation.Phone);
        idle();
        dial(main, "2001");
        hide(main);
        CallActivity call = (CallActivity) open(nextActivity(main)).get();
        until(() -> far.state == LOCAL_RINGING);
        far.call.accept();
        until(() -> phone.getActiveCall() != null && phone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
        idle();
        assertNull(menu(call).findItem(R.id.miRemoveVideo));

        call.onMenuItemClick(menu(call).findItem(R.id.miAddVideo));
        until(() -> mFarVideo && phone.getActiveCall().getVideoMediaStatus() == EMediaStatus.ACTIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        VideoData video = Controllers.get().video.getVideoData(phone.getActiveCall().getCallId());
        assertEquals(VideoData.ECameraFacing.Front, video.getCameraFacing());
        CallScreens.draw(call); // the pager's slide to the video screen comes to rest
        OldUi.shapesApart(call.findViewById(R.id.button_video_preview_toggle), call.findViewById(R.id.button_video_sending),
                call.findViewById(R.id.button_video_mute), call.findViewById(R.id.call_screen_camera_front_back));
        touch(call.findViewById(R.id.call_screen_camera_front_back));
        assertEquals(VideoData.ECameraFacing.Back, video.getCameraFacing());
        touch(call.findViewById(R.id.button_video_sending));
        assertFalse(video.getSendLocalVideo());
        assertEquals("Tap to send video", CallScreens.text(call, R.id.call_screen_local_video_tap_to_send_video));
        touch(call.findViewById(R.id.call_screen_local_video_tap_to_send_video));
        assertTrue(video.getSendLocalVideo());
        touch(call.findViewById(R.id.button_video_mute));
        assertTrue(phone.isMicrophoneMuted());
        assertEquals(call.getString(R.string.tRemoveVideo), menu(call).findItem(R.id.miRemoveVideo).getTitle().toString());

        call.onMenuItemClick(menu(call).findItem(R.id.miRemoveVideo));
        until(() -> !mFarVideo && phone.getActiveCall().getVideoMediaStatus() != EMediaStatus.ACTIVE);

        // 2001 now accepts a change without video: the call stays audio-only, on the call screen
        mFarDeclines = true;
        int changes = mFarMediaChanges;
        call.onMenuItemClick(menu(call).findItem(R.id.miAddVideo));
        until(() -> mFarMediaChanges > changes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(EMediaStatus.ACTIVE, phone.getActiveCall().getVideoMediaStatus());
        assertEquals(0, ((ViewPager) call.findViewById(R.id.call_screen_view_pager)).getCurrentItem());
    }

    @Test
    public void rotatedCallScreenKeepsBothPages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = OldUi.launch();
        ((BillingCtrl) Controllers.get().billing).onItemPurchasedStateChange(EBillingItem.VideoFeature, true);
        BackEndHarness.createAndLogin("alice");
        BackEndHarness.FarEnd far = new BackEndHarness.FarEnd("2001");
        IPhoneCtrlEvents phone = Controllers.get().phone;
        main.setSelectedTab(ENavigation.Phone);
        idle();
        dial(main, "2001");
        hide(main);
        ActivityController<Activity> screen = open(nextActivity(main));
        until(() -> far.state == LOCAL_RINGING);
        far.call.accept();
        until(() -> phone.getActiveCall() != null && phone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
        idle();
        assertNotNull(screen.get().findViewById(R.id.call_screen_video_header));

        // the user turns the phone: the system recreates the call screen and its two pages
        screen.recreate();
        idle();
        assertNotNull(screen.get().findViewById(R.id.call_screen_video_header));
        assertNotNull(screen.get().findViewById(R.id.call_screen_display_name));
    }

    /** Opens the call screen's menu as the user does with its menu button. */
    private static Menu menu(CallActivity call) throws ReflectiveOperationException {
        call.findViewById(R.id.menu_button).performClick();
        Field popup = CallActivity.class.getDeclaredField("mPopupOptionsMenu");
        popup.setAccessible(true);
        return ((PopupMenu) popup.get(call)).getMenu();
    }
}
