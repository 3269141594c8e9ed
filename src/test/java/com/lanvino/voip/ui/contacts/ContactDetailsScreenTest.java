/*
 * Writes one local contact (a name and two phone numbers) into the contacts provider through a
 * single batch, then drives the contacts tab of the launched activity. The test checks the list
 * row, the details screen, the favourite toggle, and the SMS and Call actions of a number. The
 * order matters: the SMS account and the far end carol are set up before the screens that use
 * them. Robolectric's idle runs queued UI work after each step, and the harness's until polls for
 * asynchronous results such as list loading or carol's phone ringing.
 */
package com.lanvino.voip.ui.contacts;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.oldui.OldUi.buyIm;
import static com.lanvino.voip.ui.oldui.OldUi.clickable;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.launchWithContacts;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.picture;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.text;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A contact stored in the phone's contacts (by another app, through the contacts provider) shows in the contacts
 * tab; its details list both its numbers with their types; the toolbar's favourite mark makes it a favourite and
 * draws apart; a touch on a number, then SMS in the actions dialog, opens an SMS conversation with it from the primary
 * account, and Call calls it: carol's phone rings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactDetailsScreenTest {

    /**
     * The value carol.state reaches once a call from alice makes carol's phone ring; the last step
     * polls for it.
     */
    private static final int LOCAL_RINGING = 1030;

    @Test
    public void detailsShowNumbersAndATapCallsOne() throws Exception {
        MainActivity main = launchWithContacts();
        buyIm(ESetting.Sms);
        // The IsSMS flag on alice's account is what lets the actions dialog name alice and offer
        // SMS from her.
        ImpsHarness.login(EAccountType.Sip, "alice", EAccSetting.IsSMS, true);
        BackEndHarness.FarEnd carol = new BackEndHarness.FarEnd("carol");
        IPhoneCtrlEvents phone = Controllers.get().phone;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 of the batch: a raw contact with a null account type and name, which the
        // provider keeps as a local contact. The data rows below take its id through a back
        // reference to index 0.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // The given and family names fill the two name fields of the list row, and the display
        // name heads the details screen.
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, "Carol")
                .withValue(StructuredName.FAMILY_NAME, "Jones").withValue(StructuredName.DISPLAY_NAME, "Carol Jones").build());
        // The work number is inserted first and the mobile one second, and the details container
        // is expected to show them in that order as children 0 and 1.
        ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, "5550100").withValue(Phone.TYPE, Phone.TYPE_WORK).build());
        ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, "carol").withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        // Running all four inserts in one applyBatch is what lets the back reference to operation
        // 0 resolve to the new raw contact's id.
        main.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        // The contacts tab lists her; a tap opens her details with both numbers and their types.
        main.setSelectedTab(ENavigation.Contacts);
        idle();
        RecyclerView list = layout(main).findViewById(R.id.unified_contacts_screen_recycler_view);
        // The adapter can still be null while the contacts load, so the condition checks for null
        // before counting rows.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The children of the RecyclerView exist only after layout, and getChildAt(0) needs them.
        laidOut(list);
        assertEquals("Carol", text(list.getChildAt(0), R.id.person_list_item_relative_first_name));
        assertEquals("Jones", text(list.getChildAt(0), R.id.person_list_item_relative_last_name));
        clickable(list.getChildAt(0)).performClick();
        idle();
        assertEquals(EScreen.ViewContacts, screen(main));
        View details = layout(main);
        assertEquals("Carol Jones", text(details, R.id.contacts_view_tvContactName));
        ViewGroup numbers = details.findViewById(R.id.contacts_view_llPhoneContainer);
        assertEquals(2, numbers.getChildCount());
        assertEquals("5550100", text(numbers.getChildAt(0), R.id.buddy_vcard_item_number));
        assertEquals(main.getString(R.string.tPhoneTypeWork), text(numbers.getChildAt(0), R.id.buddy_vcard_item_type));
        assertEquals("carol", text(numbers.getChildAt(1), R.id.buddy_vcard_item_number));
        assertEquals(main.getString(R.string.tPhoneTypeMobile), text(numbers.getChildAt(1), R.id.buddy_vcard_item_type));

        // A touch on the toolbar's favourite mark makes her a favourite: the mark draws apart.
        Bitmap notFavourite = picture(main.findViewById(R.id.miContactDetailsFav));
        touch(main.findViewById(R.id.miContactDetailsFav));
        assertFalse(notFavourite.sameAs(picture(main.findViewById(R.id.miContactDetailsFav))));

        // A touch on her mobile number offers to call it or send it an SMS from alice; SMS opens the conversation.
        touch(numbers.getChildAt(1));
        Dialog actions = ShadowDialog.getLatestDialog();
        assertTrue(actions.isShowing());
        // The dialog's text views are looked up through its window's decor view.
        assertEquals("alice", text(actions.getWindow().getDecorView(), R.id.buddy_vcard_accounts_tvAccount));
        assertEquals(main.getString(R.string.tCallNumber) + " carol", text(actions.getWindow().getDecorView(), R.id.buddy_vcard_accounts_tvCallNumber));
        touch(actions.findViewById(R.id.buddy_vcard_accounts_llSms));
        assertEquals(EScreen.ImConversationScreen, screen(main));
        ImSession sms = main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession();
        assertEquals(ImSession.ESessionType.eSMS, sms.getSessionType());
        // The bare number "carol" comes back as a full address on the example.test domain.
        assertEquals("carol@example.test", sms.getRemoteAddress());

        // The contacts tab shows her details again: Call rings her phone.
        main.setSelectedTab(ENavigation.Contacts);
        idle();
        assertEquals(EScreen.ViewContacts, screen(main));
        // The container is looked up again from the current layout, not taken from the earlier
        // numbers reference.
        touch(((ViewGroup) layout(main).findViewById(R.id.contacts_view_llPhoneContainer)).getChildAt(1));
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.buddy_vcard_accounts_llCall));
        until(() -> carol.state == LOCAL_RINGING);
        assertEquals(1, phone.getCallCount());
        assertEquals("sip:carol@example.test", phone.getCallListCopy().get(0).getRemoteUri());
    }

    /**
     * Starts a data-row insert tied by back reference to the raw contact at batch index 0. The
     * caller adds the kind's columns and calls build.
     */
    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }
}
