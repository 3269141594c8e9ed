/*
 * Tracks the device's orientation for video and reports changes to a single listener. The
 * constructor picks a tablet handler, which reads the display rotation, or a smartphone handler,
 * which buckets the raw sensor angle. It also works out whether the natural orientation is
 * landscape, a flag both handlers use when mapping to an EOrientation. Sensor callbacks flow
 * through updateOrientation into the handler, and the listener hears only real changes. Updates
 * arrive only after enableListener succeeds and stop after disableListener.
 */
package com.lanvino.common.controller.video;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class VideoOrientationManager {

    private final static String LOG_TAG = VideoOrientationManager.class.getSimpleName();

    private Context mAppContext;
    private boolean mNaturalOrientationLandscape = false;

    private OrientationEventListener mOrientationEventListener;

    /**
     * Last reported orientation, compared against each new result so the listener is told only on
     * a change.
     */
    private VideoData.EOrientation mOrientation;

    private IOrientationChangedListener mListener;
    private IOrientationHandler mOrientationHandler;

    public interface IOrientationHandler {
        public VideoData.EOrientation getOrientation(int angle);
        public VideoData.EOrientation getInitialOrientation();
    }

    public interface IOrientationChangedListener {
        public void onOrientationChanged(VideoData.EOrientation newOrientation);
    }

    public VideoOrientationManager(Context appContext, IOrientationChangedListener listener) {
        mAppContext = appContext;
        mListener = listener;

        if (Utils.isTabletApp()) {
            mOrientationHandler = new OrientationHandlerTablet();
        }
        else {
            mOrientationHandler = new OrientationHandlerSmartphone();
        }

        // This runs before initNaturalOrientation, so a tablet handler sees the natural-landscape
        // flag at its default false here. setInitialOrientation can recompute the value once the
        // flag is set.
        mOrientation = mOrientationHandler.getInitialOrientation();
        mOrientationEventListener = new OrientationEventListener(mAppContext, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                updateOrientation(orientation);
            }
        };

        initNaturalOrientation();
    }

    /**
     * Infers the natural orientation from the current screen shape and rotation. A screen taller
     * than wide but turned 90 or 270 degrees, or wider than tall at 0 or 180, is natural
     * landscape. For example, height 1920 and width 1080 at ROTATION_90 gives true. A square
     * screen gives false.
     */
    public void initNaturalOrientation() {

        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        if( Utils.getDevice().getScreen().getScreenHeightInPixels() > Utils.getDevice().getScreen().getScreenWidthInPixels() ) {
            if( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 )
                mNaturalOrientationLandscape = true;
            else
                mNaturalOrientationLandscape = false;
        }
        else if( Utils.getDevice().getScreen().getScreenHeightInPixels() < Utils.getDevice().getScreen().getScreenWidthInPixels() ) {
            if( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 )
                mNaturalOrientationLandscape = true;
            else
                mNaturalOrientationLandscape = false;
        }
        else {
            mNaturalOrientationLandscape = false;
        }

        // One device model is forced to natural portrait whatever the measurements say.
        if (Utils.getDeviceModel().equals("Passport")) {
            mNaturalOrientationLandscape = false;
        }
    }

    public void setInitialOrientation() {
        VideoData.EOrientation newOrient = mOrientationHandler.getInitialOrientation();

        // Null results are ignored, and the listener fires only when the orientation actually
        // differs.
        if (newOrient != null && newOrient != mOrientation) {
            mOrientation = newOrient;
            if (mListener != null) {
                mListener.onOrientationChanged(mOrientation);
            }
        }
    }

    /**
     * Sensor events are turned on only when auto-rotate is allowed and the sensor can report
     * orientation. Otherwise the orientation stays at its last value and an error is logged.
     */
    public void enableListener() {
        if (isSystemScreenRotationEnabled() && mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
        else {
            Log.e(LOG_TAG, "Can't detect device orientation!");
        }
    }

    public void disableListener() {
        mOrientationEventListener.disable();
    }

    public VideoData.EOrientation getOrientation() {
        return mOrientation;
    }

    public boolean isNaturalOrientationLandscape(){
        return mNaturalOrientationLandscape;
    }

    private void updateOrientation(int angle) {
        // Orientation changes are skipped while the phone controller reports vibrating. When no
        // phone controller exists they are still processed.
        if ( Controllers.get().phone == null || !Controllers.get().phone.isVibrating() ) {
            VideoData.EOrientation newOrientation = mOrientationHandler.getOrientation(angle);

            if (newOrientation != null && newOrientation != mOrientation) {
                mOrientation = newOrientation;
                if (mListener != null) {
                    mListener.onOrientationChanged(mOrientation);
                }
            }
        }
    }

    private WindowManager getWindowManager() {
        return (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Tablets always count as rotation-enabled. Phones read the system auto-rotate setting,
     * treating a missing value as off.
     */
    private boolean isSystemScreenRotationEnabled() {
        return Utils.isTabletApp() ? true : Settings.System.getInt(
                mAppContext.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /**
     * Ignores the sensor angle and maps the display's current rotation, swapped by the
     * natural-landscape flag. On a natural-portrait device ROTATION_0 gives LandscapeRight and
     * ROTATION_90 gives Portariat.
     */
    public class OrientationHandlerTablet implements IOrientationHandler {

        private Display mDisplay = null;

        public VideoData.EOrientation getOrientation(int angle) {

            // re-fetch the display if missing or no longer valid
            if (mDisplay == null || (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !mDisplay.isValid())) {
                mDisplay = getWindowManager().getDefaultDisplay();
            }

            int rotation = mDisplay.getRotation();
            VideoData.EOrientation newOrientation = null;
            if(rotation == Surface.ROTATION_0) {
                newOrientation = mNaturalOrientationLandscape ? VideoData.EOrientation.LandscapeLeft : VideoData.EOrientation.LandscapeRight;
            }
            else if(rotation == Surface.ROTATION_90) {
                newOrientation = mNaturalOrientationLandscape ? VideoData.EOrientation.PortariatRreverse : VideoData.EOrientation.Portariat;
            }
            else if(rotation == Surface.ROTATION_180 ) {
                newOrientation = mNaturalOrientationLandscape ? VideoData.EOrientation.LandscapeRight : VideoData.EOrientation.LandscapeLeft;
            }
            else if(rotation == Surface.ROTATION_270) {
                newOrientation = mNaturalOrientationLandscape ? VideoData.EOrientation.Portariat : VideoData.EOrientation.PortariatRreverse;
            }

            // Stays null for any rotation outside the four constants, which updateOrientation and
            // setInitialOrientation treat as no change.
            return newOrientation;
        }

        @Override
        public VideoData.EOrientation getInitialOrientation() {
            // getOrientation reads the display rather than the argument, so this yields the
            // orientation for the current rotation.
            return getOrientation(Surface.ROTATION_0);
        }
    }

    public class OrientationHandlerSmartphone implements IOrientationHandler {

        /**
         * Buckets the sensor angle into 90-degree sectors around 0, 90, 180 and 270. Boundaries
         * 45, 135 and 225 fall into the lower sector and 315 into the zero sector, and the
         * natural-landscape flag shifts every mapping by one step. On a natural-portrait device,
         * angle 100 gives LandscapeRight and 300 gives LandscapeLeft. OrientationEventListener
         * reports -1 when the device lies flat, which matches no sector and yields null.
         */
        @Override
        public VideoData.EOrientation getOrientation(int angle) {
            VideoData.EOrientation newOrientation = null;
            if (mNaturalOrientationLandscape) {
                if( (angle >= 315 && angle <= 360 ) || (angle >= 0 && angle <= 45) ) {
                    newOrientation = VideoData.EOrientation.LandscapeLeft;
                }
                else if (angle > 45 && angle <= 135) {
                    newOrientation = VideoData.EOrientation.Portariat;
                }
                else if (angle > 135 && angle <= 225) {
                    newOrientation = VideoData.EOrientation.LandscapeRight;
                }
                else if (angle > 225 && angle < 315) {
                    newOrientation = VideoData.EOrientation.PortariatRreverse;
                }
            }
            else {
                if( (angle >= 315 && angle <= 360 ) || (angle >= 0 && angle <= 45) ) {
                    newOrientation = VideoData.EOrientation.Portariat;
                }
                else if (angle > 45 && angle <= 135) {
                    newOrientation = VideoData.EOrientation.LandscapeRight;
                }
                else if (angle > 135 && angle <= 225) {
                    newOrientation = VideoData.EOrientation.PortariatRreverse;
                }
                else if (angle > 225 && angle < 315) {
                    newOrientation = VideoData.EOrientation.LandscapeLeft;
                }
            }

            return newOrientation;
        }

        @Override
        public VideoData.EOrientation getInitialOrientation() {
            // Phones always start in portrait until the sensor reports otherwise.
            return VideoData.EOrientation.Portariat;
        }
    }
}
