package com.lanvino.voip.ui.v2.call;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uiframework.presenters.impl.CallLogDisplayPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.oldui.OldUi;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactDisplayPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.v2.call.V2Phone.LOCAL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The v2 call log tab lists an answered call to the contact Carol Smith (1002); the row, its details screen and its
 * context menu call her back or open her contact.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2CallLogJobTest {

    private V2Phone mPhone;
    private RecyclerView mList;

    @Before
    public void callCarol() throws Exception {
        mPhone = new V2Phone("alice");
        mPhone.addContact("Carol", "Smith", "1002");
        mPhone.answeredCall();
        mPhone.goTo(EScreenList.CALL_LOG_LIST);
        assertFalse(mPhone.view(EScreenList.CALL_LOG_LIST, R.id.call_log_list_screen_empty_view).isShown());
        mList = V2Phone.layout((RecyclerView) mPhone.view(EScreenList.CALL_LOG_LIST, R.id.call_log_list_screen_list_view));
        assertEquals(1, mList.getAdapter().getItemCount());
        assertEquals("Carol", V2Phone.text(mList.getChildAt(0), R.id.call_log_list_item_first_name));
    }

    @After
    public void stop() throws Exception {
        mPhone.stop();
    }

    /** The row's call button calls 1002; the details screen shows the call and the contact, and its number calls 1002. */
    @Test
    public void callBackFromRowAndDetails() throws Exception {
        mList.getChildAt(0).findViewById(R.id.call_log_list_item_btn_call).performClick();
        until(() -> mPhone.far.state == LOCAL_RINGING && Controllers.get().phone.getCallCount() == 1);
        mPhone.far.call.end();
        until(() -> Controllers.get().phone.getCallCount() == 0);

        V2Phone.layout(mList);
        assertEquals(2, mList.getAdapter().getItemCount());
        V2Phone.tap(mList.getChildAt(0));
        View details = mPhone.ui.getScreen(EScreenList.CALL_LOG_DISPLAY).getLayout();
        assertEquals("Carol Smith", V2Phone.text(details, R.id.ivBasicName_CallLogDetails));
        assertEquals(mPhone.activity.getString(R.string.tViaAccount) + " alice@" + BackEndHarness.DOMAIN,
                V2Phone.text(details, R.id.tvCallLog_AccountCallInfo));
        View number = details.findViewById(R.id.btn1_CallLogDetails);
        assertTrue(number.isShown() && V2Phone.text(details, R.id.btn1_CallLogDetails).startsWith("1002"));
        assertFalse(details.findViewById(R.id.btn7_CallLogDetails).isShown());

        // menu: view the contact
        assertTrue(mPhone.ui.getScreen(EScreenList.CALL_LOG_DISPLAY).onMenuItemClick(new RoboMenuItem(R.id.miCallLogViewContact)));
        idle();
        assertEquals("Carol Smith", V2Phone.text(mPhone.ui.getScreen(EScreenList.CONTACT_DISPLAY).getLayout(), R.id.contact_display_screen_name));

        mPhone.far.state = 0;
        number.performClick();
        until(() -> mPhone.far.state == LOCAL_RINGING);
    }

    /** A long press on the row opens its options; View contact shows Carol's contact. */
    @Test
    public void rowOptionsViewContact() throws Exception {
        pickRowOption(R.string.viewLogContactDetails);
        assertEquals("Carol Smith", V2Phone.text(mPhone.ui.getScreen(EScreenList.CONTACT_DISPLAY).getLayout(), R.id.contact_display_screen_name));
    }

    /**
     * With IM bought (the test's own call to the billing listener) and alice an SMS account, the row's Send SMS opens
     * the SMS screen on a session with Carol's number, its toolbar titled Carol Smith from this first opening, which
     * sends the typed text to her; a second entry's (1003, no contact) opens it titled with that number and sends to it.
     */
    @Test
    public void rowOptionsSendSms() throws Exception {
        ((BillingCtrl) Controllers.get().billing).onItemPurchasedStateChange(EBillingItem.IMPSFeature, true);
        Account alice = Controllers.get().accounts.getAccount("alice");
        alice.set(EAccSetting.IsSMS, true);
        Controllers.get().accounts.changeAccount(alice, false);
        Controllers.get().settings.set(ESetting.Sms, true);
        pickRowOption(R.string.tSendSms);
        assertTrue(V2Phone.shows(mPhone.ui.getScreen(EScreenList.IM_SMS).getToolbar(), "Carol Smith"));
        ((TextView) mPhone.view(EScreenList.IM_SMS, R.id.im_sms_screen_etMessageText)).setText("call me");
        assertTrue(mPhone.view(EScreenList.IM_SMS, R.id.im_sms_screen_ibSend).performClick());
        idle();
        ImSession sms = Controllers.get().im.getAllActiveSessions().iterator().next();
        assertEquals(ImSession.ESessionType.eSMS, sms.getSessionType());
        assertTrue(sms.getRemoteAddress().startsWith("1002"));
        assertEquals("call me", sms.getLastMessage().getMessage());

        // a second entry, a missed call from 1003: its Send SMS goes to 1003 and says so
        missedCallFrom1003();
        pickRowOption(R.string.tSendSms);
        assertTrue(V2Phone.shows(mPhone.ui.getScreen(EScreenList.IM_SMS).getToolbar(), "1003"));
        ((TextView) mPhone.view(EScreenList.IM_SMS, R.id.im_sms_screen_etMessageText)).setText("hi Dave");
        assertTrue(mPhone.view(EScreenList.IM_SMS, R.id.im_sms_screen_ibSend).performClick());
        idle();
        for (ImSession session : Controllers.get().im.getAllActiveSessions()) {
            assertEquals(session.getRemoteAddress().startsWith("1003") ? "hi Dave" : "call me", session.getLastMessage().getMessage());
        }
    }

    /** A missed call from 1003, a number no contact holds: the row's Add to contacts opens a contact with that number. */
    @Test
    public void rowOptionsAddContact() throws Exception {
        missedCallFrom1003();
        pickRowOption(R.string.addLogToContacts);
        View contact = mPhone.ui.getScreen(EScreenList.CONTACT_DISPLAY).getLayout();
        assertTrue(V2Phone.text(contact, R.id.phone_list_item_number).startsWith("1003"));
    }

    /**
     * A missed call from 1003: its details' menu Add contact hands the contact edit a contact with that number (the
     * event's bundle is read by a stand-in observer that passes each event on to the screen).
     */
    @Test
    public void detailsAddContactHandsOnTheNumber() throws Exception {
        missedCallFrom1003();
        V2Phone.tap(mList.getChildAt(0));
        AbstractScreen<?> details = mPhone.ui.getScreen(EScreenList.CALL_LOG_DISPLAY);
        Bundle[] sent = new Bundle[1];
        details.getPresenter().subscribe(new IPresenterObserver<CallLogDisplayPresenter>() {
            @Override
            public void onPresenterEvent(IPresenterEvent event) {
                if (event.getType() == CallLogDisplayPresenter.Events.GO_TO_CONTACT_EDIT) {
                    sent[0] = (Bundle) event.getData();
                }
                details.onPresenterEvent(event);
            }

            @Override
            public Class<? extends CallLogDisplayPresenter> getPresenterClass() {
                return CallLogDisplayPresenter.class;
            }

            @Override
            public String getPresenterName() {
                return details.getPresenterName();
            }
        });
        assertTrue(details.onMenuItemClick(new RoboMenuItem(R.id.miCallLogAddContact)));
        idle();
        ContactFullInfo contact = (ContactFullInfo) sent[0].getNonParcelable(ContactDisplayPresenter.KEY_CONTACT_FULL_INFO);
        assertTrue(contact.getPhones().get(0).getNumber().startsWith("1003"));
    }

    /** A call from 1003 that ends unanswered; then the call log list is shown. */
    private void missedCallFrom1003() throws Exception {
        BackEndHarness.FarEnd dave = new BackEndHarness.FarEnd("1003");
        dave.call("sip:alice@" + BackEndHarness.DOMAIN);
        until(() -> Controllers.get().phone.getIncomingCall() != null);
        dave.call.end();
        until(() -> Controllers.get().phone.getCallCount() == 0);
        mPhone.goTo(EScreenList.CALL_LOG_LIST);
        V2Phone.layout(mList);
    }

    /** Long-presses the row and picks the option of that title. */
    private void pickRowOption(int title) {
        assertTrue(mList.getChildAt(0).performLongClick());
        idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int view = 0;
        while (!mPhone.activity.getString(title).contentEquals(((MenuItem) options.getAdapter().getItem(view)).getTitle())) {
            view++;
        }
        options.performItemClick(null, view, options.getAdapter().getItemId(view));
        idle();
    }

    /** 1002 calls and gives up: the Missed tab, readable on its bar, lists only that call, the All tab both. */
    @Test
    public void missedFilter() throws Exception {
        mPhone.far.call("sip:alice@" + BackEndHarness.DOMAIN);
        until(() -> Controllers.get().phone.getIncomingCall() != null);
        mPhone.far.call.end();
        until(() -> Controllers.get().phone.getCallCount() == 0);
        idle();
        assertEquals(2, mList.getAdapter().getItemCount());

        View missed = mPhone.view(EScreenList.CALL_LOG_LIST, R.id.call_log_list_screen_filter_missed);
        assertTrue(V2Phone.shows(missed, mPhone.activity.getString(R.string.tCallLogFilterMissed)));
        View screen = mPhone.ui.getScreen(EScreenList.CALL_LOG_LIST).getLayout();
        OldUi.readableTabs(screen, R.id.call_log_list_screen_filter_bar, R.id.call_log_list_screen_filter_all, R.id.call_log_list_screen_filter_missed);
        missed.performClick();
        idle();
        OldUi.readableTabs(screen, R.id.call_log_list_screen_filter_bar, R.id.call_log_list_screen_filter_missed, R.id.call_log_list_screen_filter_all);
        V2Phone.layout(mList);
        assertEquals(1, mList.getAdapter().getItemCount());
        assertEquals("Carol", V2Phone.text(mList.getChildAt(0), R.id.call_log_list_item_first_name));
        mPhone.view(EScreenList.CALL_LOG_LIST, R.id.call_log_list_screen_filter_all).performClick();
        idle();
        assertEquals(2, mList.getAdapter().getItemCount());
    }
}
