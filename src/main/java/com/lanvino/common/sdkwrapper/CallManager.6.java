package com.lanvino.common.sdkwrapper;
import android.text.TextUtils;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Conversation;
import java.util.Calendar;
import java.util.TimeZone;

public class CallManager implements IObservable<ICallManagerObserver>, IRegistrationManagerObserver, SipAudioHandler,
        ISettingsObserver
{
    private ISettingsCtrlActions settings;
    private final RegistrationManager registrationManager;

    private String mLastAudioStatus = "";

    /**
     * This is static and is set through setController. answerCall uses it without a null check, so
     * it must be set first.
     */
    private static IController mController = null;

    private CallData mLastCallData; // Keep last dataset, if call is deleted and statistics are requested after

    /**
     * These start empty, so getCallStatistics returns "" until they hold at least one audio or
     * video channel.
     */
    private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
    private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();

    /**
     * Answers the call aCallId. The conversation must exist and its account must resolve, because
     * neither is checked for null. Media encryption for the answer follows the account's
     * EncryptAudio setting and what the remote side offered.
     */
    public void answerCall(int aCallId, boolean videoCall, boolean aAlwaysOfferVideo, boolean toMute)
    {
        SdkLog.logArgs(aCallId, videoCall, aAlwaysOfferVideo);

        // The call is marked answered before the answer goes out. If there is no phone controller
        // or no matching call, only this step is skipped.
        IPhoneCtrlEvents phoneController = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();


        if (phoneController != null)
        {
            CallData cd = phoneController.getCall(aCallId);
            if (cd != null)
            {
                cd.setAnswered();
            }
        }



        boolean incomingCallHasVideo = false;
        boolean isRemoteSecureCall = false;

        SipConversation conv = getConversation(aCallId);
        CallData cd = getCall(conv);

        com.lanvino.common.controller.accounts.Account userAccount = registrationManager.getAccount(conv.getApi().getAccount());

        boolean onWifi = Utils.isWifiConnected();

        configureCodecs(onWifi, userAccount);

        if (cd.getRemoteMediaInfo() != null)
        {
            // Any receive-only video entry marks the offer as carrying video. isRemoteSecureCall
            // is rewritten on every entry, so the last entry decides it.
            for(Conversation.MediaInfo tuple:cd.getRemoteMediaInfo())
            {
                // media type 2 = video, direction 1 = receive only
                if (tuple.getMediaType() == 2 &&
                        tuple.getMediaDirection() == 1)
                {
                    incomingCallHasVideo = true;
                }
                // encryption mode 1 = no encryption
                if (tuple.getMediaEncryptionOptions().getMediaEncryptionMode() == 1)
                {
                    isRemoteSecureCall = false;
                }
                else
                {
                    isRemoteSecureCall = true;
                }
            }
        }

        EEncryptAudio type = userAccount.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);

        boolean shouldEncryptMedia;
        // Any other value, including null, leaves the answer unencrypted.
        if (type == EEncryptAudio.Always || type == EEncryptAudio.Optionally || type == EEncryptAudio.BestEffort)
        {
            shouldEncryptMedia = true;
        }
        else
        {
            shouldEncryptMedia = false;
        }

        //setting configuration for secure call
        if (shouldEncryptMedia && (isRemoteSecureCall || cd.getRemoteMediaInfo() == null || cd.getRemoteMediaInfo().size() == 0))
        {

            // Encryption is configured when the account asks for it and the remote either offered
            // encryption or sent no media info at all. Secure media is required only for Always.
            // BestEffort also turns on best-effort encryption for the conversation.
            Conversation.MediaInfo info = new Conversation.MediaInfo();
            Conversation.MediaEncryptionOptions mode = new Conversation.MediaEncryptionOptions();
            mode.setMediaEncryptionMode(2);
            mode.setSecureMediaRequired(type == EEncryptAudio.Always);
            info.setMediaEncryptionOptions(mode);
            info.setMediaDirection(1);
            info.setMediaType(1);

            if (type == EEncryptAudio.BestEffort)
            {
                conv.setBestEffortMediaEncryption(true);
            }
            else
            {
                conv.setBestEffortMediaEncryption(false);
            }

            conv.configureMedia(info);

        }
        else
        {

            // Otherwise the answer goes out unencrypted and best-effort encryption is switched
            // off, whatever the account setting is.
            Conversation.MediaInfo info = new Conversation.MediaInfo();
            Conversation.MediaEncryptionOptions mode = new Conversation.MediaEncryptionOptions();
            mode.setMediaEncryptionMode(1);
            mode.setSecureMediaRequired(false);
            info.setMediaEncryptionOptions(mode);
            info.setMediaDirection(1);
            info.setMediaType(1);

            conv.setBestEffortMediaEncryption(false);
            conv.configureMedia(info);
        }

        // Video is changed only when the remote offered it or video is always offered. videoCall
        // then decides whether video is enabled or disabled.
        if (incomingCallHasVideo || aAlwaysOfferVideo)
        {
            conv.setMediaEnabled(2, videoCall);
        }

        // Muting before accept means the microphone is already muted when media starts.
        if (toMute) SipStackManager.getInstance().getSoundManager().setMicrophoneMute(true);
        conv.accept();
        // The state moves to connecting only after accept has been sent.
        cd.setCallState(ICallStateObserver.ECallStates.STATE_CONNECTING);
    }

    public static void setController(Controller controller)
    {
        mController = controller;
    }

    private String getGoodNumber(long val)
    {
        // Values are truncated, not rounded: 999 gives "999", 12345 gives "12.3K", and 2345678
        // gives "2.34M".
        return val < 1000 ? String.format("%d", val) : val < 1000000 ? String.format("%d.%dK", val / 1000, val % 1000 / 100) : String.format("%d.%02dM", val / 1000000, val % 1000000 / 10000);
    }

    private String getStr(String resId)
    {
        return Utils.getResourceString(resId);
    }


    /****************************************************************************************
     * Call statistics
     ***************************************************************************************/

    /*
     * Get call statistics as String
     */

    public String getCallStatistics(int mCallID)
    {
        // Returns an empty string when there is no call data, when the last snapshot has no audio
        // or video channel, or when the call was never answered (answer timestamp 0).
        String s = "";
        CallData cd;
        SipConversation conv = getConversation(mCallID);

        // When the conversation is already gone, the last saved call data stands in. The call time
        // then runs from answer to disconnect instead of from answer to now.
        if (conv != null)
            cd = getCall(conv);
        else
            cd = mLastCallData;

        // Are there any statistics?
        if (cd != null && (conversationStatistics.getAudioChannelsCount() >= 1 || conversationStatistics.getVideoChannelsCount() >= 1) && cd.getCallAnswerTimestamp() != 0)
        {
            StringBuilder callStatsBuilder = new StringBuilder(400);

            // A GMT calendar makes the %tH/%tM/%tS fields show elapsed time with no local offset,
            // so 3723000 ms prints "01h:02m:03s". Only the hour of day is shown, so a call longer
            // than 24 hours wraps back to 00h.
            final Calendar duration = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));

            boolean enableMOSscores = false;

            if (conv != null)
                duration.setTimeInMillis(System.currentTimeMillis() - cd.getCallAnswerTimestamp());
            else
                duration.setTimeInMillis(mLastCallData.getCallDisconnectTimestamp() - mLastCallData.getCallAnswerTimestamp());

            if (conv != null)
            {
                callStatsBuilder = callStatsBuilder.append(getStr("tCSAudio")).append("\t")
                        .append(settings.getBool(ESetting.ForceAudioTrackApi)?"AudioTrack ":"OpenSLES ")
                        .append((settings.getBool(ESetting.EchoCancellation) ? (SoundManager.isAcousticEchoCancelerAvailable() && !settings.getBool(ESetting.ForceSoftwareAEC)?"+ HW AEC":"+ SW AEC"):"") +
                                            (settings.getBool(ESetting.NoiseReduction) ? (SoundManager.isNoiseSuppressorAvailable() && !settings.getBool(ESetting.ForceSoftwareNS)?" + HW NS":" + SW NS"):""));

                // The audio engine line is built from the current settings only while the call is
                // live. It is cached so that reports after the call repeat the same text.
                mLastAudioStatus = callStatsBuilder.toString();
            }
            else {
                callStatsBuilder.append(mLastAudioStatus);
            }

            enableMOSscores = settings.getBool(ESetting.FeatureVQmon);

            // Time is needed for counting throughput figures
            long timeDurationSecs = duration.getTimeInMillis() / 1000;

            // Only the first audio channel is reported. The remote and jitter-buffer entries are
            // optional, and their lines are left out when absent.
            if (conversationStatistics.getAudioChannelsCount() > 0)
            {
                Conversation.ConversationStatistics.AudioStatistics audioStats = conversationStatistics.getAudioChannels(0);

                Conversation.ConversationStatistics.RemoteAudioStatistics remoteAudioStats = null;

                if (conversationStatistics.getRemoteAudioChannelsCount() > 0)
                {
                    remoteAudioStats = conversationStatistics.getRemoteAudioChannels(0);
                }

                Conversation.JitterBufferStatistics.AudioJitterBufferStatistics audioJBStats = null;

                if (jitterBufferStatistics.getAudioChannelsCount() > 0)
                {
                    audioJBStats = jitterBufferStatistics.getAudioChannels(0);
                }

                // Each packet adds 40 bytes to the payload byte count, so 1000 packets carrying
                // 160000 bytes total 200000. The sent and video totals follow the same rule.
                int audioRx = audioStats.getStreamDataCounters().getBytesReceived() + audioStats.getStreamDataCounters().getPacketsReceived() * 40;
                int audioTx = audioStats.getStreamDataCounters().getBytesSent() + audioStats.getStreamDataCounters().getPacketsSent() * 40;
                long audioInTO = 0;
                long audioOutTO = 0;
                if (timeDurationSecs > 0)
                {
                    // Throughput is the average in bits per second over the whole elapsed call
                    // time. For example, 200000 bytes over 100 s gives 16000 bps, shown as
                    // "16.0K". Under one second the figure stays 0 instead of dividing by zero.
                    audioInTO = (audioRx * 8) / timeDurationSecs;
                }
                if (timeDurationSecs > 0)
                {
                    audioOutTO = (audioTx * 8) / timeDurationSecs;
                }

                Conversation.ConversationStatistics.XRVoipMetrics localMetrics = audioStats.getXRvoipMetrics();
                Conversation.ConversationStatistics.XRVoipMetrics remoteMetrics = null;

                if (remoteAudioStats != null)
                    remoteMetrics = remoteAudioStats.getXRvoipMetrics();

                // MOS values arrive in tenths, so 42 prints "4.20", while 0 and 127 print "(na)".
                // The R factor treats the same two values as unavailable but prints as a whole
                // number.
                final String mosLQLStr = localMetrics != null && localMetrics.getMOSLQ() != 127 && localMetrics.getMOSLQ() != 0 ? String.format("%.2f", localMetrics.getMOSLQ() / 10.0) : "(na)";
                final String mosCQLStr = localMetrics != null && localMetrics.getMOSCQ() != 127 && localMetrics.getMOSCQ() != 0 ? String.format("%.2f", localMetrics.getMOSCQ() / 10.0) : "(na)";
                final String mosLQRStr = remoteMetrics != null && remoteMetrics.getMOSLQ() != 127 && remoteMetrics.getMOSLQ() != 0 ? String.format("%.2f", remoteMetrics.getMOSLQ() / 10.0) : "(na)";
                final String mosCQRStr = remoteMetrics != null && remoteMetrics.getMOSCQ() != 127 && remoteMetrics.getMOSCQ() != 0 ? String.format("%.2f", remoteMetrics.getMOSCQ() / 10.0) : "(na)";
                final String mosRFactStr = localMetrics != null && localMetrics.getRfactor() != 127 && localMetrics.getRfactor() != 0 ? String.format("%d", localMetrics.getRfactor()) : "(na)";

                // Receive loss is lost / (received + lost), so 990 received and 10 lost gives
                // 1.0%. Discards use the same denominator. Send loss divides the peer's reported
                // loss by packets sent. Jitter is samples divided by the codec clock rate, so 160
                // samples at 8000 Hz gives 20.0 ms. That line is left out when the rate is 0,
                // which avoids printing Infinity or NaN.
                callStatsBuilder.append("\n")
                        .append(String.format(getStr("tCSRemotePeer") + "\tsip:%s\n", cd.getRemoteUserWithDomain()))
                        .append(String.format(getStr("tCSCallTime") + "\t%1$tHh:%1$tMm:%1$tSs\n", duration))
                        .append(getStr("tCSAudio").toUpperCase()).append("\n")
                        .append(String.format("  " + getStr("tCSCodec") + "\t%s @%dkHz\n", getAudioCodecName(audioStats.getEncoder()),
                                audioStats.getEncoder().getPlfreq()/1000)).append(
                                remoteAudioStats != null ? String.format("  " + getStr("tCSPeerIP") + "\t%s:%d\n", remoteAudioStats.getEndpoint().getIpAddress(), remoteAudioStats.getEndpoint().getPort()):"")
                        .append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", cd.getIsAudioEncrypted() ? getStr("tCSYes") : getStr("tCSNo")))
                        .append("  ").append(getStr("tCSDataReceived")).append("\n")
                        .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(audioStats.getStreamDataCounters().getPacketsReceived())))
                        .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(audioRx)))
                        .append(String.format("    " + getStr("tCSThroughput") + "\t%sbps\n", getGoodNumber(audioInTO)))
                        .append(String.format("    " + getStr("tCSLost") + "\t%d" + "( %3.1f%%)\n", audioStats.getStreamStatistics().getCumulativeLost(),
                                audioStats.getStreamStatistics().getCumulativeLost() > 0 ? (audioStats.getStreamStatistics().getCumulativeLost() * 100.0) / ((float) audioStats.getStreamDataCounters().getPacketsReceived() + audioStats.getStreamStatistics().getCumulativeLost()) : 0.0))
                        .append(String.format("    " + getStr("tCSDiscarded") + "\t%d (%3.1f%%)\n", audioStats.getDiscardedPackets(),
                                audioStats.getDiscardedPackets() > 0 ? (audioStats.getDiscardedPackets() * 100.0) / ((float) audioStats.getStreamDataCounters().getPacketsReceived() + audioStats.getStreamStatistics().getCumulativeLost()) : 0.0))
                        .append(audioStats.getDecoder().getPlfreq() != 0 ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float) audioStats.getStreamStatistics().getJitterSamples() / audioStats.getDecoder().getPlfreq() * 1000.0f) : "")
                        .append("  ").append(getStr("tCSDataSent")).append("\n")
                        .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(audioStats.getStreamDataCounters().getPacketsSent())))
                        .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(audioTx)))
                        .append(String.format("    " + getStr("tCSThroughput") + "\t%sbps\n", getGoodNumber(audioOutTO)))
                        .append((remoteAudioStats != null) ? String.format("    " + getStr("tCSLost") + "\t%d" + "( %3.1f%%)\n", remoteAudioStats.getStreamStatistics().getCumulativeLost(),
                                audioStats.getStreamDataCounters().getPacketsSent() > 0 ? (remoteAudioStats.getStreamStatistics().getCumulativeLost() * 100.0) / (float) audioStats.getStreamDataCounters().getPacketsSent() : 0.0) : "")
                        .append(audioStats.getEncoder().getPlfreq() != 0 && remoteAudioStats != null ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float) remoteAudioStats.getStreamStatistics().getJitterSamples() / audioStats.getEncoder().getPlfreq() * 1000.0) : "");
                // The extended MOS and jitter-buffer lines appear only when the FeatureVQmon
                // setting is on.
                if (enableMOSscores)
                {
                    callStatsBuilder.append("  ").append(getStr("tCSExtendedStats")).append("\n")
                            .append(String.format("    MOS LQ L\t%s R:%s\n", mosLQLStr, mosRFactStr))
                            .append(String.format("    MOS CQ L\t%s R:%s\n", mosCQLStr, mosRFactStr))
                            .append(String.format("    MOS LQ R\t%s\n", mosLQRStr))
                            .append(String.format("    MOS CQ R\t%s\n", mosCQRStr))
                            .append(audioJBStats != null ? String.format("    JB Length\t%dms\n", audioJBStats.getCurrentBufferSizeMs()) : "");
                }
                callStatsBuilder.append(String.format("  " + getStr("tCSRoundTrip") + "\t%dms\n", audioStats.getStreamStatistics().getRttMs()));
            }

            if (((conv != null && isVideoEnabled(conv)) && conversationStatistics.getVideoChannelsCount() > 0)
            || (conversationStatistics.getVideoChannelsCount() > 0))

            {

                Conversation.ConversationStatistics.VideoStatistics videoStats = conversationStatistics.getVideoChannels(0);

                Conversation.ConversationStatistics.RemoteVideoStatistics remoteVideoStats = null;

                if (conversationStatistics.getRemoteVideoChannelsCount() > 0)
                {
                    remoteVideoStats = conversationStatistics.getRemoteVideoChannels(0);
                }

                int videoRx = videoStats.getStreamDataCounters().getBytesReceived() + videoStats.getStreamDataCounters().getPacketsReceived() * 40;
                int videoTx = videoStats.getStreamDataCounters().getBytesSent() + videoStats.getStreamDataCounters().getPacketsSent() * 40;

                    // The codec name comes from the decoder and falls back to the encoder when the
                    // decoder name is empty.
                    callStatsBuilder.append(" \n").append(getStr("tCSVideo")).append("\n")
                            .append(String.format("  "+getStr("tCSCodec")+"\t%s\n", !TextUtils.isEmpty(videoStats.getDecoder().getPlname()) ? videoStats.getDecoder().getPlname() : videoStats.getEncoder().getPlname())).append(
                                    remoteVideoStats != null ? String.format("  "+getStr("tCSPeerIP")+"\t%s:%d\n",remoteVideoStats.getEndpoint().getIpAddress(), remoteVideoStats.getEndpoint().getPort()):"")
                            .append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", cd.getIsVideoEncrypted() ? "YES" : "NO"));

                // Decoder and received-data lines appear only once a decoded frame size is known,
                // and the encoder block below follows the same rule. Video jitter divides samples
                // by 90, so 900 samples prints 10.0 ms.
                if (videoStats.getDecoder().getWidth() > 0 && videoStats.getDecoder().getHeight() > 0)
                {
                    callStatsBuilder.append(String.format("  " + getStr("tCSDecoder") + "\t%s\n", videoStats.getDecoder().getHadwareAccelerated() ? "hardware" : "software"))
                            .append("  ").append(getStr("tCSDataReceived")).append("\n")
                            .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(videoStats.getStreamDataCounters().getPacketsReceived())))
                            .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(videoRx)))
                            .append(String.format("    " + getStr("tCSLost") + "\t%d (%3.1f%%)\n", videoStats.getStreamStatistics().getCumulativeLost(),
                                    videoStats.getStreamStatistics().getCumulativeLost() > 0 ? (videoStats.getStreamStatistics().getCumulativeLost() * 100.0) / ((float) videoStats.getStreamDataCounters().getPacketsReceived() + videoStats.getStreamStatistics().getCumulativeLost()) : 0.0))
                            .append(videoStats.getDecoder().getMaxFramerate() != 0 ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float) videoStats.getStreamStatistics().getJitterSamples() / 90.0) : "")
                            .append(String.format("    " + getStr("tCSImageSize") + "\t%dx%d\n", videoStats.getDecoder().getWidth(), videoStats.getDecoder().getHeight()))
                            .append(String.format("    " + getStr("tCSFramesPerSecond") + "\t%.2f\n", (float) videoStats.getDecoder().getMaxFramerate()));
                }

                if (videoStats.getEncoder().getWidth() > 0 && videoStats.getEncoder().getHeight() > 0)
                {
                    callStatsBuilder.append(String.format("  " + getStr("tCSEncoder") + "\t%s\n", videoStats.getEncoder().getHadwareAccelerated() ? "hardware" : "software"))
                            .append("  ").append(getStr("tCSDataSent")).append("\n")
                            .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(videoStats.getStreamDataCounters().getPacketsSent())))
                            .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(videoTx)))
                            .append((remoteVideoStats != null) ? String.format("    " + getStr("tCSLost") + "\t%d (%3.1f%%)\n", remoteVideoStats.getStreamStatistics().getCumulativeLost(),
                                    videoStats.getStreamDataCounters().getPacketsSent() > 0 ? (remoteVideoStats.getStreamStatistics().getCumulativeLost() * 100.0) / (float) videoStats.getStreamDataCounters().getPacketsSent() : 0.0) : "")
                            .append(videoStats.getDecoder().getMaxFramerate() != 0 && remoteVideoStats != null ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float) remoteVideoStats.getStreamStatistics().getJitterSamples() / 90.0) : "")
                            .append(String.format("    " + getStr("tCSImageSize") + "\t%dx%d\n", videoStats.getEncoder().getWidth(), videoStats.getEncoder().getHeight()))
                            .append(String.format("    " + getStr("tCSFramesPerSecond") + "\t%.2f\n", (float) videoStats.getEncoder().getMaxFramerate()));
                }

                callStatsBuilder.append(String.format("  " +getStr("tCSRoundTrip") + "\t%dms\n", videoStats.getStreamStatistics().getRttMs()));
            }

            // Statistics are refreshed only after the text is built, so this report shows the
            // previous snapshot and the new figures serve the next request. Nothing is refreshed
            // once the conversation is gone.
            if (conv != null)
                conv.refreshConversationStatistics(true, true, true);

            s = callStatsBuilder.toString();
        }

        return s;
    }

}
