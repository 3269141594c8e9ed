/*
 * Turns media button broadcasts into volume and mute actions on a shared SoundManager. It reads
 * the KeyEvent extra, acts only on key release, and then maps the key code onto one SoundManager
 * call.
 */
package com.lanvino.common.controller.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.util.AndroidLog;

public class MediaButtonReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "MediaButtonReceiver";

    /**
     * Static and shared by every receiver instance; until it is assigned, key events are logged
     * but cause no action.
     */
    public static SoundManager mSoundManager = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (key != null) {
                AndroidLog.v(LOG_TAG, "Intent.ACTION_MEDIA_BUTTON - KeyEvent: " + key.toString());

                // Acting only on ACTION_UP makes each press change the volume or mute once, not
                // once on press and again on release.
                if (KeyEvent.ACTION_UP == key.getAction()) {
                    if (null != mSoundManager) {
                        // Placing default first does not matter in a Java switch; any key code not
                        // listed below falls through to it and does nothing.
                        switch (key.getKeyCode()) {
                            default:
                                break;
                                
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                            // Media next lowers the volume just as volume down does, and media
                            // previous below raises it.
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                mSoundManager.decreaseVolume();
                                break;
                                
                            case KeyEvent.KEYCODE_VOLUME_UP:
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                mSoundManager.increaseVolume();
                                break;

                            case KeyEvent.KEYCODE_VOLUME_MUTE:
                                // The mute keys only ever mute; no key here unmutes the stream or
                                // the microphone.
                                mSoundManager.setStreamMute(true);
                                break;
                                
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MUTE:
                                mSoundManager.setMicrophoneMute(true);
                                break;
                        }
                    }
                }
            }  // check if key is null
        } // check intent == media button

    }
}
