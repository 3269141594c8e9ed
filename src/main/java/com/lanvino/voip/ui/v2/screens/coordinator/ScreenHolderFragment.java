/*
 * Hosts one UI-framework screen inside a fragment and keeps that screen's lifecycle in step with
 * the fragment's. The fragment builds a full-size FrameLayout as its container and remembers which
 * screen descriptor belongs in it. It then asks the screen manager for the activity given by
 * setActivityDescriptor to show, start, resume, pause, stop and finally hide that screen.
 * showScreen may run before the view exists; then only the descriptor is kept, and onStart shows
 * it once the container is there. The descriptor's name is saved with the instance state, so a
 * recreated fragment can show the same screen again.
 */
package com.lanvino.voip.ui.v2.screens.coordinator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

public class ScreenHolderFragment extends Fragment {

    private static final String TAG = ScreenHolderFragment.class.getSimpleName();
    /**
     * Key under which onSaveInstanceState stores the descriptor name and onCreate reads it back.
     */
    private static final String LAST_SCREEN = "LAST_SCREEN";

    /**
     * Page position set by the owner through setPageIndex; nothing in this class reads it except
     * getIndex.
     */
    private int mIndex;
    /**
     * Must be set through setActivityDescriptor before onCreate runs, otherwise onCreate throws;
     * every screen-manager lookup here is keyed by it.
     */
    private IActivityEnum mActivityDescriptor;

    private ViewGroup mContainer;
    /**
     * Descriptor of the screen this fragment should hold; it is set by showScreen or restored in
     * onCreate, and cleared in onDestroy once the screen is hidden.
     */
    private IScreenEnum mScreenDescriptor;

    public void setPageIndex(int position) {
        mIndex = position;
    }

    public int getIndex() {
        return mIndex;
    }


