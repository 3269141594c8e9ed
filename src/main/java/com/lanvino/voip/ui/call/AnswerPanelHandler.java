/*
 * Drives the incoming-call answer screen: an accept panel, a decline panel, an arrows image and
 * optional call-disposition buttons. Opening a panel answers or declines the call, and move events
 * swap drawables and hide the opposite panel as the drag passes set thresholds. Answering may
 * first put another active call on hold. When it must wait for that hold, the accept is sent later
 * from onPhoneDataChanged, which receives fresh call data. Panel visibility depends on auto-answer
 * settings, the call count and, under genband, account state, and mHideAnswerButton keeps a hidden
 * accept panel hidden during later drags.
 */
package com.lanvino.voip.ui.call;

import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.Panel;
import com.rendator.sdk.pb.Conversation;

public class AnswerPanelHandler implements Panel.OnPanelListener, View.OnClickListener {
    private static final String TAG = AnswerPanelHandler.class.getSimpleName();
    
    private Panel mAcceptPanel;
    private Panel mDeclinePanel;
    private ImageView mArrows;
    private CallActivity mActivity;
    private CallData mIncomingCall;
    private CallData mOtherCall;
    // If other call is to be held before answering incoming call should we be
    // waiting for it to complete?
    private boolean mWaitForOtherCallHoldComplete;
    /**
     * Holds the last drag stage applied. onPanelMoved compares against it so drawables and
     * visibilities are only reset when the stage changes, and onPanelClosed returns it to Closed.
     */
    private PanelState mPanelState;
    /**
     * True when the accept panel must stay gone. It is set by manageVisibilitiesForPanels and read
     * wherever the panels are made visible again.
     */
    private boolean mHideAnswerButton = false;

    /**
     * Drag stages for each panel, chosen in onPanelMoved by comparing the x position with a third
     * and a half of the panel's content width.
     */
    private enum PanelState {
        Closed, AcceptLessThanHalf, DeclineLessThanHalf, AcceptMoreThanHalf,
        DeclineMoreThanHalf, AcceptMoreThanThreeQuarters, DeclineMoreThanThreeQuarters
    }

    /**
     * Takes the current calls from the activity and finds the panels in the answer layout. It
     * turns off flinging on both panels and starts them closed before the visibility rules are
     * applied.
     */
    public AnswerPanelHandler( CallActivity activity ) {
        mActivity = activity;
        mIncomingCall = mActivity.getIncomingCall();
        mOtherCall = mActivity.getOtherCall();

        mAcceptPanel = (Panel)mActivity.getUnifiedScreen().answerPanel.findViewById( R.id.acceptPanel );
        mDeclinePanel = (Panel)mActivity.getUnifiedScreen().answerPanel.findViewById( R.id.declinePanel );
        mArrows = (ImageView)mActivity.getUnifiedScreen().answerPanel.findViewById( R.id.incomingArrows );

        mAcceptPanel.setOnPanelListener( this );
        mDeclinePanel.setOnPanelListener( this );
        mAcceptPanel.setCanFling( false );
        mDeclinePanel.setCanFling( false );
        
        mAcceptPanel.setOpen( false, false );
        mDeclinePanel.setOpen( false, false );

        manageVisibilitiesForPanels();
    }
    
    /**
     * Detaches this handler from both panels so later panel events no longer reach it. The
     * disposition buttons keep their listeners.
     */
    public void destroy() {
        if (mAcceptPanel != null && mDeclinePanel != null) {
            mAcceptPanel.setOnPanelListener(null);
            mDeclinePanel.setOnPanelListener(null);
        }
    }

