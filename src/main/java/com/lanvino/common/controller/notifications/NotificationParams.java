/*
 * Holds the settings for building one notification and carries them across a Parcel. writeToParcel
 * and the Parcel constructor must list the fields in the same order, because reads are positional.
 * Only intentAction through defaults are transferred. After a round trip, avatar, notificationID,
 * dataID and the chat-related fields come back at their initial values. The nested enum parcels
 * itself as its ordinal.
 */
package com.lanvino.common.controller.notifications;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.R;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;

import java.util.HashMap;
import java.util.List;

public class NotificationParams implements Parcelable {

    public String intentAction = null;
    /**
     * Preset to the ic_stat_notify_notregistered drawable until a caller sets another icon.
     */
    public int iconResId = R.drawable.ic_stat_notify_notregistered;
    public String tickerText = null;
    public String contentTitle = null;
    public String contentText = null;
    public String secondaryText = null;
    public long now = 0; // todo check if needed
    public ENotificationType type = null;
    public int count = 0;
    public int flags = 0;
    public boolean soundVibration; // todo check if needed
    public int priority = 0;
    public PendingIntent intent = null;
    public int primaryColour = 0;
    public Uri sound = null;
    public int defaults = 0;
    /**
     * This field and the two IDs below are not parcelled, so a copy rebuilt from a Parcel has
     * avatar null and both IDs 0.
     */
    public Bitmap avatar = null;
    public int notificationID = 0;
    public long dataID = 0;

    // Not written to the parcel
    public boolean isGroupChat;
    public HashMap<ImSession, List<InstantMessage>> map;
    public ImSession imSession;
    public InstantMessage im;
    public List<InstantMessage> groupChat;
    public boolean isSnoozed;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(intentAction);
        dest.writeInt(iconResId);
        dest.writeString(tickerText);
        dest.writeString(contentTitle);
        dest.writeString(contentText);
        dest.writeString(secondaryText);
        dest.writeLong(now); // todo check if needed
        // Here flags is the method parameter, which is passed on to the nested parcelable writes.
        dest.writeParcelable(type, flags);
        dest.writeInt(count);
        // this selects the field, which the parameter flags shadows inside this method.
        dest.writeInt(this.flags);
        // Stored as a byte, 1 for true; the reader counts any nonzero byte as true.
        dest.writeByte((byte) (soundVibration ? 1 : 0)); // todo check if needed
        dest.writeInt(priority);
        dest.writeParcelable(intent, flags);
        dest.writeInt(primaryColour);
        dest.writeParcelable(sound, flags);
        dest.writeInt(defaults);
    }

    public static final Parcelable.Creator<NotificationParams> CREATOR = new Parcelable.Creator<NotificationParams>() {
        public NotificationParams createFromParcel(Parcel in) {
            return new NotificationParams(in);
        }

        public NotificationParams[] newArray(int size) {
            return new NotificationParams[size];
        }
    };

    public NotificationParams() {
    }

    /**
     * Reads each value in exactly the order writeToParcel wrote it; changing one side alone shifts
     * every later field.
     */
    public NotificationParams(Parcel in) {
        intentAction = in.readString();
        iconResId = in.readInt();
        tickerText = in.readString();
        contentTitle = in.readString();
        contentText = in.readString();
        secondaryText = in.readString();
        now = in.readLong();
        // Each nested parcelable is read with its own class's loader so its CREATOR can be found.
        type = in.readParcelable(ENotificationType.class.getClassLoader());
        count = in.readInt();
        flags = in.readInt();
        soundVibration = in.readByte() != 0;
        priority = in.readInt();
        intent = in.readParcelable(PendingIntent.class.getClassLoader());
        primaryColour = in.readInt();
        sound = in.readParcelable(Uri.class.getClassLoader());
        defaults = in.readInt();
    }

    @SuppressLint("ParcelCreator")
    public enum ENotificationType implements Parcelable {
        Ongoing, Call, MissedCall, VoiceMail, UnreadIM, UnreadSMS, ContactSync, RemoteDebug, XmppSubscRequest;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, so reordering or inserting constants changes how
            // parcelled values decode.
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<ENotificationType> CREATOR = new Parcelable.Creator<ENotificationType>() {
            public ENotificationType createFromParcel(Parcel in) {
                // Indexes values() by the stored ordinal: 2 decodes to MissedCall, and a number
                // outside 0 to 8 throws ArrayIndexOutOfBoundsException.
                return ENotificationType.values()[in.readInt()];
            }

            public ENotificationType[] newArray(int size) {
                return new ENotificationType[size];
            }
        };
    }
}
