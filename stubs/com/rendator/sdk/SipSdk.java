// Stand-in for the Rendator SDK: entry point of the SDK's Java layer. Requests go to the in-process
// loopback engine (Engine); the events they cause are delivered on the main looper, after the call
// that caused them has returned, through HandlerDispatcher.
package com.rendator.sdk;

import android.os.Handler;
import android.os.Looper;

import com.rendator.sdk.pb.Message;

import java.util.HashMap;
import java.util.Map;

public final class SipSdk {

    private static final Map<Integer, Object> sObjects = new HashMap<Integer, Object>();
    private static Handler sMainHandler;

    private SipSdk() {
    }

    /** Runs one request on the engine and queues the event batch it produced for the main looper. */
    public static Message.Result send(Message.Api api) {
        final Message.Events events;
        final Message.Result result = new Message.Result();
        synchronized (SipSdk.class) {
            result.handle = Engine.newHandle();
            result.value = Engine.process(api);
            events = Engine.takeEvents();
        }
        if (!events.events.isEmpty()) {
            post(events);
        }
        return result;
    }

    private static synchronized void post(final Message.Events events) {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                HandlerDispatcher.dispatch(events);
            }
        });
    }

    /** Builds a request for a module command and returns the value the engine gave back. */
    public static Object call(String module, String command, int handle, Object... args) {
        final Message.Api api = new Message.Api();
        api.module = module;
        api.command = command;
        api.handle = handle;
        api.args = args;
        return send(api).value;
    }

    public static int callInt(String module, String command, int handle, Object... args) {
        final Object value = call(module, command, handle, args);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** SDK objects by handle, so that dispatchers find the object an event is for. */
    public static synchronized void register(int handle, Object object) {
        sObjects.put(handle, object);
    }

    public static synchronized Object find(int handle) {
        return sObjects.get(handle);
    }

    public static synchronized void unregister(int handle) {
        sObjects.remove(handle);
    }
}
