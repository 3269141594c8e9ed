// Stand-in for the Rendator SDK's native engine: the phone part of the loopback engine (phone-wide
// switches, native log, media stack settings, the JSON API client connection).
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Media;
import com.rendator.sdk.pb.nano.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps per-handle phone state in a static insertion-ordered map: "create" allocates a handle
 * through Engine, and each other command looks up that state. An unknown handle or command raises
 * an error event and returns null. Setter commands store a flag or the media settings and return
 * null, and "end" also tells LoopbackSip that the phone ended. log and error reach phones through
 * Engine.emit, and error falls back to every phone when the handle matches none.
 */
final class LoopbackPhone implements Engine.Part {

    static final String VERSION = "loopback-engine 1.0";
    private static final int LOG_INFO = 4;

    /** Engine state of one phone. */
    static final class PhoneState {
        final int handle;
        final String instanceId = UUID.randomUUID().toString();
        boolean logging;
        int logLevel = LOG_INFO;
        boolean backgrounding;
        boolean networkChange;
        boolean ended;
        boolean cameraGranted;
        boolean musicOnHold;
        Media.MediaStackSettings mediaSettings;
        String jsonServerUri;

        PhoneState(int handle) {
            this.handle = handle;
        }
    }

    static final Map<Integer, PhoneState> sPhones = new LinkedHashMap<Integer, PhoneState>();


    static PhoneState phone(int handle) {
        return sPhones.get(handle);
    }

    @Override
    public Object process(Message.Api api) {
        final Object[] a = api.args;
        if ("create".equals(api.command)) {
            final int handle = Engine.newHandle();
            sPhones.put(handle, new PhoneState(handle));
            return handle;
        }
        final PhoneState p = sPhones.get(api.handle);
        if (p == null) {
            error(api.handle, "Phone", "no such phone: " + api.handle);
            return null;
        }
        switch (api.command) {
            case "version":
                return VERSION;
            case "instanceId":
                return p.instanceId;
            case "certificateDetails":
                // the loopback network uses no TLS, so there is no server certificate to describe
                return "";
            case "logging":
                p.logging = Engine.bool(a[0]);
                return null;
            case "logLevel":
                p.logLevel = Engine.num(a[0]);
                return null;
            case "backgrounding":
                p.backgrounding = Engine.bool(a[0]);
                return null;
            case "networkChange":
                p.networkChange = Engine.bool(a[0]);
                return null;
            case "permissions": {
                final String[] permissions = (String[]) a[0];
                final int[] results = (int[]) a[1];
                for (int i = 0; permissions != null && results != null && i < permissions.length && i < results.length; i++) {
                    if ("android.permission.CAMERA".equals(permissions[i])) {
                        p.cameraGranted = results[i] == 0;
                    }
                }
                return null;
            }
            case "end":
                p.ended = true;
                LoopbackSip.phoneEnded(p.handle);
                return null;
            case "mediaSettings":
                return p.mediaSettings;
            case "initMedia":
            case "updateMedia":
                p.mediaSettings = (Media.MediaStackSettings) a[0];
                return null;
            case "moh":
                p.musicOnHold = Engine.bool(a[0]);
                return null;
            default:
                error(p.handle, "Phone", "unknown command " + api.command);
                return null;
        }
    }

    /** The JSON API client: keeps the server it is connected to, per phone. */
    static Object jsonApi(Message.Api api) {
        final PhoneState p = sPhones.get(api.jsonApiClient.phoneHandle);
        if (p == null) {
            return null;
        }
        if (api.jsonApiClient.connect != null) {
            p.jsonServerUri = api.jsonApiClient.connect.serverUri;
        } else if (api.jsonApiClient.shutdown != null) {
            p.jsonServerUri = null;
        }
        return null;
    }

    /** Writes a request into the native log of every phone that has logging on. */
    static void log(Message.Api api) {
        for (PhoneState p : new ArrayList<PhoneState>(sPhones.values())) {
            if (p.logging && p.logLevel >= LOG_INFO && !"Phone".equals(api.module)) {
                final Phone.PhoneEvents.PhoneLogEvent e = new Phone.PhoneEvents.PhoneLogEvent();
                e.level = LOG_INFO;
                e.subsystem = "SDK:" + api.module;
                e.logMessage = api.module + "." + api.command + " handle=" + api.handle;
                Engine.emit("SipPhone", p.handle, p.handle, e);
            }
        }
    }

    /** Reports an error to the given phone, or to every phone when the handle is not a phone's. */
    static void error(int phoneHandle, String module, String text) {
        final List<PhoneState> targets = new ArrayList<PhoneState>();
        if (sPhones.containsKey(phoneHandle)) {
            targets.add(sPhones.get(phoneHandle));
        } else {
            targets.addAll(sPhones.values());
        }
        for (PhoneState p : targets) {
            final Phone.PhoneEvents.PhoneErrorEvent e = new Phone.PhoneEvents.PhoneErrorEvent();
            e.sourceModule = module;
            e.errorText = text;
            Engine.emit("SipPhone", p.handle, p.handle, e);
        }
    }
}
