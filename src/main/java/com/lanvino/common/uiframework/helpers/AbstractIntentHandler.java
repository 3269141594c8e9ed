package com.lanvino.common.uiframework.helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.presenters.IPresenterEventPipe;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.UiManager;

import java.lang.ref.WeakReference;

/**
 * Base class for handlers of incoming intents. Keeps weak references to the
 * activity, its screen manager, coordinator and event pipe.
 */
public abstract class AbstractIntentHandler {

    /**
     * Weak references let the activity and its collaborators be collected while this handler is
     * still referenced, so every getter may return null once they are gone.
     */
    private WeakReference<Activity> mActivity;
    private WeakReference<UiManager> mManager;
    private WeakReference<ICoordinator> mCoordinator;
    private WeakReference<IPresenterEventPipe> mEventPipe;

    //region Construction
    @Deprecated
    private AbstractIntentHandler() {
        // Blocks construction without an activity and manager; subclasses must call the
        // four-argument constructor.
        throw new RuntimeException("Cannot create " + getClass().getSimpleName() + " using the default constructor.");
    }

    /**
     * @param act The Activity
     * @param man The screen manager
     * @param coord The coordinator
     * @param pipe The event pipe
     */
    public AbstractIntentHandler(@NonNull Activity act, @NonNull UiManager man, @Nullable ICoordinator coord,
                                 @Nullable IPresenterEventPipe pipe) {
        this.mActivity = new WeakReference<>(act);
        this.mManager = new WeakReference<>(man);
        // A null coordinator or pipe is still wrapped, so the matching getter simply returns null.
        this.mCoordinator = new WeakReference<>(coord);
        this.mEventPipe = new WeakReference<>(pipe);
    }
    //endregion

    //region Getters
    @NonNull
    public Activity getActivity() {
        // Yields null once the activity has been collected, whatever the annotation says.
        return mActivity.get();
    }

    @NonNull
    public UiManager getManager() {
        return mManager.get();
    }

    @Nullable
    public ICoordinator getCoordinator() {
        return mCoordinator.get();
    }

    @Nullable
    public IPresenterEventPipe getEventPipe() {
        return mEventPipe.get();
    }
    //endregion

    //region Intent Receiver
    /**
     * @param intent The intent
     * @return whether the intent was handled
     */
    @CheckResult
    public abstract boolean handle(@NonNull Intent intent);
    //endregion
}
