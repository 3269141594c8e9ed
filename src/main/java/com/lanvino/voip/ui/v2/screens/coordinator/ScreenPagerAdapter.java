/*
 * Feeds a ViewPager whose page objects are screen descriptors rather than views. Positions map to
 * branded descriptors in a sparse array. instantiateItem adds a FrameLayout holder to the pager
 * and has the UiManager show the screen into it synchronously, while destroyItem finds that holder
 * again through its tag and hides the screen. Each descriptor may carry a creation bundle that is
 * used on its first instantiation, and the whole bundle map is dropped whenever screen states are
 * updated. setPrimaryItem resumes the primary screen and pauses all others, and an optional
 * listener hears when each pager update starts and finishes.
 */
package com.lanvino.voip.ui.v2.screens.coordinator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ScreenPagerAdapter extends PagerAdapter {

    private static final String TAG = ScreenPagerAdapter.class.getSimpleName();
    /**
     * Set in the constructor and nulled by clean. After clean, any method that reaches it cannot
     * work, so the adapter must not be reused.
     */
    private UiManager mManager;
    private OnAdapterUpdateListener mListener;

    /**
     * Maps page positions to screen descriptors, see {@link #setScreens(IScreenEnum[], com.lanvino.common.uiframework.internal.Bundle)} for more info.
     */
    private SparseArrayCompat<IScreenEnum> mScreens;
    /**
     * Creation bundles keyed by branded descriptor. An entry is removed when that screen is
     * instantiated or destroyed, and all entries are cleared in updateScreenStates and setScreens.
     * A null value is allowed and leads to the default bundle.
     */
    private Map<IScreenEnum, Bundle> mBundles;

    public ScreenPagerAdapter(@NonNull UiManager manager, @NonNull IScreenEnum[] screens, @Nullable Bundle createBundle) {
        mManager = manager;
        // Filled without notifyDataSetChanged, since no pager can be observing the adapter during
        // construction.
        mScreens = new SparseArrayCompat<>(screens.length);
        mBundles = new HashMap<>();
        setScreens(screens, createBundle, false);
    }

    public void setOnAdapterUpdateListener(@Nullable OnAdapterUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
        // Brackets every pager update with listener callbacks; with no listener set, nothing is
        // called.
        if (mListener != null) {
            mListener.onUpdateStarted();
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (mListener != null) {
            mListener.onUpdateFinished();
        }
    }

    /**
     * Instantiates new screen container based on the position. See {@link #getItemPosition(Object)} for more details.
     */
    @Override
    public IScreenEnum instantiateItem(ViewGroup container, int position) {

        IScreenEnum screenDesc = getScreenDescriptor(position);
        debug("Instantiating item at [" + position + "], descriptor will be " + screenDesc);

        if (screenDesc != null) {
            FrameLayout holder = new FrameLayout(container.getContext());
            container.addView(holder);
            // Example: after setScreens([A, B], b), the first instantiation of A uses b. A's entry
            // is then removed, so a later instantiation of A gets a bundle holding only
            // KEY_ORIGIN.
            Bundle bundle = mBundles.get(screenDesc);

            if (bundle == null) {
                bundle = new Bundle(1);
                bundle.putString("KEY_ORIGIN", TAG + "#instantiateItem()");
            }

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The holder is attached to the pager before the screen is shown into it with
            // full-size layout params.
            mManager
                    .useBundle(bundle)
                    .synchronousShow(screenDesc, holder, params);
            mBundles.remove(screenDesc);
        } else {
            throw new IllegalStateException("Screen descriptor is null, you must add screens before this happens");
        }

        // The descriptor itself is the page key that the pager passes back to destroyItem,
        // isViewFromObject and getItemPosition.
        return screenDesc;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object screenDescriptor) {
        debug("Destroying item at [" + position + "], descriptor is " + screenDescriptor);
        IScreenEnum screenDesc = (IScreenEnum) screenDescriptor;

        FrameLayout screenContainer = null;
        AbstractScreen<? extends AbstractPresenter> screen = null;

        // look for our views
        for (int i = 0; i < container.getChildCount(); i++) {
            View potentialContainer = container.getChildAt(i);
            // A child matches only when it is a FrameLayout whose String tag names, through the
            // manager, a screen with this descriptor.
            if ((potentialContainer instanceof FrameLayout) && potentialContainer.getTag() instanceof String) {
                screen = mManager.findScreenByName((String) potentialContainer.getTag());
                if (screen != null && screenDescriptor.equals(screen.getDescriptor())) {
                    screenContainer = (FrameLayout) potentialContainer;
                    break;
                }
            }
        }

        // Both a matching screen and its holder must be found; if the loop ends without a match,
        // the adapter throws instead of removing anything.
        if (screen != null && screenContainer != null) {
            mManager.synchronousHide(screen, screenContainer);
            container.removeView(screenContainer);
            mBundles.remove(screenDesc);
        } else {
            throw new IllegalStateException("Screen container not found for " + screenDesc);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object screenDescriptor) {
        debug("Set primary item to [" + position + "], descriptor is " + screenDescriptor);
        super.setPrimaryItem(container, position, screenDescriptor);
        // Called by the pager inside its own update, so no change notification is sent from here;
        // the public overload does notify.
        updateScreenStates(position, false);
    }

    // a view belongs to the descriptor of the screen named by its tag
    @Override
    public boolean isViewFromObject(View view, Object screenDescriptor) {
        Object tag = view.getTag();
        if (tag instanceof String) {
            AbstractScreen<? extends AbstractPresenter> screen = mManager.findScreenByName((String) view.getTag());
            if (screen != null) {
                return screenDescriptor.equals(screen.getDescriptor());
            }
        }
        return false;
    }

    public void updateScreenStates(int primaryPosition) {
        updateScreenStates(primaryPosition, true);
    }

    private void updateScreenStates(int primaryPosition, boolean notifyChanges) {

        debug("Updating screen states at primary position [" + primaryPosition + "], notify enabled: " + notifyChanges);

        // loop through all screens and pause those which are not primary
        IScreenEnum primaryDesc = null;

        // Keys are read by index, so gaps in positions are fine. However, primaryPosition must be
        // one of the keys or the method throws, and an empty adapter throws too.
        for (int i = 0; i < getCount(); i++) {
            int key = mScreens.keyAt(i);
            IScreenEnum iScreenDesc = mScreens.get(key);

            if (iScreenDesc != null) {
                if (key == primaryPosition) {
                    primaryDesc = iScreenDesc;
                } else {
                    mManager.pauseScreen(iScreenDesc, false);
                }
            } else {
                throw new IllegalStateException("Descriptor can't be null here!");
            }
        }

        if (primaryDesc != null) {
            mManager.resumeScreen(primaryDesc, false);
        } else {
            throw new IllegalStateException("Primary screen descriptor is null... what?");
        }

        // Bundles not yet used by instantiateItem are dropped here, so pages created after this
        // get the default bundle.
        mBundles.clear();

        if (notifyChanges) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sets new content for this adapter.
     */
    public void setScreens(@NonNull IScreenEnum[] screens, @Nullable Bundle createBundle) {
        setScreens(screens, createBundle, true);
    }

    private void setScreens(@NonNull IScreenEnum[] screens, @Nullable Bundle createBundle, boolean notifyChanges) {
        debug("Setting screens " + Arrays.toString(screens) + ", notify enabled: " + notifyChanges);

        mScreens.clear();
        mBundles.clear();

        for (int i = 0; i < screens.length; i++) {
            // Each descriptor passes through the manager's branding, and positions become 0 to
            // n-1. For example, [A, B] gives keys 0 and 1, with the same createBundle for both.
            IScreenEnum branded = mManager.getScreenBranding().brand(screens[i]);
            mScreens.put(i, branded);
            mBundles.put(branded, createBundle);
        }

        if (notifyChanges) {
            notifyDataSetChanged();
        }
    }

    public void putScreen(@NonNull IScreenEnum screen, int position, @Nullable Bundle createBundle) {
        putScreen(screen, position, createBundle, true);
    }

    private void putScreen(@NonNull IScreenEnum screen, int position, @Nullable Bundle createBundle, boolean notifyChanges) {
        debug("Putting screen " + screen.name() + " at [" + position +"], notify enabled: " + notifyChanges);

        // The branded screen replaces any descriptor stored at that position, and its bundle entry
        // is replaced too.
        screen = mManager.getScreenBranding().brand(screen);
        mScreens.put(position, screen);
        mBundles.put(screen, createBundle);

        // if the screen is already instantiated, just call the onNewConfig()
        int index = mScreens.indexOfValue(screen);
        // If the manager already holds an instance of this descriptor, that instance receives the
        // new bundle through onNewConfig; the bundle may be null.
        if (index != -1) {
            AbstractScreen<? extends AbstractPresenter> instance = mManager.getScreen(mScreens.valueAt(index));
            if (instance != null) {
                instance.onNewConfig(createBundle);
            }
        }

        if (notifyChanges) {
            notifyDataSetChanged();
        }
    }

    @Nullable
    public IScreenEnum removeScreen(int position) {
        return removeScreen(position, true);
    }

    @Nullable
    private IScreenEnum removeScreen(int position, boolean notifyChanges) {
        debug("Removing screen at [" + position + "], notify enabled: " + notifyChanges);

        IScreenEnum screen = getScreenDescriptor(position);

        // remove and rearrange from the position
        mScreens.remove(position);

        // Example: keys {0:A, 1:B, 2:C} with 1 removed leave {0:A, 2:C}. The array becomes [A, C],
        // and setScreens renumbers it to {0:A, 1:C} with null bundles. Removing a position that
        // holds no screen only renumbers and returns null.
        IScreenEnum[] screens = new IScreenEnum[getCount()];

        for (int i = 0; i < getCount(); i++) {
            int key = mScreens.keyAt(i);
            screens[i] = mScreens.get(key);
        }

        setScreens(screens, null, notifyChanges);

        return screen;
    }

    @Nullable
    public IScreenEnum getScreenDescriptor(int position) {
        return mScreens.get(position);
    }

    // returns the position of a known descriptor, POSITION_NONE (which destroys the item) for an unknown one
    @Override
    public int getItemPosition(Object screenDescriptor) {
        // Continuing the removeScreen example, C now reports 1 and B reports POSITION_NONE, so the
        // pager moves C and destroys B.
        int index = mScreens.indexOfValue((IScreenEnum) screenDescriptor);
        return index == -1 ? POSITION_NONE : mScreens.keyAt(index);
    }

    @Override
    public int getCount() {
        return mScreens.size();
    }

    /**
     * Drops the manager, listener, screens and bundles without notifying the pager.
     */
    public void clean() {
        mManager = null;
        mListener = null;
        mScreens.clear();
        mBundles.clear();
    }

    private void debug(String text) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, text);
        }
    }

    /**
     * Notified when the adapter starts and finishes an update.
     */
    public interface OnAdapterUpdateListener {
        void onUpdateStarted();

        void onUpdateFinished();
    }

}