    /**
     * Receives the latest incoming and other call, decides whether to auto-answer, completes a
     * deferred accept and refreshes the panels.
     */
    public void onPhoneDataChanged( CallData incomingCall, CallData otherCall ) {
        mIncomingCall = incomingCall;
        mOtherCall = otherCall;
        boolean doAutoAnswer = false;

        if( mIncomingCall != null ) {
            final String nick = mIncomingCall.getAccountNickname();
            final Account acc = Controllers.get().accounts.getAccount( nick );
            if( acc != null ) {
                final boolean isCorrectType;
                // Auto-answer needs both the AutoAnswer call type and the HandleAutoAnswer flag on
                // the account named by the call's nickname. If no such account is found, it stays
                // off.
                if( mIncomingCall.getCallType() == CallData.ECallType.AutoAnswer ) {
                    isCorrectType = true;
                } else {
                    isCorrectType = false;
                }
                boolean accountAutoAnswer = acc.getBool( EAccSetting.HandleAutoAnswer );
                doAutoAnswer = accountAutoAnswer && isCorrectType;
            }
        }
        // A deferred accept from answerCall finishes here once the other call is gone or is on
        // hold locally or remotely. Until then each update leaves the flag set and the incoming
        // call unanswered.
        if( mWaitForOtherCallHoldComplete ) {
            if( (mOtherCall == null) || mOtherCall.getOnHold() || mOtherCall.getRemoteHold() ) {
                if( mIncomingCall != null ) {
                    try {
                        Controllers.get().phone.incomingVoipCallAccepted( mIncomingCall.getCallId() );
                    } catch( Throwable t ) {
                        Log.e( TAG, "Incoming call accept error. ", t );
                    }
                }
                mWaitForOtherCallHoldComplete = false;
            }
        } else if( doAutoAnswer && (mOtherCall == null) ) {
            answerCall();
        }
        manageVisibilitiesForPanels();
        
        // Both panels are reset to closed after every update, so a panel left open by an earlier
        // drag does not carry over.
        mAcceptPanel.setOpen( false, false );
        mDeclinePanel.setOpen( false, false );
    }

    @Override
    public void onPanelOpened( Panel panel ) {
        // ///////////////////////////////////////////
        // accept
        if( panel.getPosition() == Panel.LEFT ) {
            // Opening a panel is the only panel event that acts on the call; moves and closes only
            // change the visuals.
            answerCall();
        }
        // ///////////////////////////////////////////
        // decline
        else if( panel.getPosition() == Panel.RIGHT ) {
            if( mIncomingCall != null ) {
                try {
                    Controllers.get().phone.incomingVoipCallDeclined( mIncomingCall.getCallId() );
                    // The call is marked cancelled only after the decline request returns without
                    // throwing.
                    mIncomingCall.setCallCancelled( true );
                } catch( Throwable t ) {
                    Log.e( TAG, "Incoming call accept error - ", t );
                }
            } else {
                Log.e( TAG, "Nothing to decline?" );
            }
        }
    }

    /**
     * Accepts the incoming call, first handling another call that is neither the same call nor
     * already on hold. That call is flagged as force-held, with the incoming call's id. If it has
     * started video and the incoming call offers the media tuple checked below, the method
     * requests the hold and leaves the accept to onPhoneDataChanged. Otherwise it accepts at once
     * and passes both call ids.
     */
    private void answerCall() {
        if( mIncomingCall != null && mActivity != null && Controllers.get().video != null ) {
            // Clears any earlier pending accept so that a repeated answer starts fresh.
            mWaitForOtherCallHoldComplete = false;
            boolean otherCall = false;
            if( (mOtherCall != null) && (mOtherCall.getCallId() != mIncomingCall.getCallId()) && !mOtherCall.getOnHold() ) {
                mOtherCall.setForcedHoldByVOIPCall( true );
                mOtherCall.setForcedHoldByVOIPCallId( mIncomingCall.getCallId() );
                Log.assertNotNull( mActivity, TAG, "mScreen is null!" );
                Log.assertNotNull( Controllers.get().video, TAG, "mScreen.getVideoC() is null!" );
                Log.assertNotNull( mOtherCall, TAG, "mOtherCall is null!" );
                Log.assertNotNull( mOtherCall.getCallId(), TAG, "mOtherCall.getCallId() is null!" );
                VideoData vdata = Controllers.get().video.getVideoData( mOtherCall.getCallId() );
                boolean videoStarted = false;

                if( vdata != null ) {
                    if( vdata.getState() == VideoData.EVideoState.Started ) {
                        videoStarted = true;
                    }
                }
                if( (Controllers.get().video != null) && videoStarted ) {
                    if( mIncomingCall.getRemoteMediaInfo() != null ) {
                    	 // wait for the hold when the incoming call sends video (type 2, direction 1)
                    	 for( Conversation.MediaInfo tuple : mIncomingCall.getRemoteMediaInfo() ) {
                             if( (tuple.getMediaType() == 2) && (tuple.getMediaDirection() == 1) ) {
                                 mWaitForOtherCallHoldComplete = true;
                                 break;
                             }
                         }
                    }
                }
                // otherCall records that another active call is present without a pending hold,
                // which selects the two-id accept below.
                if( !mWaitForOtherCallHoldComplete ) {
                    otherCall = true;
                } else {
                    Controllers.get().phone.hold( mOtherCall.getCallId() );
                }
            }
            // While a hold is pending nothing is accepted here.
            if( !mWaitForOtherCallHoldComplete ) {
                try {
                    if(otherCall){
                        mActivity.incomingVoipCallAccepted();
                        Controllers.get().phone.incomingVoipCallAccepted( mIncomingCall.getCallId(), mOtherCall.getCallId() );
                    }
                    else{
                        mActivity.incomingVoipCallAccepted();
                        Controllers.get().phone.incomingVoipCallAccepted( mIncomingCall.getCallId() );
                    }
                    
                } catch( Throwable t ) {
                    Log.e( TAG, "Incoming call accept error. ", t );
                }
            }
        } else {
            Log.e( TAG, "Nothing to answer?" );
        }
    }

