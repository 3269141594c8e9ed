// Stand-in for the Rendator SDK: a local conference that bridges the conversations added to it.
package com.rendator.sdk;

import java.util.ArrayList;
import java.util.List;

public class SipConference {

    private final int mHandle;
    private final List<SipConversation> mConversations = new ArrayList<SipConversation>();

    SipConference(int handle) {
        mHandle = handle;
    }

    public int handle() {
        return mHandle;
    }

    /** Bridges the conversation into the conference; a held conversation is resumed. */
    public void addConversation(SipConversation conversation) {
        mConversations.add(conversation);
        SipSdk.call("Sip", "conference", conversation.handle(), mHandle);
    }

    public void removeConversation(SipConversation conversation) {
        mConversations.remove(conversation);
        SipSdk.call("Sip", "conference", conversation.handle(), 0);
    }

    /** Ends every conversation of the conference. */
    public void end() {
        for (SipConversation c : new ArrayList<SipConversation>(mConversations)) {
            c.end();
        }
        mConversations.clear();
    }
}
