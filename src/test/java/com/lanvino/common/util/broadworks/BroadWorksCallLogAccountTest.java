package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogsEntry;
import com.lanvino.common.util.broadworks.xml.XsiParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    /** In the enterprise directory, Dan (extension 301, no number) follows Bob (5550201): Dan is called at his extension. */
    @Test
    public void directoryEntryWithoutNumberUsesItsExtension() throws Exception {
        List<BWContactDataObject> directory = BroadWorksObjectConversion.toDataObjects(XsiParser.parseEnterprise(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Enterprise xmlns=\"http://schema.broadsoft.com/xsi\"><startIndex>1</startIndex>"
                + "<numberOfRecords>2</numberOfRecords><totalAvailableRecords>2</totalAvailableRecords><enterpriseDirectory>"
                + "<directoryDetails><userId>bob</userId><firstName>Bob</firstName><lastName>Baker</lastName><number>5550201</number></directoryDetails>"
                + "<directoryDetails><userId>dan</userId><firstName>Dan</firstName><lastName>Dale</lastName><extension>301</extension></directoryDetails>"
                + "</enterpriseDirectory></Enterprise>"));
        assertEquals("5550201", directory.get(0).getNumber());
        assertEquals("301", directory.get(1).getNumber());
    }
}