    @Override
    public void onPanelClosed( Panel panel ) {
        // Restores the resting look. The accept panel comes back only if no visibility rule hid
        // it.
        if (mHideAnswerButton) {
            mAcceptPanel.setVisibility(View.GONE);
        } else {
            mAcceptPanel.setVisibility(View.VISIBLE);
        }
        mDeclinePanel.setVisibility(View.VISIBLE);

        mAcceptPanel.setHandle( R.drawable.slider_answer_start );
        mDeclinePanel.setHandle( R.drawable.slider_decline_start );
        mArrows.setBackgroundResource( R.drawable.slider_arrows );

        mPanelState = PanelState.Closed;
    }

    @Override
    public void onPanelMoved( Panel panel, float posX, float posY ) {
        // The accept panel is checked against negative thresholds. With a content width of 300,
        // posX above -100 gives the three-quarter stage and hides the decline panel. Above -150
        // gives the half stage, and anything lower gives the starting stage with the decline
        // handle shown disabled.
        if( panel.getId() == R.id.acceptPanel ) {
            if( posX > (-panel.getContentWidth() / 3) ) {
                if( mPanelState != PanelState.AcceptMoreThanThreeQuarters ) {
                    mPanelState = PanelState.AcceptMoreThanThreeQuarters;
                    panel.setContent( R.drawable.slider_answer_content );
                    panel.setHandle( R.drawable.slider_answer_end );
                    mDeclinePanel.setVisibility( View.GONE );
                }
            } else if( posX > (-panel.getContentWidth() / 2) ) {
                if( mPanelState != PanelState.AcceptMoreThanHalf ) {
                    mPanelState = PanelState.AcceptMoreThanHalf;
                    panel.setContent( R.drawable.slider_answer_content );
                    panel.setHandle( R.drawable.slider_answer_end );
                    mDeclinePanel.setVisibility( View.VISIBLE );
                }
            } else {
                // The arrows are set on every move in this range, not only when the stage changes.
                mArrows.setBackgroundResource( R.drawable.slider_answer_arrows );
                if( mPanelState != PanelState.AcceptLessThanHalf ) {
                    mPanelState = PanelState.AcceptLessThanHalf;
                    panel.setContent( R.drawable.slider_content );
                    panel.setHandle( R.drawable.slider_answer_start );
                    mDeclinePanel.setVisibility( View.VISIBLE );
                    mDeclinePanel.setHandle( R.drawable.slider_decline_disabled );
                }
            }
        } else if( panel.getId() == R.id.declinePanel ) {
            // Mirrors the accept case with positive thresholds. With a width of 300, posX below
            // 100 hides the accept panel, below 150 gives the half stage, and anything higher
            // gives the starting stage with a disabled accept handle.
            if( posX < (panel.getContentWidth() / 3) ) {
                if( mPanelState != PanelState.DeclineMoreThanThreeQuarters ) {
                    mPanelState = PanelState.DeclineMoreThanThreeQuarters;
                    panel.setContent( R.drawable.slider_decline_content );
                    panel.setHandle( R.drawable.slider_decline_end );
                    mAcceptPanel.setVisibility( View.GONE );
                }
            } else if( posX < (panel.getContentWidth() / 2) ) {
                if( mPanelState != PanelState.DeclineMoreThanHalf ) {
                    mPanelState = PanelState.DeclineMoreThanHalf;
                    panel.setContent( R.drawable.slider_decline_content );
                    panel.setHandle( R.drawable.slider_decline_end );
                    
                    // The accept panel is shown again only when no visibility rule hid it.
                    if (!mHideAnswerButton) {
                        mAcceptPanel.setVisibility( View.VISIBLE );
                    }
                }
            } else {
                mArrows.setBackgroundResource( R.drawable.slider_decline_arrows );
                if( mPanelState != PanelState.DeclineLessThanHalf ) {
                    mPanelState = PanelState.DeclineLessThanHalf;
                    panel.setContent( R.drawable.slider_content );
                    panel.setHandle( R.drawable.slider_decline_start );
                    if (!mHideAnswerButton) {
                        mAcceptPanel.setVisibility( View.VISIBLE );
                    }
                    mAcceptPanel.setHandle( R.drawable.slider_answer_disabled );
                }
            }
        }
    }

