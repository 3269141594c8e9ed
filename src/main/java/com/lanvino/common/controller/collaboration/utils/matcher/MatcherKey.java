package com.lanvino.common.controller.collaboration.utils.matcher;

import android.support.annotation.Nullable;

public class MatcherKey {
    @Nullable
    public String xmppJid = null;
    @Nullable
    public String sipNumber = null;

    /**
     * Null-aware comparison: true only when both strings hold equal text; a null matches nothing.
     */
    private boolean equals(@Nullable String s1, @Nullable String s2) {
        return s1 != null && s1.equals(s2);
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
        // Keys may be equal through either field alone, so only a constant hash stays consistent
        // with equals.
        return 0;
    }

    @Override
    public String toString() {
        final String format = "{[SIP:%s],[XMPP:%s]}";
        return String.format(format, sipNumber, xmppJid);
    }
}
