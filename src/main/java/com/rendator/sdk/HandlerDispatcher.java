/*
 * Passes each Message.Events batch to every module dispatcher that could be loaded. When the class
 * loads, the static block looks up each listed simple name in this class's own package by
 * reflection and creates it with its no-argument constructor. A name is skipped when its class is
 * missing, cannot be instantiated or cannot be accessed. After that the list does not change, and
 * dispatch calls the loaded dispatchers in list order.
 */
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* package */ final class HandlerDispatcher {

    interface ModuleDispatcher {
        void dispatch(Message.Events events);
    }

    /**
     * Filled only by the static initialiser, so its order matches the order of the name list for
     * the classes that loaded.
     */
    private static List<ModuleDispatcher> DISPATCHERS = new ArrayList<ModuleDispatcher>();

    static {
        for (String dispatcher : Arrays.asList("SipAccountDispatcher",
                                               "SipAudioDispatcher",
                                               "SipChatDispatcher",
                                               "SipConversationDispatcher",
                                               "SipFileTransferDispatcher",
                                               "SipInstantMessageDispatcher",
                                               "SipMwiDispatcher",
                                               "SipPhoneDispatcher",
                                               "SipPresenceDispatcher",
                                               "SipVideoDispatcher",
                                               "WebCallDispatcher",
                                               "XmppAccountDispatcher",
                                               "XmppChatDispatcher",
                                               "XmppRosterDispatcher",
                                               "CpLicensingDispatcher",
                                               "CpRecordingDispatcher",
                                               "RcsCapabilityDispatcher",
                                               "SipConferenceDispatcher",
                                               "SipBusyLampFieldDispatcher",
                                               "SipScaDispatcher",
                                               "XmppVCardDispatcher",
                                               "XmppFileTransferDispatcher",
                                               "XmppMultiUserChatDispatcher",
                                               "SipEventSubscriptionDispatcher",
                                               "SipRemoteSyncDispatcher",
                                               "SipGenbandSopiDispatcher",
                                               "SipWatcherInfoDispatcher",
                                               "SipVccsAccountDispatcher",
                                               "SipVccsConferenceDispatcher",
                                               "SipNotificationServiceDispatcher",
                                               "StrettoProvisioningDispatcher",
                                               "SipLdapDispatcher")) {
            try {
                final
                Class<?> clazz = Class.forName(HandlerDispatcher.class.getPackage().getName() + "." + dispatcher);

                try {
                    // The class must implement ModuleDispatcher and have a no-argument constructor
                    // that can be reached.
                    DISPATCHERS.add((ModuleDispatcher) clazz.newInstance());
                } catch (InstantiationException e) {
                    // don't add the dispatcher
                } catch (IllegalAccessException e) {
                    // don't add the dispatcher
                }
            } catch (ClassNotFoundException e) {
                // don't add the dispatcher
            }
        }
    }

    /**
     * Has no instances, because all of its behaviour is static.
     */
    private HandlerDispatcher() {
        // private constructor
    }

    public static void dispatch(Message.Events events) {
        for (ModuleDispatcher dispatcher : DISPATCHERS) {
            // Every dispatcher gets the same events object in turn, so a dispatcher later in the
            // list sees any change an earlier one makes to it.
            dispatcher.dispatch(events);
        }
    }
}