    @Override
    public void onPanelFling( Panel panel, float velocity ) {
    }
    
    /**
     * Applies the visibility rules. The disposition view is hidden first and only shown again
     * under genband for a registered primary account with CCCD enabled. Auto-answer with at most
     * one call hides both panels and the arrows; otherwise both panels show.
     */
    private void manageVisibilitiesForPanels() {
        if( mActivity != null ) {
            View callDispositionView = mActivity.getUnifiedScreen().callDisposition;
            if( callDispositionView != null ) {
                callDispositionView.setVisibility( View.INVISIBLE );
            }
            if( mIncomingCall != null ) {
                boolean autoAnswer = Controllers.get().settings.getBool( ESetting.FeatureAutoAnswer );
                boolean buttonDisabled = false;
                if(autoAnswer && mActivity.getCalls().size() <= 1) {
                    Log.d( TAG, "Auto answer" );
                    mAcceptPanel.setVisibility( View.GONE );
                    mDeclinePanel.setVisibility( View.GONE );
                    mArrows.setVisibility( View.GONE );
                    buttonDisabled = true;
                    mHideAnswerButton = true;
                } else {
                    mHideAnswerButton = false;
                    mAcceptPanel.setVisibility( View.VISIBLE );
                    mDeclinePanel.setVisibility( View.VISIBLE );
                    mArrows.setVisibility( View.VISIBLE );
                }

                // Under genband, unless auto-answer already hid everything, the accept panel shows
                // only when incoming VoIP is available for the call's account.
                if( Controllers.get().settings.genbandEnabled() && mIncomingCall != null ) {
                    Log.d( TAG, "Incoming Call - setting genband specific elements" );
                    if (!buttonDisabled) {
                        if (Controllers.get().phone.isIncomingVoIPAvailable( mIncomingCall.getAccountNickname() )) {
                            mHideAnswerButton = false;
                            mAcceptPanel.setVisibility(View.VISIBLE);
                        } else {
                            mHideAnswerButton = true;
                            mAcceptPanel.setVisibility(View.GONE);
                        }
                    }

                    Account primAcc = Controllers.get().accounts.getPrimaryAccount();

                    if( (primAcc != null) && primAcc.getAccountStatus().equals( EAccountStatus.Registered ) ) {
                        if( primAcc.getBool( EAccSetting.GenbandAccCCCDEnable ) ) {
                            if( callDispositionView != null ) {
                                callDispositionView.setVisibility( View.VISIBLE );
                                // Listeners are attached only on this path, so the disposition
                                // buttons reach onClick only when their view is shown.
                                mActivity.getUnifiedScreen().btnPushToMobile.setOnClickListener( this );
                                mActivity.getUnifiedScreen().btnSendToVM.setOnClickListener( this );
                            } else {
                                Log.e( TAG, "Can not find llCallDisposition view, removing listeners" );
                                mActivity.getUnifiedScreen().btnPushToMobile.setOnClickListener( null );
                                mActivity.getUnifiedScreen().btnSendToVM.setOnClickListener( null );
                            }
                        }
                    }
                }

            }
        }
    }
    
    @Override
    public void onClick( View v ) {
        // Both disposition actions do nothing when there is no incoming call.
        switch( v.getId() ) {
            // ////////////////////////////////////////////////////////////
            case R.id.btnPushToMobile:
                if( mIncomingCall != null )
                    Controllers.get().phone.dispositionPushToMobile( mIncomingCall.getCallId() );
                break;
            // ////////////////////////////////////////////////////////////
            case R.id.btnSendToVM:
                if( mIncomingCall != null )
                    Controllers.get().phone.dispositionSendToVoicemail( mIncomingCall.getCallId() );
                break;
            // ////////////////////////////////////////////////////////////
            default:
                Log.w( TAG, "Clickable component not handled!" );
                break;
        }
    }
}
