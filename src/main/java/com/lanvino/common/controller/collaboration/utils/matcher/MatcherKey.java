package com.lanvino.common.controller.collaboration.utils.matcher;

import android.support.annotation.Nullable;

public class MatcherKey {
    @Nullable
    public String xmppJid = null;
    @Nullable
    public String sipNumber = null;

    /**
     * Null-aware comparison: true when both strings are null or both hold equal text.
     */
    private boolean equals(@Nullable String s1, @Nullable String s2) {
        return s1 == null && s2 == null ||
                s1 != null && s2 != null && s1.equals(s2);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;

        if (obj instanceof MatcherKey) {
            final MatcherKey other = (MatcherKey) obj;
            // Keys count as equal when either the SIP numbers or the XMPP JIDs match under the
            // rule above.
            result = equals(other.sipNumber, sipNumber) ||
                    equals(other.xmppJid, xmppJid);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // String.valueOf turns a null field into "null", so null fields hash without throwing.
        return String.valueOf(xmppJid).hashCode() ^ String.valueOf(sipNumber).hashCode();
    }

    @Override
    public String toString() {
        final String format = "{[SIP:%s],[XMPP:%s]}";
        return String.format(format, sipNumber, xmppJid);
    }
}
