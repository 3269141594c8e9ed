package com.lanvino.common.controller.contact.discovery;

import android.Manifest;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.providers.contacts.ContactsProvider;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The phone's contacts whose number is the user of one of ann's SIP buddies are found reachable on the service. */
@RunWith(RobolectricTestRunner.class)
public class ContactDiscoveryJobTest {

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ImpsHarness.idle(); // the buddy list tells of a change a tenth of a second later
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int saveContact(String name, String number) {
        ContactFullInfo contact = new ContactFullInfo();
        contact.setFirstName(name);
        contact.setDisplayName(name);
        ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        phones.add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_MOBILE, number, null));
        contact.setPhones(phones);
        IContactsUICtrlEvents ui = BriaVoipService.get().getUiController().getContactsUICBase().getUICtrlEvents();
        assertTrue(ui.saveContactChanges(null, contact));
        return contact.getId();
    }

    @Test
    public void contactsWithABuddysNumberAreDiscovered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ImpsHarness.start();
        ImpsHarness.login(EAccountType.Sip, "ann", EAccSetting.IsIMPresence, true);
        int one = saveContact("One", "6045550001");
        int two = saveContact("Two", "6045550002");
        IBuddyCtrlEvents buddies = Controllers.get().buddy;
        // each save reloads the contacts, and each reload the SIP buddies from the stored ones, which drops these
        // (they have no contact): they are added once the loads have been quiet for a while
        IContactsCtrlEvents contacts = Controllers.get().contacts;
        for (int quiet = 0, i = 0; quiet < 20 && i < 500; i++) {
            ImpsHarness.idle();
            Thread.sleep(10);
            quiet = contacts.isCursorLoaded() && !contacts.isUpdateInProgress() && !buddies.isBuddyLoadingInProgress() ? quiet + 1 : 0;
        }
        assertTrue(buddies.addNewBuddyWithName("ann", "6045550001@example.test", -1, "One", "", EAccountType.Sip));
        assertTrue(buddies.addNewBuddyWithName("ann", "6045550005@example.test", -1, "Five", "", EAccountType.Sip));
        IContactDiscoveryCtrlActions discovery = Controllers.get().contactDiscovery;
        await(() -> discovery.isDiscoveryContact(one));
        assertEquals("6045550001", discovery.getDiscoveryNumber(one).num);
        assertEquals("sip:6045550001@example.test", discovery.getDiscoveryNumber(one).aor);
        assertFalse(discovery.isDiscoveryContact(two));

        // a buddy added later finds a contact that earlier passes did not
        assertTrue(buddies.addNewBuddyWithName("ann", "6045550002@example.test", -1, "Two", "", EAccountType.Sip));
        await(() -> discovery.isDiscoveryContact(two));
    }
}
