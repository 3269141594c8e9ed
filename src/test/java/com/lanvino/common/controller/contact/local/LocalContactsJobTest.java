/*
 * Saves contacts through the contacts UI controller, as the edit screen does, into Robolectric's
 * contacts provider, and checks the contacts controller after each reload. The checks cover the
 * list count, name search, number lookup, T9 search, editing, favourites and deletion. reload
 * waits for the cursor, for the update to finish and for the phone number index, so asserts that
 * follow see the new state. start must run first in each test, because it grants the permissions,
 * installs the provider, starts the service and sets mContacts.
 */
package com.lanvino.common.controller.contact.local;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.providers.contacts.ContactsProvider;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;

import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.T9DataProvider;
import com.lanvino.common.uireusable.dataprovider.T9Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A contact added as the contact edit screen adds it (ContactsUICtrl.saveContactChanges into the phone's contacts
 * provider) is listed, found by the name search and by its number, edited, made favourite and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalContactsJobTest {

    /**
     * Set by start, so it is null until start has run.
     */
    private IContactsCtrlEvents mContacts;

    /**
     * Idles the main looper up to 500 rounds of about 10 ms each until the condition holds, then
     * asserts it, so a wait that runs out fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Reloads as the screens do: a full reload reads the provider again, the other one keeps the loaded rows. */
    private void reload(boolean full) throws InterruptedException {
        if (full)
            mContacts.resortList();
        else
            mContacts.updateContactsInBackground();
        // A save does not update the list by itself, so every assert after a save waits here for
        // the reload first.
        await(() -> mContacts.isCursorLoaded() && !mContacts.isUpdateInProgress());
        // the phone number index is rebuilt after the list
        await(() -> mContacts.getPhoneNumbersTrie() != null);
        BackEndHarness.settle();
    }

    /** The dialer's T9 search: contact ids and match types of the rows found. */
    private static String t9(String digits) throws InterruptedException {
        // A fresh provider is built on each call. An empty listener is attached before filterData,
        // and the result is read only once loading stops.
        T9DataProvider t9 = new T9DataProvider(RuntimeEnvironment.getApplication().getContentResolver());
        t9.attachListener(new IFilterableDataProvider.DataProviderListener() {
            @Override
            public void onDataLoading() {
            }

            @Override
            public void onDataLoaded(boolean isEmpty) {
            }
        });
        t9.filterData(digits);
        await(() -> !t9.isDataLoading());
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < t9.getItemsCount(); i++)
            found.append(t9.getItemAt(i).getDisplayName()).append(':').append(t9.getItemAt(i).getMatchType()).append(' ');
        // Gives space-separated "name:matchType" pairs, for example "John Smith:" plus
        // T9Query.MATCH_TYPE_BY_NAME, or an empty string when nothing matched.
        return found.toString().trim();
    }

    /**
     * The display name is built as first plus last name, for example "John Smith", which is what
     * getContactNameById returns later.
     */
    private static ContactFullInfo contact(String first, String last, String number) {
        ContactFullInfo contact = new ContactFullInfo();
        contact.setFirstName(first);
        contact.setLastName(last);
        contact.setDisplayName(first + " " + last);
        ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        phones.add(new PhoneNumber(EPhoneNumberType.ePhoneNumber, Phone.TYPE_MOBILE, number, null));
        contact.setPhones(phones);
        return contact;
    }

    /** Starts the service with the contacts permissions and provider; returns the contacts UI controller. */
    private IContactsUICtrlEvents start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.buildService(BriaVoipService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        mContacts = Controllers.get().contacts;
        return BriaVoipService.get().getUiController().getContactsUICBase().getUICtrlEvents();
    }

    @Test
    public void addListSearchEditFavouriteDelete() throws Exception {
        IContactsUICtrlEvents ui = start();

        ContactFullInfo john = contact("John", "Smith", "+1 555 123 4567");
        // A null old contact makes this an add. The save fills in john's id, read back below.
        assertTrue(ui.saveContactChanges(null, john));
        assertTrue(ui.saveContactChanges(null, contact("Mary", "Jones", "5559876")));
        reload(false);

        assertEquals(2, mContacts.getNumberOfContacts());
        int johnId = john.getId();
        // "smi" finds only John Smith. "jo sm" matches word prefixes of one name, and "j" hits
        // John and also Jones.
        assertEquals(1, mContacts.searchContacts("smi").length);
        assertEquals(johnId, mContacts.searchContacts("jo sm")[0]);
        assertEquals(2, mContacts.searchContacts("j").length);
        // "smith" and "mary" each match a different contact but no single one, so nothing is
        // found.
        assertEquals(0, mContacts.searchContacts("smith mary").length);
        assertEquals("John Smith", mContacts.getContactNameById(johnId));
        assertEquals(johnId, mContacts.getContactID("+15551234567"));
        // On the phone keypad, 5646 spells JOHN, so John matches by name. "555987" is a prefix of
        // Mary's number, so she matches by number.
        assertEquals("John Smith:" + T9Query.MATCH_TYPE_BY_NAME, t9("5646"));
        assertEquals("Mary Jones:" + T9Query.MATCH_TYPE_BY_NUMBER, t9("555987"));

        // edit: new name and number
        ContactFullInfo edited = ui.getFullContactData(johnId);
        // The changed contact keeps john's id, and the data loaded from the provider is passed as
        // the old version, so this saves as an edit.
        ContactFullInfo changed = contact("Johnny", "Smith", "5550001");
        changed.setId(johnId);
        assertTrue(ui.saveContactChanges(edited, changed));
        reload(false);
        assertEquals("Johnny Smith", mContacts.getContactNameById(johnId));
        assertEquals(1, mContacts.searchContacts("johnny").length);
        assertEquals(johnId, mContacts.getContactID("5550001"));
        // The old number no longer leads to the contact once the edit is saved.
        assertEquals(-1, mContacts.getContactID("+15551234567"));

        // favourite
        HashMap<Integer, Boolean> favourites = new HashMap<Integer, Boolean>();
        favourites.put(johnId, true);
        ui.saveFavorites(favourites);
        reload(false);
        assertEquals(1, mContacts.getFavourites().size());
        // The favourite is still there after a full reload that reads the provider again, not only
        // after the lighter reload.
        reload(true);
        assertEquals(1, mContacts.getFavourites().size());
        assertEquals(johnId, ((ContactData) mContacts.getFavourites().iterator().next()).getId());

        // delete
        assertTrue(ui.deleteContact(johnId));
        reload(false);
        assertEquals(1, mContacts.getNumberOfContacts());
        assertEquals(0, mContacts.searchContacts("smi").length);
        assertNull(mContacts.getContactById(johnId));
        assertEquals(0, mContacts.getFavourites().size());
    }

    /** An incoming call from a hidden caller looks up no number, and a cleared search box searches numbers with "". */
    @Test
    public void hiddenCallerAndClearedNumberSearch() throws Exception {
        IContactsUICtrlEvents ui = start();
        assertTrue(ui.saveContactChanges(null, contact("Mary", "Jones", "5559876")));
        reload(false);

        // A null number gives -1 from getContactID and null from getContactByNumber.
        assertEquals(-1, mContacts.getContactID(null));
        assertNull(mContacts.getContactByNumber(null));
        // An empty search string returns at most one pair, with only Mary saved.
        assertTrue(mContacts.searchPhoneNumbers("", 10).size() <= 1);
    }
}
