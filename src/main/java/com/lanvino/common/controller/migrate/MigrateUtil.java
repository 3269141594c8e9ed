/*
 * Makes random session identifiers and keys, and defines two Parcelable records that the remote
 * app returns in reply bundles. DiscoverResponse carries the session key and version data, and
 * GetSettingsResponse carries one setting's type and serialized value. Each record's parcel
 * constructor reads its fields in the same order that writeToParcel writes them.
 */
package com.lanvino.common.controller.migrate;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.UUID;

public class MigrateUtil {

    /**
     * A 130-bit random value in base 32 uses 5 bits per digit, so it has at most 26 characters
     * drawn from 0-9 and a-v. It can be shorter, because leading zeros are not printed. The
     * sessionId parameter is not read.
     */
    static String generateSessionKey(String sessionId) {
        // generate session key from a self-seeded secure random
        SecureRandom random = new SecureRandom();

        // it is 130bit random number encoded by [0-9][a-v] in base 32
        return new BigInteger(130, random).toString(32);
    }

    static String generateSessionId() {
        // A random UUID string has 36 characters, and removing its four hyphens leaves 32 hex
        // characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * The reply to the discover request. sessionKey is read by every later request, while the
     * other fields are only carried along.
     */
    public static class DiscoverResponse implements Parcelable {

        public String sessionKey;
        public String appRevision;
        public int settingsVersion;
        public int accountsVersion;

        public DiscoverResponse() {
        }

        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.sessionKey);
            dest.writeString(this.appRevision);
            dest.writeInt(this.settingsVersion);
            dest.writeInt(this.accountsVersion);
        }

        /**
         * Reads the fields in the same order that writeToParcel writes them. Changing the order in
         * one method without the other would mix up the fields.
         */
        protected DiscoverResponse(Parcel in) {
            this.sessionKey = in.readString();
            this.appRevision = in.readString();
            this.settingsVersion = in.readInt();
            this.accountsVersion = in.readInt();
        }

        public static final Parcelable.Creator<DiscoverResponse> CREATOR = new Parcelable.Creator<DiscoverResponse>() {
            public DiscoverResponse createFromParcel(Parcel source) {
                return new DiscoverResponse(source);
            }

            public DiscoverResponse[] newArray(int size) {
                return new DiscoverResponse[size];
            }
        };
    }

    /**
     * One entry of the settings reply. A null type marks a setting that the remote app does not
     * have, and value holds the serialized setting value.
     */
    public static class GetSettingsResponse implements Parcelable {
        public String setting;
        public String type;
        public String[] value;

        public GetSettingsResponse() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.setting);
            dest.writeString(this.type);
            dest.writeStringArray(this.value);
        }

        /**
         * The field order must match writeToParcel: setting, then type, then the value array.
         */
        protected GetSettingsResponse(Parcel in) {
            this.setting = in.readString();
            this.type = in.readString();
            this.value = in.createStringArray();
        }

        public static final Parcelable.Creator<GetSettingsResponse> CREATOR = new Parcelable.Creator<GetSettingsResponse>() {
            public GetSettingsResponse createFromParcel(Parcel source) {
                return new GetSettingsResponse(source);
            }

            public GetSettingsResponse[] newArray(int size) {
                return new GetSettingsResponse[size];
            }
        };
    }

}
