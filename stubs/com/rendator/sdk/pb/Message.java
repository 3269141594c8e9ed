// Stand-in for the Rendator SDK: the request, result and event-batch containers that the SDK's Java
// layer exchanges with the loopback engine (SipSdk.send). Plain messages with public fields.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public interface Message {

    /**
     * One request. Modules other than the JSON API client name their module and command and pass
     * the command's arguments in order; handle is the target object (phone, account, ...).
     */
    class Api {
        public com.rendator.sdk.pb.nano.Jsonapiclient.JsonApiClientApi jsonApiClient;
        public String module;
        public String command;
        public int phoneHandle;
        public int handle;
        public Object[] args = new Object[0];
    }

    /** Result of a request: the command handle, and the value the command produced, if any. */
    class Result {
        public int handle;
        public Object value;
    }

    /** One event for one SDK object: module name, the object's handle, the handle of the object it belongs to, and the nano event message. */
    class Event {
        public String module;
        public int handle;
        public int owner;
        public Object event;

        public Event(String module, int handle, int owner, Object event) {
            this.module = module;
            this.handle = handle;
            this.owner = owner;
            this.event = event;
        }
    }

    /** A batch of events, dispatched together. */
    class Events {
        public final List<Event> events = new ArrayList<Event>();
    }
}
