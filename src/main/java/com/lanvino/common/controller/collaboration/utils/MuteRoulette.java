/*
 * Works out a mute button's next local and network mute states, which of them to send, and the
 * tinted icon and overlay to show, from the current local mute, network mute and network-lock
 * flags. onMuteClicked runs three steps on one MuteInfo: updateMuteStates writes the states after
 * the tap, updateMuteSending sets the send flags from the states before it, and updateMuteIcons
 * draws from the new states. onMuteStateChanged only copies the given states and picks icons,
 * sending nothing. Drawables are built from the Context held until clear() drops it.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.coloring.Coloring;

public class MuteRoulette {
    /**
     * The cutout drawables form the main icon and are tinted with the idle or active colour; the
     * overlay drawables below are drawn untinted.
     */
    @DrawableRes
    private int mCutoutNone;
    @DrawableRes
    private int mCutoutRedBlue;
    @DrawableRes
    private int mCutoutAll;
    @DrawableRes
    private int mCutoutLocked;
    @DrawableRes
    private int mCutoutRed;
    @DrawableRes
    private int mCutoutBlue;
    @DrawableRes
    private int mOverlayLocked;
    @DrawableRes
    private int mOverlayRedBlue;
    @DrawableRes
    private int mOverlayAll;
    @DrawableRes
    private int mOverlayRed;
    @DrawableRes
    private int mOverlayBlue;

    /**
     * mIdleColor tints the icon when neither state is muted and mActiveColor when either is;
     * mBackgroundColor is the contrast background for every tinted icon.
     */
    @ColorInt
    private int mIdleColor;
    @ColorInt
    private int mActiveColor;
    @ColorInt
    private int mBackgroundColor;

    /**
     * Held until clear() sets it to null; both getDrawableIcon overloads dereference it, so
     * onMuteClicked or onMuteStateChanged after clear() throws a NullPointerException.
     */
    private Context mContext;

    public MuteRoulette(@DrawableRes int cutoutNone, @DrawableRes int cutoutRedBlue,
                        @DrawableRes int cutoutAll, @DrawableRes int cutoutLocked,
                        @DrawableRes int cutoutRed, @DrawableRes int cutoutBlue,
                        @DrawableRes int overlayLocked, @DrawableRes int overlayRedBlue,
                        @DrawableRes int overlayAll, @DrawableRes int overlayRed,
                        @DrawableRes int overlayBlue, @ColorInt int idleColor,
                        @ColorInt int activeColor, @ColorInt int backgroundColor, @NonNull Context context) {

        mContext = context;
        mIdleColor = idleColor;
        mActiveColor = activeColor;
        mBackgroundColor = backgroundColor;
        mCutoutNone = cutoutNone;
        mCutoutRedBlue = cutoutRedBlue;
        mCutoutAll = cutoutAll;
        mCutoutLocked = cutoutLocked;
        mCutoutRed = cutoutRed;
        mCutoutBlue = cutoutBlue;
        mOverlayLocked = overlayLocked;
        mOverlayRedBlue = overlayRedBlue;
        mOverlayAll = overlayAll;
        mOverlayRed = overlayRed;
        mOverlayBlue = overlayBlue;
    }

    @NonNull
    public MuteInfo onMuteClicked(boolean localMuteState, boolean networkMuteState, boolean isNetworkMuteLocked) {
        // The eight branches in updateMuteIcons cover every combination of the three flags, so
        // this icon is always replaced; it fills MuteInfo's non-null icon until then. Both send
        // flags start false.
        Drawable mainIcon = getDrawableIcon(mCutoutNone, mIdleColor);
        MuteInfo muteInfo = new MuteInfo(false, false, false, false, mainIcon, null);

        // updateMuteIcons reads the new states back from muteInfo, so updateMuteStates must run
        // before it; updateMuteSending takes the arguments as passed in. Example: local unmuted,
        // network unmuted, unlocked gives local muted and network unmuted, sends local only, and
        // shows the red cutout and overlay in the active colour.
        updateMuteStates(localMuteState, networkMuteState, isNetworkMuteLocked, muteInfo);
        updateMuteSending(localMuteState, networkMuteState, isNetworkMuteLocked, muteInfo);
        updateMuteIcons(localMuteState, networkMuteState, isNetworkMuteLocked, true, muteInfo);

        return muteInfo;
    }

    @NonNull
    public MuteInfo onMuteStateChanged(boolean localMuteState, boolean networkMuteState, boolean isNetworkMuteLocked) {
        Drawable mainIcon = getDrawableIcon(mCutoutNone, mIdleColor);
        // The given states are copied unchanged and both send flags stay false, so a caller acting
        // on the send flags sends nothing for a reported change.
        MuteInfo muteInfo = new MuteInfo(localMuteState, false, networkMuteState, false, mainIcon, null);

        // clickHandled is false, so the icons follow these arguments directly. Example: local
        // unmuted, network muted and locked gives the locked cutout and overlay in the active
        // colour.
        updateMuteIcons(localMuteState, networkMuteState, isNetworkMuteLocked, false, muteInfo);

        return muteInfo;
    }

    /**
     * Overlays come from here untinted, exactly as the resource draws them.
     */
    private Drawable getDrawableIcon(@DrawableRes int resId) {
        return mContext.getResources().getDrawable(resId);
    }

    private Drawable getDrawableIcon(@DrawableRes int resId, @ColorInt int color) {
        // The cutout is wrapped by Coloring into a contrast state drawable of the given colour
        // against mBackgroundColor.
        Drawable exposedDrawable = mContext.getResources().getDrawable(resId);
        return Coloring.get().createContrastStateDrawable(color, mBackgroundColor, true, exposedDrawable);
    }

    /**
     * The colour is active whenever either state is muted. After a click it is given the new
     * states, so a tap shows the same colour as the same states reported without a click.
     */
    @ColorInt
    private int chooseIconColor(boolean localMuteState, boolean networkMuteState) {
        return (!localMuteState && !networkMuteState) ? mIdleColor : mActiveColor;
    }

    private void updateMuteIcons(boolean localMuteState, boolean networkMuteState, boolean isNetworkMuteLocked, boolean clickHandled, @NonNull MuteInfo inOutMuteInfo) {
        // After a click the icons and their colour must follow the new states already written by
        // updateMuteStates, not the arguments.
        if (clickHandled) {
            localMuteState = inOutMuteInfo.localMuteState;
            networkMuteState = inOutMuteInfo.networkMuteState;
        }
        int iconColor = chooseIconColor(localMuteState, networkMuteState);

        // Local mute shows the red cutout whether or not the network mute is locked; a
        // network-only mute shows the locked or the blue cutout by the lock flag; with neither
        // muted the bare cutout shows with no overlay, lock ignored.
        if (localMuteState && networkMuteState && isNetworkMuteLocked) {
            inOutMuteInfo.muteIcon = getDrawableIcon(mCutoutAll, iconColor);
            inOutMuteInfo.overlayIcon = getDrawableIcon(mOverlayAll);
        } else if (localMuteState && networkMuteState && !isNetworkMuteLocked) {
            inOutMuteInfo.muteIcon = getDrawableIcon(mCutoutRedBlue, iconColor);
            inOutMuteInfo.overlayIcon = getDrawableIcon(mOverlayRedBlue);
        } else if (localMuteState && !networkMuteState && isNetworkMuteLocked) {
            inOutMuteInfo.muteIcon = getDrawableIcon(mCutoutRed, iconColor);
            inOutMuteInfo.overlayIcon = getDrawableIcon(mOverlayRed);
        } else if (localMuteState && !networkMuteState && !isNetworkMuteLocked) {
            inOutMuteInfo.muteIcon = getDrawableIcon(mCutoutRed, iconColor);
            inOutMuteInfo.overlayIcon = getDrawableIcon(mOverlayRed);
        } else if (!localMuteState && networkMuteState && isNetworkMuteLocked) {
            inOutMuteInfo.muteIcon = getDrawableIcon(mCutoutLocked, iconColor);
            inOutMuteInfo.overlayIcon = getDrawableIcon(mOverlayLocked);
        } else if (!localMuteState && networkMuteState && !isNetworkMuteLocked) {
            inOutMuteInfo.muteIcon = getDrawableIcon(mCutoutBlue, iconColor);
            inOutMuteInfo.overlayIcon = getDrawableIcon(mOverlayBlue);
        } else if (!localMuteState && !networkMuteState && isNetworkMuteLocked) {
            inOutMuteInfo.muteIcon = getDrawableIcon(mCutoutNone, iconColor);
            inOutMuteInfo.overlayIcon = null;
        } else if (!localMuteState && !networkMuteState && !isNetworkMuteLocked) {
            inOutMuteInfo.muteIcon = getDrawableIcon(mCutoutNone, iconColor);
            inOutMuteInfo.overlayIcon = null;
        }
    }

    /**
     * Runs on the states before the tap. The network state is sent only when the network is muted
     * and not locked, the two cases where the tap clears it. The local state is sent in every case
     * except local unmuted with network muted and unlocked, where the tap clears only the network
     * mute. Example: both muted and unlocked sends both.
     */
    private void updateMuteSending(boolean _localMuteStateUnchanged, boolean _networkStateUnchanged, boolean _isNetworkMuteLocked, @NonNull MuteInfo inOutMuteInfo) {
        if (_localMuteStateUnchanged && _networkStateUnchanged && _isNetworkMuteLocked) {
            inOutMuteInfo.shouldSendLocal = true;
            inOutMuteInfo.shouldSendNetwork = false;
        } else if (_localMuteStateUnchanged && _networkStateUnchanged && !_isNetworkMuteLocked) {
            inOutMuteInfo.shouldSendLocal = true;
            inOutMuteInfo.shouldSendNetwork = true;
        } else if (_localMuteStateUnchanged && !_networkStateUnchanged && _isNetworkMuteLocked) {
            inOutMuteInfo.shouldSendLocal = true;
            inOutMuteInfo.shouldSendNetwork = false;
        } else if (_localMuteStateUnchanged && !_networkStateUnchanged && !_isNetworkMuteLocked) {
            inOutMuteInfo.shouldSendLocal = true;
            inOutMuteInfo.shouldSendNetwork = false;
        } else if (!_localMuteStateUnchanged && _networkStateUnchanged && _isNetworkMuteLocked) {
            inOutMuteInfo.shouldSendLocal = true;
            inOutMuteInfo.shouldSendNetwork = false;
        } else if (!_localMuteStateUnchanged && _networkStateUnchanged && !_isNetworkMuteLocked) {
            inOutMuteInfo.shouldSendLocal = false;
            inOutMuteInfo.shouldSendNetwork = true;
        } else if (!_localMuteStateUnchanged && !_networkStateUnchanged && _isNetworkMuteLocked) {
            inOutMuteInfo.shouldSendLocal = true;
            inOutMuteInfo.shouldSendNetwork = false;
        } else if (!_localMuteStateUnchanged && !_networkStateUnchanged && !_isNetworkMuteLocked) {
            inOutMuteInfo.shouldSendLocal = true;
            inOutMuteInfo.shouldSendNetwork = false;
        }
    }

    /**
     * A tap turns local mute on if it was off and off if it was on, except that when the network
     * is muted and unlocked both mutes end off. Network mute stays on only when it was on and
     * locked. Examples: muted, muted, locked becomes local unmuted with network muted; unmuted,
     * muted, unlocked becomes both unmuted.
     */
    private void updateMuteStates(boolean _localMuteState, boolean _networkState, boolean _isNetworkMuteLocked, @NonNull MuteInfo inOutMuteInfo) {
        if (_localMuteState && _networkState && _isNetworkMuteLocked) {
            inOutMuteInfo.localMuteState = false;
            inOutMuteInfo.networkMuteState = true;
        } else if (_localMuteState && _networkState && !_isNetworkMuteLocked) {
            inOutMuteInfo.localMuteState = false;
            inOutMuteInfo.networkMuteState = false;
        } else if (_localMuteState && !_networkState && _isNetworkMuteLocked) {
            inOutMuteInfo.localMuteState = false;
            inOutMuteInfo.networkMuteState = false;
        } else if (_localMuteState && !_networkState && !_isNetworkMuteLocked) {
            inOutMuteInfo.localMuteState = false;
            inOutMuteInfo.networkMuteState = false;
        } else if (!_localMuteState && _networkState && _isNetworkMuteLocked) {
            inOutMuteInfo.localMuteState = true;
            inOutMuteInfo.networkMuteState = true;
        } else if (!_localMuteState && _networkState && !_isNetworkMuteLocked) {
            inOutMuteInfo.localMuteState = false;
            inOutMuteInfo.networkMuteState = false;
        } else if (!_localMuteState && !_networkState && _isNetworkMuteLocked) {
            inOutMuteInfo.localMuteState = true;
            inOutMuteInfo.networkMuteState = false;
        } else if (!_localMuteState && !_networkState && !_isNetworkMuteLocked) {
            inOutMuteInfo.localMuteState = true;
            inOutMuteInfo.networkMuteState = false;
        }
    }

    /**
     * After this call the instance can no longer build icons, so call it only once the button is
     * done with; the Context is then no longer referenced from here.
     */
    public void clear() {
        mContext = null;
    }

    /**
     * MuteInfo: holds the following fields:
     *
     * @param localMuteState   - the current, local mute state
     * @param shouldSendLocal  - whether or not the local mute state should be sent
     * @param networkMuteState - the current, network mute state
     * @param shouldSendNetwork - whether or not this mute was meant to be transmitted to the network
     * @param muteIcon         - the icon to be displayed as the mute state
     * @param overlay          - the icon to be displayed as the overlay state
     */
    public static class MuteInfo {
        /**
         * For onMuteClicked these hold the states after the tap; for onMuteStateChanged they hold
         * the states as given.
         */
        public boolean localMuteState;
        public boolean shouldSendLocal;
        public boolean networkMuteState;
        public boolean shouldSendNetwork;
        @NonNull
        public Drawable muteIcon;
        /**
         * Null only when neither state is muted; every other case sets an overlay.
         */
        @Nullable
        public Drawable overlayIcon;

        public MuteInfo(boolean localMuteState, boolean shouldSendLocal, boolean networkMuteState, boolean shouldSendNetwork, @NonNull Drawable muteIcon, @Nullable Drawable overlay) {
            this.localMuteState = localMuteState;
            this.shouldSendLocal = shouldSendLocal;
            this.networkMuteState = networkMuteState;
            this.shouldSendNetwork = shouldSendNetwork;
            this.muteIcon = muteIcon;
            this.overlayIcon = overlay;
        }
    }
}
