/*
 * Writes two migration reply types to a Parcel and reads them back through their CREATORs,
 * checking each field, including one left null. The round trip writes, rewinds to the start, reads
 * and then recycles the Parcel.
 */
package com.lanvino.common.controller.migrate;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The migration reads the remote app's replies back from a Parcel in the order they were written. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MigrateUtilTest {

    @Test
    public void repliesSurviveTheParcel() {
        MigrateUtil.DiscoverResponse discover = new MigrateUtil.DiscoverResponse();
        // The session key comes from a freshly generated session id and is compared as read back.
        discover.sessionKey = MigrateUtil.generateSessionKey(MigrateUtil.generateSessionId());
        discover.appRevision = "3.8.2";
        discover.settingsVersion = 7;
        discover.accountsVersion = 3;
        MigrateUtil.DiscoverResponse discoverRead = roundTrip(discover, MigrateUtil.DiscoverResponse.CREATOR);
        assertEquals(discover.sessionKey, discoverRead.sessionKey);
        assertEquals("3.8.2", discoverRead.appRevision);
        assertEquals(7, discoverRead.settingsVersion);
        assertEquals(3, discoverRead.accountsVersion);

        MigrateUtil.GetSettingsResponse setting = new MigrateUtil.GetSettingsResponse();
        setting.setting = "Ringtone";
        setting.value = new String[] {"a", "b"};
        MigrateUtil.GetSettingsResponse settingRead = roundTrip(setting, MigrateUtil.GetSettingsResponse.CREATOR);
        assertEquals("Ringtone", settingRead.setting);
        // The type field is never set, so this checks that a null survives the Parcel.
        assertNull(settingRead.type);
        assertArrayEquals(new String[] {"a", "b"}, settingRead.value);
    }

    private static <T> T roundTrip(android.os.Parcelable value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Without the rewind, createFromParcel would start reading at the end of the written data.
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        // The Parcel goes back to the pool only after the object has been read from it.
        parcel.recycle();
        return read;
    }
}
