/*
 * Hosts the portrait login flow in a single container view. On start it subscribes to its
 * presenter and asks it to decide the flow. It then reacts to the presenter's events by either
 * launching PhoneActivity and finishing the current activity, or showing the login screen. Screen
 * switching goes through a private back stack, which the back key unwinds before the default
 * handling runs. The base class's screen manager does the actual showing and receives any returned
 * bundle.
 */
package com.lanvino.voip.ui.v2.provisioning.coordinator;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.provisioning.presenters.LoginPortraitCoordinatorPresenter;
import com.lanvino.voip.ui.v2.provisioning.screens.utils.ELoginScreenList;

import java.util.ArrayDeque;
import java.util.Deque;

@Layout(R.layout.activity_login_p)
public class LoginPortraitCoordinatorScreen extends AbstractScreen<LoginPortraitCoordinatorPresenter> implements ICoordinator {

    private static final String TAG = LoginPortraitCoordinatorScreen.class.getSimpleName();

    @Inject(R.id.activity_login_container)
    private ViewGroup mContainer;

    /**
     * Created in onCreate, so flow(), onPresenterEvent and onBackPressed rely on onCreate having
     * run first.
     */
    private Navigation mNavigation;

    @Override
    public @NonNull
    Class<? extends LoginPortraitCoordinatorPresenter> getPresenterClass() {
        return LoginPortraitCoordinatorPresenter.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNavigation = new Navigation();

    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Subscribing before determineFlow lets this screen receive the event that call fires;
        // onStop undoes the subscription.
        getPresenter().subscribe(this);
        getPresenter().determineFlow();
    }

    @Override
    public void onStop(boolean hasFinished) {
        super.onStop(hasFinished);
        getPresenter().unsubscribe();
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        // The cast holds because the presenter's event enum returns its own constant from getType.
        switch ((LoginPortraitCoordinatorPresenter.LoginCoordinatorEvents)event.getType()) {
            case TRANSITION_TO_NEXT_ACTIVITY:
                Intent intent = new Intent(getActivity(),PhoneActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
                break;
            case PROMPT_FOR_CREDENTIALS:
                flow().goTo(ELoginScreenList.LOGIN_SCREEN);
                break;
            default:
                break;
        }
    }

    @Override
    public String getTitle() {
        return "LoginActivity - Report this bug";
    }

    @Override
    public @NonNull
    INavigationFlow flow() {
        return mNavigation;
    }

    @Override
    public @NonNull
    ICoordinator useBundle(@Nullable Bundle returnerBundle) {
        mScreenManager.useBundle(returnerBundle);
        return this;
    }

    @Override
    public @Nullable AbstractIntentHandler getIntentHandler() {
        return null;
    }

    @Override
    public boolean onBackPressed(boolean byHardwareKey) {
        // Back is consumed while the private stack can still show an earlier screen; once the
        // stack empties, the base class handles the key.
        return flow().goBack() || super.onBackPressed(byHardwareKey);
    }

    private class Navigation implements INavigationFlow {

        /**
         * Holds each screen at most once, in the order the screens were first visited.
         */
        private Deque<IScreenEnum> mBackStack = new ArrayDeque<>();

        @Override
        public boolean goBack() {
            Log.d(TAG, "goBack() called with: " + mBackStack);
            // Drops the last entry and re-shows the new last one. For [LOGIN, X] this shows LOGIN
            // and returns true; a second back empties the stack and returns false.
            mBackStack.pollLast();
            boolean wentBack = !mBackStack.isEmpty();
            if (wentBack) {
                goTo(mBackStack.peekLast());
            }
            return wentBack;
        }

        @Override
        public boolean goUp() {
            return false;
        }

        @Override
        public void goTo(@NonNull IScreenEnum to) {
            // Going to a screen already on the stack shows it without reordering or trimming the
            // stack.
            if (!mBackStack.contains(to)) {
                mBackStack.add(to);
            }
            mScreenManager.show(to, mContainer);
        }
    }
}
