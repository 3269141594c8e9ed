/*
 * Describes one conference participant: its id, name, SIP number, XMPP address, label,
 * capabilities and state flags. Two entries count as the same participant when any one identifier
 * matches. equals chooses which identifiers to compare according to which ones are null. hashCode
 * returns a constant for every entry.
 */
package com.lanvino.common.uireusable.datatypes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ParticipantListItemData {

    public int id;
    @NonNull public String name;
    @Nullable public String sipNumber;
    @Nullable public String xmppJid;
    @Nullable public String label;
    public boolean isCallCapable;
    public boolean isVideoCapable;
    public boolean isScreenShareCapable;
    public boolean isChatCapable;
    public boolean isRecording;
    public boolean isPresenting;
    public boolean isDesignated;

    public ParticipantListItemData(int id, @Nullable String sipNumber, @NonNull String name, @Nullable String xmppJid,
                                   @Nullable String label, boolean isCallCapable, boolean isVideoCapable,
                                   boolean isScreenShareCapable, boolean isChatCapable, boolean isRecording,
                                   boolean isPresenting, boolean isDesignated) {
        this.id = id;
        this.name = name;
        this.sipNumber = sipNumber;
        this.xmppJid = xmppJid;
        this.label = label;
        this.isCallCapable = isCallCapable;
        this.isVideoCapable = isVideoCapable;
        this.isScreenShareCapable = isScreenShareCapable;
        this.isChatCapable = isChatCapable;
        this.isRecording = isRecording;
        this.isPresenting = isPresenting;
        this.isDesignated = isDesignated;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;

        if(o instanceof ParticipantListItemData) {
            final ParticipantListItemData that = (ParticipantListItemData) o;

            // If either side lacks a SIP number, entries match on id, XMPP address or name. If
            // both have a SIP number but either lacks an XMPP address, they match on id, SIP
            // number or name. Otherwise they match on id, SIP number or XMPP address. Example: ids
            // 3 and 7 with the same SIP number and different XMPP addresses are equal.
            if(that.sipNumber == null || this.sipNumber == null) {
                if(!(this.id == that.id || equals(that.xmppJid, this.xmppJid)
                        || equals(that.name, this.name))) {
                } else {
                    equals = true;
                }
            } else if(that.xmppJid == null || this.xmppJid == null) {
                if(!(this.id == that.id || equals(that.sipNumber, this.sipNumber)
                        || equals(that.name, this.name))) {
                } else {
                    equals = true;
                }
            } else {
                if(!(this.id == that.id || equals(that.sipNumber, this.sipNumber)
                        || equals(that.xmppJid, this.xmppJid))) {
                } else {
                    equals = true;
                }

            }
        }

        return equals;
    }

    /**
     * Two nulls count as a match, so in the first branch two entries that both lack an XMPP
     * address are equal whatever their ids and names.
     */
    private boolean equals(@Nullable final String left, @Nullable final String right) {
        return (left == null && right == null) || (left != null && right != null && left.equals(right));
    }

    /**
     * Returns the same value for every item. Since equals matches on any one identifier, items
     * that are equal may differ in every field, so no field can affect the hash.
     */
    @Override
    public int hashCode() {
        return 0;
    }
}
