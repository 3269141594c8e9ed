/*
 * Checks the local call log against Robolectric's contacts provider and a started VoIP service.
 * One contact is saved and five calls are logged, and then the test checks, in order, whose name
 * each call shows, the missed-call counts an observer hears, renaming entries by number, and
 * deleting by kind. Each block relies on the log the earlier blocks leave behind, so the steps
 * must stay in the order written. The main looper is idled by hand because tasks posted to it do
 * not run on their own under Robolectric.
 */
package com.lanvino.common.controller.commlog;

import android.Manifest;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.providers.contacts.ContactsProvider;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.ICommLog.ECallStatus;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo.ContactFullInfoType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules a recorded call rests on: who it is shown as (a local contact, a directory entry once, the remote name),
 * renaming the entries of a number, the missed-call count the observers hear, and deleting by kind.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCallLogRulesTest {

    /**
     * Runs the main looper's queued tasks and then sleeps 10 ms, once per round, so that work
     * handed back from background threads can be queued before the next idle.
     */
    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The display name is "caller " plus the remote, so a name read back that differs from it must
     * have come from somewhere other than the log entry. Direction 1 is used for incoming calls
     * and 0 for outgoing ones, as the deletes at the end confirm.
     */
    private static CommLog call(String remote, int direction, ECallStatus status, long time) {
        CommLog log = new CommLog();
        log.setAccountNickname("alice");
        log.setRemoteExtension(remote);
        log.setDisplayName("caller " + remote);
        log.setRemoteName("");
        log.setDirection(direction);
        log.setCallStatus(status);
        log.setTime(new Date(time));
        return log;
    }

    @Test
    public void nameCountAndDeleteRules() throws Exception {
        // The permissions and the contacts provider are in place before the service is built, so
        // the contacts controller can read and write the provider from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.buildService(BriaVoipService.class).create().get();
        idle(1);
        ContactFullInfo ann = new ContactFullInfo();
        ann.setFirstName("Ann");
        ann.setLastName("Lee");
        ann.setDisplayName("Ann Lee");
        ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        phones.add(new PhoneNumber(EPhoneNumberType.ePhoneNumber, Phone.TYPE_WORK, "5551000", null));
        ann.setPhones(phones);
        // The save fills in ann's id, which the loop below and the contact id check on item 4
        // compare against.
        assertTrue(new ContactFullInfo().saveContactData(ann));
        IContactsCtrlEvents contacts = Controllers.get().contacts;
        contacts.updateContactsInBackground();
        // Waits up to 300 rounds for the background reload to map 5551000 to ann. It does not
        // assert; if the reload never lands, the name checks below fail instead.
        for (int i = 0; i < 300 && contacts.getContactID("5551000") != ann.getId(); i++)
            idle(1);

        ICommLogCtrlEvents log = Controllers.get().localCommLog;
        final List<Integer> missed = new ArrayList<Integer>();
        // The observer keeps every missed-call count in the order it arrives. The other two
        // callbacks are left empty.
        Controllers.get().base.getLocalCommLogCtrl().getObservable().attachObserver(new ICommLogCtrlObserver() {
            @Override
            public void onLogListUpdated() {
            }

            @Override
            public void onMissedCallListUpdated(int aMissedCallCount) {
                missed.add(aMissedCallCount);
            }

            @Override
            public void onCallLogCursorRefreshed() {
            }
        });

        // Marks 300 as a directory number before any call from it is logged, which is what gives
        // item 3 its contact id of -4.
        log.addContactTypeForNumber("300", ContactFullInfoType.LDAP);
        log.createNewLog(call("5551000", 1, ECallStatus.CALL_STATUS_ANSWERED, 1000));
        log.createNewLog(call("300", 1, ECallStatus.CALL_STATUS_MISSED, 2000));
        // This is the same user as 300 but with a domain. It is logged as a second missed call, so
        // the observer hears a running total of 2.
        log.createNewLog(call("300@host.test", 1, ECallStatus.CALL_STATUS_MISSED, 3000));
        CommLog enterprise = call("400", 1, ECallStatus.CALL_STATUS_ANSWERED, 4000);
        enterprise.setEnterpriseCall(true);
        log.createNewLog(enterprise);
        log.createNewLog(call("500", 0, ECallStatus.CALL_STATUS_ANSWERED, 5000));
        idle(1);
        // Exactly two notifications arrived, one per missed call, each carrying the running count.
        // The answered and outgoing calls added none.
        assertEquals("[1, 2]", missed.toString());

        // newest first: 500, 400, 300@host, 300, 5551000
        CallLogDataObject fromAnn = log.getCommLogItem(4);
        assertEquals("Ann Lee", fromAnn.getName());
        assertEquals(ann.getId(), fromAnn.getContactId());
        assertEquals(-4, log.getCommLogItem(3).getContactId()); // the directory entry's number, once
        assertEquals("caller 300", log.getCommLogItem(3).getName());
        assertEquals(-1, log.getCommLogItem(2).getContactId());
        assertEquals(1, log.getCommLogItem(1).getCallStatus()); // an enterprise call counts as outgoing

        // with the domain hidden, a number with a domain also renames the entries stored without it
        ContactData named = new ContactData();
        named.setDisplayName("Directory Person");
        assertEquals(0, log.updateCommLog("300@host.test", named));
        Controllers.get().settings.set(ESetting.ShowUriDomain, false);
        // With the domain hidden, the same number also matches the entry stored as plain 300, so
        // both 300 entries are renamed.
        assertEquals(2, log.updateCommLog("300@host.test", named));
        // The list is refreshed before reading, so item 3 reflects the stored rename.
        log.refreshCallList();
        assertEquals("Directory Person", log.getCommLogItem(3).getName());

        log.deleteMissedCallsLog();
        // The two missed calls from 300 are gone, leaving 5551000, 400 and 500, and the missed
        // count drops to 0.
        assertEquals(3, log.getListSize());
        assertEquals(0, log.getMissedCallCount());
        log.deleteOutgoingCallsLog();
        // Both 500 (direction 0) and the enterprise call 400 go, leaving only the incoming
        // answered call from 5551000.
        assertEquals(1, log.getListSize());
        assertEquals("5551000", log.getCommLogItem(0).getNumber());
        log.deleteIncomingCallsLog();
        // The last entry is incoming, so deleting incoming calls empties the log.
        assertEquals(0, log.getListSize());
    }
}
