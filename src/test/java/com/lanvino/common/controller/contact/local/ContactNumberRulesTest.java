/*
 * Saves one contact with a formatted work number, a SIP address and a softphone name into
 * Robolectric's contacts provider. It then checks which dialled forms getContactID resolves to
 * that contact, before and after the ShowUriDomain setting is turned off. It also checks the
 * dialer's number search, that deleting an unknown id reports 0, and that the number count falls
 * back to a plain provider lookup when the number index field is cleared. The steps share one
 * service and one provider, so the setting change carries over into all later lookups.
 */
package com.lanvino.common.controller.contact.local;

import android.Manifest;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.providers.contacts.ContactsProvider;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules by which a dialled or calling number finds its contact (phone number forms, SIP address, softphone,
 * the URI domain setting), the number search of the dialer, and deletes that find nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactNumberRulesTest {

    @Test
    public void numberLookupRules() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.buildService(BriaVoipService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        IContactsCtrlEvents contacts = Controllers.get().contacts;

        ContactFullInfo bob = new ContactFullInfo();
        bob.setFirstName("Bob");
        bob.setLastName("Stone");
        bob.setDisplayName("Bob Stone");
        bob.setSipAddress("bob@sip.test");
        ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        phones.add(new PhoneNumber(EPhoneNumberType.ePhoneNumber, Phone.TYPE_WORK, "+1 (555) 200-3000", null));
        bob.setPhones(phones);
        // The softphone "carol" is added through getSoftphones, so the first lookup shows that
        // softphone entries are matched as well as phones.
        bob.getSoftphones().add(new PhoneNumber(EPhoneNumberType.ePhoneNumber, 0, "carol", null));
        assertTrue(new ContactFullInfo().saveContactData(bob));
        int id = bob.getId();
        contacts.updateContactsInBackground();
        // Waits up to 300 rounds for the background reload to include the softphone. If it never
        // does, the asserts below fail.
        for (int i = 0; i < 300 && contacts.getContactID("carol") != id; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(id, contacts.getContactID("carol")); // softphone
        // The stored "+1 (555) 200-3000" is found from bare digits with the country code and from
        // a differently spaced form.
        assertEquals(id, contacts.getContactID("15552003000")); // other forms of a phone number
        assertEquals(id, contacts.getContactID("+1 555 200 3000"));
        assertEquals(id, contacts.getContactID("bob@sip.test")); // SIP address
        assertEquals(id, contacts.getContactID("carol@pbx.test")); // the domain is dropped while it is shown
        // A number that no field holds gives -1.
        assertEquals(-1, contacts.getContactID("201"));
        Controllers.get().settings.set(ESetting.ShowUriDomain, false);
        assertEquals(-1, contacts.getContactID("carol@pbx.test"));

        // the dialer's number search
        ArrayList<ContactDataPhoneNumberPair> found = contacts.searchPhoneNumbers("1555", 10);
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).contactData.getId());
        assertEquals(Phone.TYPE_WORK, found.get(0).phoneNumber.getSubType());

        // An id 100 past Bob's matches no row, so the delete reports 0.
        assertEquals(0, contacts.deleteContactById(id + 100));

        // before the number index is built, a number counts only its own contacts, not Bob for his softphone and SIP address
        ContactFullInfo ann = new ContactFullInfo();
        ann.setFirstName("Ann");
        ann.setLastName("Lee");
        ann.setDisplayName("Ann Lee");
        ArrayList<PhoneNumber> annPhones = new ArrayList<PhoneNumber>();
        annPhones.add(new PhoneNumber(EPhoneNumberType.ePhoneNumber, Phone.TYPE_WORK, "5559876", null));
        ann.setPhones(annPhones);
        assertTrue(new ContactFullInfo().saveContactData(ann));
        // Clearing the private index field by reflection forces getNumberOfContactsByPhoneNumber
        // down the path used before the index is built.
        ReflectionHelpers.setField(contacts, "mPhoneNumbers", null);
        assertEquals(1, contacts.getNumberOfContactsByPhoneNumber("5559876"));
    }
}
