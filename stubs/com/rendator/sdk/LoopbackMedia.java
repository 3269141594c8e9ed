// Stand-in for the Rendator SDK's native engine: the media part of the loopback engine (audio and
// video devices and codecs, sounds, call recording) and the licence check, which the stand-in's
// licence server always refuses.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Audio;
import com.rendator.sdk.pb.nano.Conversation;
import com.rendator.sdk.pb.nano.Licensing;
import com.rendator.sdk.pb.nano.Video;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LoopbackMedia implements Engine.Part {

    /** One codec the media stack supports, with the configuration the app gives it. */
    static final class Codec {
        final int id;
        final String name;
        int payloadType;
        final int clockRate;
        boolean enabled;
        int priority;
        boolean hwEncode;
        boolean hwDecode;

        Codec(int id, String name, int payloadType, int clockRate, boolean enabled, int priority) {
            this.id = id;
            this.name = name;
            this.payloadType = payloadType;
            this.clockRate = clockRate;
            this.enabled = enabled;
            this.priority = priority;
        }
    }

    static final class MediaState {
        final Map<Integer, Codec> audioCodecs = new LinkedHashMap<Integer, Codec>();
        final Map<Integer, Codec> videoCodecs = new LinkedHashMap<Integer, Codec>();
        final Map<String, Object> options = new HashMap<String, Object>();
        Audio.GainSettings gain;
        Audio.AudioDeviceInfo captureDevice;
        Video.VideoDeviceInfo camera;
        boolean micMuted;
        boolean capturing;
        int captureOrientation;
        int width = 640;
        int height = 480;
        Integer localTarget;
        Integer incomingTarget;
        final Map<Integer, String> sounds = new HashMap<Integer, String>();

        MediaState() {
            // the codecs of the media stack; G.711 is on until the app configures its own choice
            add(audioCodecs, new Codec(1, "OPUS", 120, 48000, false, 0));
            add(audioCodecs, new Codec(2, "G.722", 9, 16000, false, 0));
            add(audioCodecs, new Codec(3, "SILK Wideband", 116, 16000, false, 0));
            add(audioCodecs, new Codec(4, "AMR Wideband", 119, 16000, false, 0));
            add(audioCodecs, new Codec(5, "SILK Super-Wideband", 118, 24000, false, 0));
            add(audioCodecs, new Codec(6, "G.711 u-law", 0, 8000, true, 2));
            add(audioCodecs, new Codec(7, "G.711 a-law", 8, 8000, true, 1));
            add(audioCodecs, new Codec(8, "iLBC", 97, 8000, false, 0));
            add(audioCodecs, new Codec(9, "G.729", 18, 8000, false, 0));
            add(audioCodecs, new Codec(10, "SILK Narrowband", 117, 8000, false, 0));
            add(audioCodecs, new Codec(11, "SPEEX Wideband", 99, 16000, false, 0));
            add(audioCodecs, new Codec(12, "SPEEX Narrowband", 98, 8000, false, 0));
            add(audioCodecs, new Codec(13, "GSM", 3, 8000, false, 0));
            add(videoCodecs, new Codec(21, "H.264", 125, 90000, true, 2));
            add(videoCodecs, new Codec(22, "VP8", 100, 90000, true, 1));
        }

        private static void add(Map<Integer, Codec> map, Codec codec) {
            map.put(codec.id, codec);
        }
    }

    /** The device lists of the loopback device: earpiece and loudspeaker; front and back camera. */
    private static final Object[][] AUDIO_DEVICES = {{1, "Earpiece", 1}, {2, "Speaker", 2}};
    private static final int[][] CAMERAS = {{1, 270}, {0, 90}};

    static final class Licence {
        final int handle;
        final int phone;
        Licensing.LicensingApi.LicensingClientSettings settings;

        Licence(int handle, int phone) {
            this.handle = handle;
            this.phone = phone;
        }
    }

    static final class Recording {
        final int handle;
        final int phone;
        final String path;
        final List<Integer> conversations = new ArrayList<Integer>();
        long startedAt;
        long recordedMs;

        Recording(int handle, int phone, String path) {
            this.handle = handle;
            this.phone = phone;
            this.path = path;
        }
    }

    static final Map<Integer, MediaState> sMedia = new HashMap<Integer, MediaState>();
    static final Map<Integer, Licence> sLicences = new HashMap<Integer, Licence>();
    static final Map<Integer, Recording> sRecordings = new HashMap<Integer, Recording>();


    static MediaState media(int phone) {
        MediaState m = sMedia.get(phone);
        if (m == null) {
            m = new MediaState();
            sMedia.put(phone, m);
        }
        return m;
    }

    private static Codec best(Map<Integer, Codec> codecs) {
        Codec best = null;
        for (Codec c : codecs.values()) {
            if (c.enabled && (best == null || c.priority > best.priority)) {
                best = c;
            }
        }
        return best;
    }

    /** The audio codec calls use: the enabled codec with the highest priority, or null when none is enabled. */
    static Conversation.AudioCodec negotiatedAudio(int phone) {
        final Codec c = best(media(phone).audioCodecs);
        if (c == null) {
            return null;
        }
        final Conversation.AudioCodec a = new Conversation.AudioCodec();
        a.plname = c.name;
        a.plfreq = c.clockRate;
        return a;
    }

    static Conversation.VideoCodec negotiatedVideo(int phone) {
        final MediaState m = media(phone);
        final Codec c = best(m.videoCodecs);
        if (c == null) {
            return null;
        }
        final Conversation.VideoCodec v = new Conversation.VideoCodec();
        v.plname = c.name;
        v.width = m.width;
        v.height = m.height;
        v.maxFramerate = 30;
        v.hadwareAccelerated = c.hwEncode;
        return v;
    }

    @Override
    public Object process(Message.Api api) {
        final Object[] a = api.args;
        final String cmd = api.command;
        if (cmd.startsWith("recorder")) {
            return recording(api);
        }
        if (cmd.startsWith("licence")) {
            return licensing(api);
        }
        final MediaState m = media(api.handle);
        switch (cmd) {
            case "audioCodecList": {
                final Audio.AudioEvents.AudioCodecListUpdatedEvent e = new Audio.AudioEvents.AudioCodecListUpdatedEvent();
                for (Codec c : m.audioCodecs.values()) {
                    final Audio.AudioCodecInfo i = new Audio.AudioCodecInfo();
                    i.id = c.id;
                    i.codecName = c.name;
                    i.payloadType = c.payloadType;
                    e.codecInfo.add(i);
                }
                Engine.emit("SipAudio", api.handle, api.handle, e);
                return null;
            }
            case "audioDeviceList": {
                final Audio.AudioEvents.AudioDeviceListUpdatedEvent e = new Audio.AudioEvents.AudioDeviceListUpdatedEvent();
                for (Object[] d : AUDIO_DEVICES) {
                    final Audio.AudioDeviceInfo i = new Audio.AudioDeviceInfo();
                    i.id = (Integer) d[0];
                    i.friendlyName = (String) d[1];
                    i.role = (Integer) d[2];
                    e.deviceInfo.add(i);
                }
                Engine.emit("SipAudio", api.handle, api.handle, e);
                return null;
            }
            case "audioCodecEnabled":
            case "audioCodecPriority":
            case "audioCodecPayloadType":
            case "videoCodecEnabled":
            case "videoCodecPriority":
            case "videoCodecPayloadType":
            case "videoCodecHwEncode":
            case "videoCodecHwDecode": {
                final Codec c = (cmd.startsWith("audio") ? m.audioCodecs : m.videoCodecs).get(Engine.num(a[0]));
                if (c == null) {
                    LoopbackPhone.error(api.handle, "Media", cmd + ": no codec " + a[0]);
                } else if (cmd.endsWith("Enabled")) {
                    c.enabled = Engine.bool(a[1]);
                } else if (cmd.endsWith("Priority")) {
                    c.priority = Engine.num(a[1]);
                } else if (cmd.endsWith("PayloadType")) {
                    c.payloadType = Engine.num(a[1]);
                } else if (cmd.endsWith("HwEncode")) {
                    c.hwEncode = Engine.bool(a[1]);
                } else {
                    c.hwDecode = Engine.bool(a[1]);
                }
                return null;
            }
            case "captureDevice":
                m.captureDevice = (Audio.AudioDeviceInfo) a[0];
                return null;
            case "gain":
                m.gain = (Audio.GainSettings) a[0];
                return null;
            case "micMute": {
                m.micMuted = Engine.bool(a[0]);
                final Audio.AudioEvents.AudioDeviceVolumeEvent e = new Audio.AudioEvents.AudioDeviceVolumeEvent();
                e.micMuted = m.micMuted;
                Engine.emit("SipAudio", api.handle, api.handle, e);
                return null;
            }
            case "option":
                m.options.put(Engine.str(a[0]), a.length > 2 ? new Object[]{a[1], a[2]} : a[1]);
                return null;
            case "playSound":
                return playSound(api.handle, m, Engine.str(a[1]), Engine.bool(a[2]));
            case "stopPlaySound":
                m.sounds.remove(Engine.num(a[0]));
                return null;
            case "videoDeviceList": {
                final Video.VideoEvents.VideoDeviceListUpdatedEvent e = new Video.VideoEvents.VideoDeviceListUpdatedEvent();
                for (int[] d : CAMERAS) {
                    final Video.VideoDeviceInfo i = new Video.VideoDeviceInfo();
                    i.cameraIndex = d[0];
                    i.orientation = d[1];
                    e.deviceInfo.add(i);
                }
                Engine.emit("SipVideo", api.handle, api.handle, e);
                return null;
            }
            case "videoCodecList": {
                final Video.VideoEvents.VideoCodecListUpdatedEvent e = new Video.VideoEvents.VideoCodecListUpdatedEvent();
                for (Codec c : m.videoCodecs.values()) {
                    final Video.VideoCodecInfo i = new Video.VideoCodecInfo();
                    i.id = c.id;
                    i.codecName = c.name;
                    i.payloadType = c.payloadType;
                    e.codecInfo.add(i);
                }
                Engine.emit("SipVideo", api.handle, api.handle, e);
                return null;
            }
            case "camera":
                m.camera = (Video.VideoDeviceInfo) a[0];
                return null;
            case "cameraOrientation":
                m.captureOrientation = Engine.num(a[0]);
                return null;
            case "resolution":
                m.width = Engine.num(a[0]);
                m.height = Engine.num(a[1]);
                return null;
            case "renderSurface":
                return Engine.newHandle();
            case "localTarget":
                m.localTarget = (Integer) a[0];
                return null;
            case "incomingTarget":
                m.incomingTarget = (Integer) a[0];
                return null;
            case "unregisterTarget":
                if (a[0] != null && a[0].equals(m.localTarget)) {
                    m.localTarget = null;
                }
                if (a[0] != null && a[0].equals(m.incomingTarget)) {
                    m.incomingTarget = null;
                }
                return null;
            case "capture": {
                final LoopbackPhone.PhoneState p = LoopbackPhone.phone(api.handle);
                m.capturing = Engine.bool(a[0]) && p != null && p.cameraGranted;
                return m.capturing;
            }
            default:
                LoopbackPhone.error(api.handle, "Media", "unknown command " + cmd);
                return null;
        }
    }

    /** Plays a sound resource; one that ends by itself completes, a file that is missing fails. */
    private static Object playSound(int phone, MediaState m, String uri, boolean loop) {
        final int handle = Engine.newHandle();
        final boolean known = uri.startsWith("tone:") || uri.startsWith("seq:") || uri.startsWith("silence:")
                || (uri.startsWith("file:") && new File(uri.substring(5)).isFile());
        if (!known) {
            Engine.emit("SipAudio", phone, phone, new Audio.AudioEvents.PlaySoundFailureEvent());
        } else if (loop) {
            m.sounds.put(handle, uri);
        } else {
            Engine.emit("SipAudio", phone, phone, new Audio.AudioEvents.PlaySoundCompleteEvent());
        }
        return handle;
    }

    private static Object licensing(Message.Api api) {
        switch (api.command) {
            case "licenceCreate": {
                final Licence l = new Licence(Engine.newHandle(), api.handle);
                sLicences.put(l.handle, l);
                return l.handle;
            }
            case "licenceApply": {
                final Licence l = sLicences.get(api.handle);
                if (l != null) {
                    l.settings = (Licensing.LicensingApi.LicensingClientSettings) api.args[0];
                }
                return null;
            }
            case "licenceValidate": {
                final Licence l = sLicences.get(api.handle);
                if (l == null) {
                    return null;
                }
                if (l.settings == null || l.settings.licenseUrl == null || l.settings.licenseUrl.isEmpty()) {
                    final Licensing.LicensingEvents.ErrorEvent e = new Licensing.LicensingEvents.ErrorEvent();
                    e.errorText = "no licence server configured";
                    Engine.emit("CpLicensing", l.handle, l.phone, e);
                } else {
                    // the stand-in's licence server refuses every licence: no key is valid
                    final Licensing.LicensingEvents.ValidateLicensesFailureEvent e = new Licensing.LicensingEvents.ValidateLicensesFailureEvent();
                    e.status = l.settings.licenseKeys.isEmpty() ? 1 : 2;
                    e.errorCode = 403;
                    Engine.emit("CpLicensing", l.handle, l.phone, e);
                }
                return null;
            }
            default:
                return null;
        }
    }

    private static Object recording(Message.Api api) {
        if ("recorderNew".equals(api.command)) {
            final Recording r = new Recording(Engine.newHandle(), api.handle, Engine.str(api.args[0]));
            sRecordings.put(r.handle, r);
            return r.handle;
        }
        final Recording r = sRecordings.get(api.handle);
        if (r == null) {
            return null;
        }
        final long now = System.currentTimeMillis();
        switch (api.command) {
            case "recorderAdd":
                r.conversations.add(Engine.num(api.args[0]));
                return null;
            case "recorderRemove":
                r.conversations.remove((Integer) Engine.num(api.args[0]));
                return null;
            case "recorderStart":
                if (r.startedAt == 0) {
                    r.startedAt = now;
                }
                return null;
            case "recorderPause":
                if (r.startedAt != 0) {
                    r.recordedMs += now - r.startedAt;
                    r.startedAt = 0;
                }
                return null;
            case "recorderDestroy":
                if (r.startedAt != 0) {
                    r.recordedMs += now - r.startedAt;
                }
                sRecordings.remove(r.handle);
                writeWav(r);
                return null;
            default:
                return null;
        }
    }

    /** Writes the recording: 8 kHz 16-bit mono; the loopback network carries silence. */
    private static void writeWav(Recording r) {
        final int samples = (int) (r.recordedMs * 8);
        final File file = new File(r.path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            out.write(new byte[samples * 2]);
        } catch (IOException e) {
            LoopbackPhone.error(r.phone, "Recording", "cannot write " + r.path + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing left to do
                }
            }
        }
    }
}
