// Stand-in for the Rendator SDK's native engine: a loopback network inside the process. It keeps
// the state of phones, accounts, calls and the rest, answers requests, and queues the events that
// the requests cause. Each module's commands are handled by one Engine.Part.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

import java.util.HashMap;
import java.util.Map;

final class Engine {

    /** The engine side of one SDK module. */
    interface Part {
        Object process(Message.Api api);
    }

    private static int sNextHandle = 1;
    private static Message.Events sEvents = new Message.Events();
    private static final Map<String, Part> sParts = new HashMap<String, Part>();

    private Engine() {
    }

    static synchronized int newHandle() {
        return sNextHandle++;
    }

    private static synchronized Part part(String module) {
        if (sParts.isEmpty()) {
            sParts.put("Phone", new LoopbackPhone());
            sParts.put("Sip", new LoopbackSip());
            sParts.put("Media", new LoopbackMedia());
            sParts.put("Presence", new LoopbackPresence());
            sParts.put("Xmpp", new LoopbackXmpp());
            sParts.put("Services", new LoopbackServices());
        }
        return sParts.get(module);
    }

    static Object process(Message.Api api) {
        if (api.jsonApiClient != null) {
            return LoopbackPhone.jsonApi(api);
        }
        final Part part = api.module == null ? null : part(api.module);
        if (part == null) {
            LoopbackPhone.error(api.phoneHandle, String.valueOf(api.module), "module not available: " + api.command);
            return null;
        }
        LoopbackPhone.log(api);
        return part.process(api);
    }

    static boolean isAvailable(Message.Api api) {
        return api.jsonApiClient != null || (api.module != null && part(api.module) != null);
    }

    /** Queues an event for the SDK object with the given handle; owner is the object it belongs to. */
    static synchronized void emit(String module, int handle, int owner, Object event) {
        sEvents.events.add(new Message.Event(module, handle, owner, event));
    }

    static synchronized Message.Events takeEvents() {
        final Message.Events events = sEvents;
        sEvents = new Message.Events();
        return events;
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    static boolean bool(Object o) {
        return o instanceof Boolean && (Boolean) o;
    }
}
