/*
 * Base fragment for collaboration screens. AnnotationParser.parsePredefinedFields fills the
 * subclass's annotated fields, including mLayoutId; onCreateView inflates that layout and binds
 * its annotated views, and onStart binds them again. The page implements ICollaborationObserver
 * and the click listeners with empty defaults, so a subclass overrides only the callbacks it
 * needs. The toggle getters report default button states. Both constructors call
 * setRetainInstance(true), so one instance and its stored context and action interface survive
 * activity re-creation.
 */
package com.lanvino.common.uireusable.collaboration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.util.Log;
import com.rendator.sdk.pb.VccsConference;

import java.util.List;

/**
 * Base class for Collaboration fragments.
 */
public abstract class AbstractCollabPage extends Fragment implements View.OnClickListener, View.OnLongClickListener,
        ICollaborationObserver
{
    /**
     * Log tag taken from the base class name, so all subclasses log under the same tag.
     */
    private final static String TAG = AbstractCollabPage.class.getSimpleName();
    protected @LayoutRes
    int mLayoutId = -1;
    /**
     * Stays null when the no-argument constructor is used.
     */
    private ICollaborationActions mCollabActions;
    /**
     * Context given at construction; it is kept apart from the fragment's own context, which
     * exists only while the fragment is attached.
     */
    private Context mContextInternal;

    @Deprecated
    public AbstractCollabPage()
    {
        // This path skips checkLayoutOrCrash, so mLayoutId may stay -1 and onCreateView then shows
        // the placeholder text view.
        Log.d( TAG, "Calling empty constructor! Errors may occur." );
        AnnotationParser.parsePredefinedFields( this );
        setRetainInstance( true );
    }

    @SuppressLint( "ValidFragment" )
    public AbstractCollabPage( @NonNull Context context, @NonNull ICollaborationActions collabActions )
    {
        // Fails at once with both values in the message rather than later on first use.
        if( context == null || collabActions == null )
        {
            throw new RuntimeException( "Context (" + context + ") or action interface (" + collabActions
                    + ") are null, crashing the app to investigate" );
        }

        setContextInternal( context );

        mCollabActions = collabActions;
        // Must run before checkLayoutOrCrash, because this call is what sets mLayoutId.
        AnnotationParser.parsePredefinedFields( this );

        checkLayoutOrCrash();

        setRetainInstance( true );
    }

    /**
     * Returns the parsed view of this fragment. Safe.
     *
     * @return The view of this fragment, declared in #onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @NonNull
    @Override
    public View getView()
    {
        // The base method returns null before onCreateView and after the view is destroyed; this
        // override throws in those cases, so callers never receive null.
        final View realView = super.getView();

        if( realView == null )
        {
            throw new RuntimeException( "Do not invoke #getView() before #onCreateView() is called!" );
        }

        return realView;
    }

    @Override
    @Nullable
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View returnView;

        // The placeholder branch: no layout means a full-size centred TextView with the class name
        // and an error string.
        if( mLayoutId < 0 )
        {
            final Context context;
            // getActivity() is null while the fragment is detached, so the controllers' base
            // context is used instead.
            if( getActivity() == null )
            {
                context = Controllers.get().base.getContext();
            }
            else
            {
                context = getActivity();
            }

            final TextView textView = new TextView( context );
            String textToSet = getClass().getSimpleName() + ": ";
            textToSet += context.getString( R.string.tCollab_FragmentBadState );
            textView.setText( textToSet );
            textView.setGravity( Gravity.CENTER );
            textView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

            Log.w( TAG, "Asking for a new root View without setting the #mLayoutId. This may crash the app in the future." );

            returnView = textView;
        }
        else
        {
            // Passing false leaves attaching to the caller. The cast requires the layout's root to
            // be a ViewGroup, otherwise a ClassCastException is thrown.
            final ViewGroup layout = (ViewGroup) inflater.inflate( mLayoutId, container, false );
            AnnotationParser.parseViews( this, layout, false );

            returnView = layout;
        }

        // The id is the same for every instance of a subclass; for a class named Chat it is
        // "Chat_layout".hashCode().
        final String layoutName = getClass().getSimpleName() + "_layout";
        returnView.setId( layoutName.hashCode() );

        Log.i( TAG, "Setting #onCreateView() layout ID to \"" + layoutName + "\"#hashCode(): " + layoutName.hashCode() );

        return returnView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The placeholder TextView is not a ViewGroup, so only inflated layouts are parsed again,
        // this time with true.
        if( getView() instanceof ViewGroup )
        {
            AnnotationParser.parseViews( this, getView(), true );
        }
    }

    private void checkLayoutOrCrash()
    {
        if( mLayoutId < 0 )
        {
            throw new RuntimeException( getClass().getSimpleName() + " must have a @Layout annotation above the class name in order to inflate the layout." );
        }
    }

    public ICollaborationActions getActions()
    {
        return mCollabActions;
    }

    @NonNull
    public Context getContextInternal()
    {
        return mContextInternal;
    }

    public void setContextInternal( @NonNull Context context )
    {
        mContextInternal = context;
    }

    /**
     * The default only logs; pages that refresh must override it.
     */
    public void updateUi( final boolean changeOrAdd )
    {
        Log.d( TAG, "No implementation for " + getClass().getSimpleName() + "#updateUi(" + changeOrAdd + ")" );
    }

    @Override
    public void onClick( View v ) {}

    @Override
    public boolean onLongClick( View v )
    {
        return false;
    }

    /**
     * Empty conference hooks; subclasses override the ones they react to.
     */
    public void onConferenceFinished( boolean isUserHangup, boolean isNetworkLost )
    {
    }

    public void onIncomingCall() {}

    public void onConferenceResume() {}

    public void onScreenShareToggled( boolean isScreenShareActiveToUse )
    {
    }

    public void onRemoteVideoToggled( boolean isRemoteVideoActiveToUse )
    {
    }

    public void onLocalVideoToggled( boolean isLocalVideoActiveToUse )
    {
    }

    /**
     * Default returned object will set the Button Gone, Active and Enabled.
     *
     * @return The state of the button as an object to set.
     */
    public ToggleButtonState getScreenShareToggleState()
    {
        // The default View.GONE hides the button, so a page shows screen sharing only by
        // overriding this.
        return new ToggleButtonState( View.GONE, true, true );
    }

    /**
     * Default returned object will set the Button Gone, Active and Enabled.
     *
     * @return The state of the button as an object to set.
     */
    public ToggleButtonState getRemoteVideoToggleState()
    {
        return new ToggleButtonState( View.GONE, true, true );
    }

    /**
     * Default returned object will set the Button Gone, Active and Enabled.
     *
     * @return The state of the button as an object to set.
     */
    public ToggleButtonState getLocalVideoToggleState()
    {
        return new ToggleButtonState( View.GONE, true, true );
    }

    @Override
    public void onAccountStateChanged( @NonNull SimpleVccsAccount account, @NonNull EAccountState oldState, @NonNull EAccountState newState ) {}

    @Override
    public void onAccountAdded( @NonNull SimpleVccsAccount account ) {}

    @Override
    public void onAccountRemoved( @NonNull SimpleVccsAccount account ) {}

    @Override
    public void onAccountError( @NonNull SimpleVccsAccount account, @NonNull String errorReason ) {}

    @Override
    public void onCollabError( @StringRes int errorReason ) {}

    @Override
    public void onConferenceChanged( @NonNull SimpleVccsConference conference ) {}

    @Override
    public void onParticipantListChanged( @NonNull List<VccsConference.ParticipantStatus> added, @NonNull List<VccsConference.ParticipantStatus> removed, @NonNull List<VccsConference.ParticipantStatus> updated ) {}

    @Override
    public void onNewParticipantList( @NonNull List<VccsConference.ParticipantStatus> participantsList ) {}

    @Override
    public void onScreenShareStarted( @NonNull String sharedUrl ) {}

    @Override
    public void onScreenShareStopped() {}

    @Override
    public void onPresenterInfoChanged() {}

    @Override
    public void onUserKicked() {}

    @Override
    public void onUserJoinedConference() {}

    @Override
    public void onNetworkMuteChanged() {}

    @Override
    public void onImReceived( InstantMessage msg ) {}

    @Override
    public void onImSent( InstantMessage msg ) {}

    @Override
    public void onImSessionListChanged() {}

    @Override
    public void onAccStatusChanged( Account account ) {}

    /**
     * Defines the state of the toggle button, to control the visibility and if the button click should be processed or ignored.
     */
    public static class ToggleButtonState
    {
        /**
         * Public mutable fields; the no-argument constructor leaves the button visible, active and
         * enabled.
         */
        public int mVisibility = View.VISIBLE;
        public boolean mActive = true, mEnabled = true;

        public ToggleButtonState() {}

        /**
         * isVisible takes a View visibility constant such as View.GONE, not a boolean.
         */
        @SuppressWarnings( "SameParameterValue" )
        public ToggleButtonState( int isVisible, boolean isActive, boolean isEnabled )
        {
            mVisibility = isVisible;
            mActive = isActive;
            mEnabled = isEnabled;
        }

        @Override
        public String toString()
        {
            return "Visibility: " + mVisibility + ", Active: " + mActive + ", Enabled: " + mEnabled;
        }
    }
}