    public void showScreen(@NonNull IScreenEnum screenEnum, @Nullable Bundle bundle) {
        AbstractScreen<? extends AbstractPresenter> screen = Orion.get().getScreenManager(mActivityDescriptor).getScreen(screenEnum);
        // The screen counts as already shown here only when the container exists, its tag read as
        // a string equals the descriptor name, and the screen is not destroyed. A null tag becomes
        // the string "null", so it never matches a real name.
        boolean screenAlreadyIn = mContainer != null && screen != null
                && String.valueOf(mContainer.getTag()).equals(screen.getDescriptor().name())
                && screen.getState() != AbstractScreen.EScreenState.DESTROYED;

        if (screenAlreadyIn) {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Screen already showing: " + screenEnum.name());
            }
            // Nothing is shown again; the screen only receives this fragment's current child
            // fragment manager.
            screen.setChildFragmentManager(getChildFragmentManager());
        } else {
            // Callers may pass null; a fresh bundle carrying only KEY_ORIGIN is used instead.
            if (bundle == null) {
                bundle = new Bundle();
                bundle.putString("KEY_ORIGIN", TAG + "#onStart()");
            }
            // Stored before the container check, so when this runs before onCreateView, onStart
            // can still show this descriptor later.
            mScreenDescriptor = screenEnum;

            if (mContainer != null) {
                // Chains the child fragment manager and the bundle into the manager before showing
                // into this fragment's container.
                Orion.get().getScreenManager(mActivityDescriptor).useFragmentManager(getChildFragmentManager()).useBundle(bundle).show(mScreenDescriptor, mContainer);
            }
        }
    }

    /**
     * Applies the same test as showScreen. It returns null when no descriptor is set, before
     * onCreateView, after the screen was destroyed, or when the container's tag names another
     * screen.
     */
    @Nullable
    public AbstractScreen<? extends AbstractPresenter> getShownScreen() {
        AbstractScreen<? extends AbstractPresenter> screen;
        if (mScreenDescriptor == null) {
            screen = null;
        } else {
            screen = Orion.get().getScreenManager(mActivityDescriptor).getScreen(mScreenDescriptor);
            boolean status = mContainer != null && screen != null
                    && String.valueOf(mContainer.getTag()).equals(screen.getDescriptor().name())
                    && screen.getState() != AbstractScreen.EScreenState.DESTROYED;

            if (!status) {
                screen = null;
            }
        }

        return screen;
    }

    @Nullable
    public IScreenEnum getScreenDescriptor() {
        return mScreenDescriptor;
    }

    @Nullable
    public ViewGroup getContainer() {
        return mContainer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        // Built in code rather than inflated. showScreen and onDestroy both target this container,
        // so it must exist before a screen can be displayed.
        mContainer = new FrameLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.setLayoutParams(params);
        return mContainer;
    }

    public void setActivityDescriptor(IActivityEnum actDescriptor) {
        this.mActivityDescriptor = actDescriptor;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enforces the call order: setActivityDescriptor must run before onCreate.
        if (mActivityDescriptor == null) {
            throw new RuntimeException(TAG + " can be used only in " + AbstractActivity.class.getSimpleName());
        }

        // On recreation the saved name is mapped back through EScreenList.valueOf. A descriptor
        // already set by showScreen before onCreate is overwritten only when a name was saved.
        if (savedInstanceState != null) {
            String lastScreenDescriptorName = savedInstanceState.getString(LAST_SCREEN, null);
            if (lastScreenDescriptorName != null) {
                mScreenDescriptor = EScreenList.valueOf(lastScreenDescriptorName);
            }
        }
    }

    // the screen is shown or started here rather than in onCreate()
    @Override
    public void onStart() {
        super.onStart();

        UiManager manager = Orion.get().getScreenManager(mActivityDescriptor);
        AbstractScreen<? extends AbstractPresenter> screen = manager.getScreen(mScreenDescriptor);
        // Example: with a descriptor set, if the manager returns no screen or a DESTROYED one,
        // showScreen builds it again; a live screen is instead moved to STARTED.
        boolean invalidScreen = screen == null || screen.getState() == AbstractScreen.EScreenState.DESTROYED;

        // a missing or destroyed screen is shown again from the remembered descriptor, if there is one
        if (invalidScreen && mScreenDescriptor == null) {
            Log.w(TAG, "Won't show anything in " + this + " because there is no screen set-up.");
        } else {

            Bundle bundle = new Bundle(1);
            bundle.putString("KEY_ORIGIN", "ScreenHolderFragment#onStart()");

            if (invalidScreen) {
                showScreen(mScreenDescriptor, bundle);
            } else {
                // The move to STARTED happens only if the current state allows it given the
                // activity state; otherwise the state is left as is and only a debug line is
                // logged. Either way the shown flag follows the fragment's visibility.
                if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.STARTED, manager.getActivityState())) {
                    smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STARTED);
                    screen.onStart(bundle);
                    screen.setState(AbstractScreen.EScreenState.STARTED);
                } else {
                    smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STARTED);
                }
                screen.setIsShown(isVisible());
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Keeps the screen's shown flag in step when the fragment is hidden or shown without a
        // lifecycle change.
        AbstractScreen<? extends AbstractPresenter> screen = Orion.get().getScreenManager(mActivityDescriptor).getScreen(mScreenDescriptor);
        if (screen != null) {
            screen.setIsShown(isVisible());
        }
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the name is saved. Null is stored when no screen was set, and onCreate then leaves
        // the descriptor unchanged.
        outState.putString(LAST_SCREEN, mScreenDescriptor == null ? null : mScreenDescriptor.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause go through the manager by descriptor, not through a screen instance.
        Orion.get().getScreenManager(mActivityDescriptor).resumeScreen(mScreenDescriptor, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Orion.get().getScreenManager(mActivityDescriptor).pauseScreen(mScreenDescriptor, false);
    }

    // the screen is only stopped here; hiding happens in onDestroy()
    @Override
    public void onStop() {
        super.onStop();
        UiManager manager = Orion.get().getScreenManager(mActivityDescriptor);
        AbstractScreen<? extends AbstractPresenter> screen = manager.getScreen(mScreenDescriptor);

        // do not stop the screen if the activity is finishing
        if (!getActivity().isFinishing() && screen != null) {
            // Mirrors onStart: the screen moves to STOPPED only if that is allowed for the current
            // activity state, and its shown flag is refreshed in both branches.
            if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.STOPPED, manager.getActivityState())) {
                smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STOPPED);
                screen.onStop(getActivity().isFinishing());
                screen.setState(AbstractScreen.EScreenState.STOPPED);
            } else {
                smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STOPPED);
            }
            screen.setIsShown(isVisible());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AbstractScreen<? extends AbstractPresenter> screen = Orion.get().getScreenManager(mActivityDescriptor).getScreen(mScreenDescriptor);

        if (screen != null) {

            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Screen hiding due to fragment destroy, container: " + mContainer);
            }

            // Hiding is done by container and the descriptor is cleared, so getShownScreen returns
            // null afterwards.
            Orion.get().getScreenManager(mActivityDescriptor).hide(mContainer);
            mScreenDescriptor = null;
        }
    }

    /**
     * Debug-only log helpers for allowed and refused state transitions; both write under the
     * ScreenTransition tag and do nothing outside debug mode.
     */
    private void smartStateOkLog(String name, AbstractScreen.EScreenState old, AbstractScreen.EScreenState neu) {
        if (ClientConfig.get().isDebugMode()) {
            String out = String.format("Transitioning screen %s from %s to %s", name, old.name(), neu.name());
            out = out + ", by fragment";
            Log.d("ScreenTransition", out);
        }
    }

    private void smartStateFailLog(String name, AbstractScreen.EScreenState old, AbstractScreen.EScreenState neu) {
        if (ClientConfig.get().isDebugMode()) {
            String out = String.format("Won't transition screen %s from %s to %s", name, old.name(), neu.name());
            Log.d("ScreenTransition", out);
        }
    }

}
