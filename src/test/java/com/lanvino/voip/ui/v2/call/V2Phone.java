package com.lanvino.voip.ui.v2.call;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.screens.coordinator.PhonePortraitCoordinatorScreen;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The v2 UI (UseNewWindowManager on) on a running back end: the given SIP accounts logged in behind the licence
 * check, the far end 1002 (a SIP phone elsewhere on the SDK stand-in's loopback network) and PhoneActivity.
 */
public final class V2Phone {

    static final int LOCAL_RINGING = 1030;

    final BriaVoipService service;
    final BackEndHarness.FarEnd far;
    final PhoneActivity activity;
    final UiManager ui;
    private final boolean imps;

    V2Phone(String... users) throws Exception {
        this(false, users);
    }

    /** With imps, IM & presence bought and switched on before the window opens. */
    V2Phone(boolean imps, String... users) throws Exception {
        this(imps, null, users);
    }

    /**
     * With setUp (a test's settings, or a login of the user's own as the provisioning login) run once the back end
     * has started, before the accounts log in and the window opens.
     */
    V2Phone(boolean imps, Callable<?> setUp, String... users) throws Exception {
        this.imps = imps;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        service = BackEndHarness.start();
        if (setUp != null) {
            setUp.call();
        }
        for (String user : users) {
            BackEndHarness.createAndLogin(user);
        }
        far = new BackEndHarness.FarEnd("1002");
        if (imps) {
            ImpsHarness.switchOn();
        }
        Controllers.get().settings.set(ESetting.UseNewWindowManager, true);
        Controllers.get().settings.set(ESetting.EulaAccepted, true);
        activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        idle();
        ui = Orion.get().getScreenManager(EActivityList.PHONE);
    }

    /** Ends the calls and stops the back end, then drops the screens and presenters as the app's process end does. */
    void stop() throws Exception {
        Controllers.get().phone.hangupAll();
        until(() -> Controllers.get().phone.getCallCount() == 0);
        // the window's next frame (the end of a page scroll that the last drawing saw) runs while the controllers exist
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (imps) {
            // the XMPP accounts log out while the IM screens' controllers still exist
            Controllers.get().accounts.disableAllAccounts();
            idle();
        }
        BackEndHarness.stop(service);
        Orion.destroy();
        UiStorage.destroy();
        PresenterManager.destroy();
    }

    /** Saves a local contact with one mobile number, as the contact edit screen does. */
    void addContact(String first, String last, String number) throws Exception {
        ContactFullInfo contact = new ContactFullInfo();
        contact.setFirstName(first);
        contact.setLastName(last);
        contact.setDisplayName(first + " " + last);
        ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        phones.add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, number, null));
        contact.setPhones(phones);
        assertTrue(service.getUiController().getContactsUICBase().getUICtrlEvents().saveContactChanges(null, contact));
        until(() -> Controllers.get().contacts.getContactID(number) == contact.getId());
    }

    /** Places a call from alice to 1002, which answers and hangs up. */
    void answeredCall() throws Exception {
        assertTrue(Controllers.get().phone.call("1002", "alice", "", CallData.ECallType.Generic));
        until(() -> far.state == LOCAL_RINGING);
        far.call.accept();
        until(() -> Controllers.get().phone.getActiveCall() != null
                && Controllers.get().phone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
        far.call.end();
        until(() -> Controllers.get().phone.getCallCount() == 0);
    }

    /** Runs the main looper, its clock moving on, until the condition holds (for delayed work such as the search). */
    static void advanceUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    void goTo(EScreenList screen) {
        ((PhonePortraitCoordinatorScreen) ui.getScreen(EScreenList.PHONE_PORTRAIT_COORDINATOR)).flow().goTo(screen);
        idle();
    }

    View view(EScreenList screen, int id) {
        return ((AbstractScreen<?>) ui.getScreen(screen)).getLayout().findViewById(id);
    }

    /** The page's toolbar search item touched: its search box. */
    TextView search(EScreenList screen) {
        assertTrue(ui.getScreen(screen).onMenuItemClick(new RoboMenuItem(R.id.mi_search)));
        idle();
        return (TextView) view(screen, R.id.search_elevated_box);
    }

    /** Measures and lays out a list so that its rows exist. */
    static <V extends View> V layout(V list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Whether a user sees the view: once the app's background tasks are done, the window is drawn (frames, which move a
     * page scroll on) while the clock moves on for up to three seconds, until the view is shown with some of it in the window.
     */
    public static boolean seen(View view) {
        BackEndHarness.settle();
        Rect rect = new Rect();
        for (int i = 0; i < 30; i++) {
            View window = view.getRootView();
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            if (view.isShown() && view.getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static boolean shows(View view, String text) {
        boolean found = view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Taps a list row: the first view in it that takes clicks (where the adapter puts its listener). */
    static void tap(View row) {
        View target = row;
        while (!target.hasOnClickListeners() && target instanceof ViewGroup) {
            View next = null;
            for (int i = 0; next == null && i < ((ViewGroup) target).getChildCount(); i++) {
                View child = ((ViewGroup) target).getChildAt(i);
                if (clickable(child)) {
                    next = child;
                }
            }
            target = next;
        }
        target.performClick();
        idle();
    }

    private static boolean clickable(View view) {
        boolean found = view.hasOnClickListeners();
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = clickable(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
