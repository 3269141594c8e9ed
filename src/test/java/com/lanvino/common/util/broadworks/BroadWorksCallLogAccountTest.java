package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogsEntry;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The BroadWorks call logs, as BroadWorksCommLogController converts them once read from the XSI server, carry the
 * user name of the BroadWorks account (here alice, the primary account), which the call log details show with the
 * account's domain. The XSI documents are built here as XsiParser would read them.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadWorksCallLogAccountTest {

    @Test
    public void basicAndEnhancedLogsNameTheAccountUser() throws Exception {
        BackEndHarness.start();
        BackEndHarness.create("alice");

        CallLogs basic = new CallLogs();
        CallLogsEntry placed = new CallLogsEntry();
        placed.setPhoneNumber("2001");
        basic.setPlaced(new ArrayList<CallLogsEntry>(Collections.singletonList(placed)));
        assertEquals("alice", BroadWorksObjectConversion.toDataObjects(basic).get(0).getAccountUsername());

        EnhancedCallLogs enhanced = new EnhancedCallLogs();
        EnhancedCallLogsEntry missed = new EnhancedCallLogsEntry();
        missed.setCallingPresentationNumber("2002");
        enhanced.setMissed(new ArrayList<EnhancedCallLogsEntry>(Collections.singletonList(missed)));
        assertEquals("alice", BroadWorksObjectConversion.toDataObjects(enhanced).get(0).getAccountUsername());
    }
}
