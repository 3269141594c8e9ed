/*
 * Builds the service, then records four calls through the local comm log, plus one without a time
 * that must be dropped. It reads them back newest first by time and checks the call status code,
 * the host split from a number with a domain, the duration, the last dialled call and the last
 * missed call. It then checks the missed count and the missed filter, marks everything read,
 * deletes one entry, and finally deletes all of them.
 */
package com.lanvino.common.controller.commlog;

import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.ICommLog.ECallStatus;
import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls recorded as PhoneController records a finished call are read back newest first, missed calls are counted
 * until read, and entries are deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCallLogJobTest {

    /**
     * Every record is made under the nickname alice, with the remote number used as the display
     * name and an empty remote name.
     */
    private static CommLog call(String remote, int direction, ECallStatus status, long time, long duration) {
        CommLog log = new CommLog();
        log.setAccountNickname("alice");
        log.setRemoteExtension(remote);
        log.setDisplayName(remote);
        log.setRemoteName("");
        log.setDirection(direction);
        log.setCallStatus(status);
        log.setTime(new Date(time));
        log.setCallDuration(duration);
        return log;
    }

    @Test
    public void recordReadCountDelete() {
        Robolectric.buildService(BriaVoipService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        ICommLogCtrlEvents log = Controllers.get().localCommLog;

        log.createNewLog(call("100", 0, ECallStatus.CALL_STATUS_ANSWERED, 1000, 65));
        log.createNewLog(call("200@other.test", 1, ECallStatus.CALL_STATUS_MISSED, 3000, 0));
        log.createNewLog(call("300", 1, ECallStatus.CALL_STATUS_ANSWERED, 2000, 5));
        log.createNewLog(call("400", 1, ECallStatus.CALL_STATUS_MISSED, 4000, 0));
        // a log without its time is not valid and is not recorded
        CommLog invalid = call("500", 1, ECallStatus.CALL_STATUS_MISSED, 5000, 0);
        invalid.setTime(null);
        log.createNewLog(invalid);

        // Four of the five logs were kept; the one without a time was not recorded.
        assertEquals(4, log.getListSize());
        String[] newestFirst = {"400", "200", "300", "100"};
        // 400 and 200 are missed, giving 2; 300 is an answered call with direction 1, giving 0;
        // 100 is the only call with direction 0, giving 1.
        int[] callStatus = {2, 2, 0, 1}; // missed 2, outgoing 1, other 0
        for (int i = 0; i < newestFirst.length; i++) {
            assertEquals(newestFirst[i], log.getCommLogItem(i).getNumber());
            assertEquals(callStatus[i], log.getCommLogItem(i).getCallStatus());
        }
        CallLogDataObject missedWithDomain = log.getCommLogItem(1);
        assertEquals("other.test", missedWithDomain.getRemoteHost());
        // Index 3 is the oldest call, 100, recorded with 65.
        assertEquals(65, log.getCommLogItem(3).getDuration());
        // 100 is the only call with direction 0, and 400 is the newest missed call.
        assertEquals("100", log.getLastDialedItem().getNumber());
        assertEquals("400", log.getLastMissedCall().getNumber());
        assertEquals(2, log.getMissedCallCount());

        log.setCallLogFilterType(ECallLogFilterType.MISSED);
        assertEquals(2, log.getListSize());
        // Under the missed filter, the list is 400 and then 200.
        assertEquals("200", log.getCommLogItem(1).getNumber());

        log.markAllRead();
        assertEquals(0, log.getMissedCallCount());

        // The filter is still MISSED here, so one entry is left; switching to ALL shows the three
        // that remain of four.
        log.deleteLog(missedWithDomain.getId(), null, missedWithDomain.getCallStatus());
        assertEquals(1, log.getListSize());
        log.setCallLogFilterType(ECallLogFilterType.ALL);
        assertEquals(3, log.getListSize());

        log.deleteAllLog();
        assertEquals(0, log.getListSize());
        // With the log empty, there is no last dialled item.
        assertNull(log.getLastDialedItem());
    }
}
