/*
 * Connects to the SDK video API and caches the codec list that the SDK reports. start registers
 * this object as handler and asks for the list. When the list event arrives, the list is stored, a
 * deferred preferred resolution is applied, and queued codec callbacks are answered. Callers
 * either get the cached list at once or wait in a queue. stop and destroy unregister the handler
 * and drop the cache, so the next start repeats the query.
 */
package com.lanvino.common.sdkwrapper;

import android.annotation.SuppressLint;
import android.view.SurfaceView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Video;

import java.util.ArrayList;
import java.util.List;

public class VideoManager implements SipVideoHandler {

    private final static String LOG_TAG = "VideoManager";

    private SurfaceView previewSurface;
    private SurfaceView remoteViewSurface;
    private int previewHandle;
    private int remoteViewHandle;
    private SipVideoAndroid sipVideo;

    private List<Video.VideoCodecInfo> videoCodecs;
    private Video.VideoDeviceInfo captureDevice;
    private List<Video.VideoDeviceInfo> videoDevices;

    /**
     * Callbacks waiting for the first codec list; each runs once and the list is cleared after
     * delivery or on destroy.
     */
    private List<VideoCodecCallback> onCodecsReady = new ArrayList<VideoCodecCallback>();
    private IController controller;
    // false when the preferred resolution still has to be applied once the codec list arrives
    private boolean resolutionSet = true;

    /**
     * Requires start to have run, since sipVideo is dereferenced. Clearing videoCodecs makes
     * getCodecs queue again until a new list arrives.
     */
    public void destroy(){
        SdkLog.logArgs();

        sipVideo.removeHandler(this);
        sipVideo = null;
        videoCodecs = null;
        onCodecsReady.clear();

    }

    public void start() {
        // Reads the controller from SipStackManager, so setControllers must come first; it is used
        // when a deferred resolution is applied.
        controller = SipStackManager.getInstance().getController();

        sipVideo = SipVideoAndroid.get(PhoneHolder.get());
        sipVideo.addHandler(this);
        // query list of available codecs
        sipVideo.queryCodecList();
    }

    public void stop() {
        destroy();
        // Resets the flag so a deferred resolution still pending at stop is not applied after the
        // next start.
        resolutionSet = true;
    }

    /**
     * Applies the same level to every codec, and H264 is only logged. Before start or before the
     * list arrives, the request is marked for the list event.
     */
    public void setPreferedVideoLevel(int videoLevelFromSettings) {
        if (sipVideo != null && videoCodecs != null) {
            for(Video.VideoCodecInfo codec : videoCodecs) {
                ECodecType type = TypeMapping.mapCodecType(codec);
                if (type == ECodecType.H264) {
                    Log.i(LOG_TAG, "H264 codec Id = " + codec.getId());
                }
                sipVideo.setPreferredResolution(codec.getId(), videoLevelFromSettings);
            }
        } else {
            Log.e(LOG_TAG, "Unable to set the preferred resolution");
            resolutionSet = false;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onVideoDeviceListUpdatedEvent(SipVideo video,
    		Video.VideoEvents.VideoDeviceListUpdatedEvent videoDeviceListUpdatedEvent) {
    }

    @Override
    public void onVideoCodecListUpdatedEvent(SipVideo videoApi,
    		Video.VideoEvents.VideoCodecListUpdatedEvent codecListUpdatedEvent) {
          // get codec list
        videoCodecs = codecListUpdatedEvent.getCodecInfoList();

        // On the deferred path the level is read again from the video settings, not taken from the
        // earlier argument.
        if(!resolutionSet) {
            Log.i(LOG_TAG, "Setting the preferred resolution");
            setPreferedVideoLevel(controller.getVideoCtrl().getEvents().getVideoLevelFromSettings());
            resolutionSet = true;
        }

        // Every queued callback gets the same list. Later list events only refresh the cache,
        // because the queue is then empty.
        for(VideoCodecCallback cb : onCodecsReady)
            cb.onCodecsLoaded(videoCodecs);
        onCodecsReady.clear();
    }
    
    public interface VideoCodecCallback 
    {
    	public void onCodecsLoaded(List<Video.VideoCodecInfo> codecs);
    }
    
    /**
     * The callback runs either right away on the caller's thread or later from the codec list
     * event.
     */
    public void getCodecs(VideoCodecCallback callback)
    {
    	if (videoCodecs != null)
    	{
    		callback.onCodecsLoaded(videoCodecs);
    	}
    	else 
    	{
    		onCodecsReady.add(callback);
    	}
    }
}
