/*
 * Walks one account's NAT traversal setting for one network type (Wi-Fi or mobile) through a cycle
 * of STUN, ICE and none, trying another setting each time audio fails. tryFixAudio reads the
 * starting setting once, then advances it, and applyState logs the account out, writes the new
 * flags, saves the account, repairs the traversal strategy and logs it back in. started,
 * initialState and currentState are shared by these methods: when the cycle comes back around to
 * its end, or when revertToOriginal is called, the starting setting is restored and the next
 * tryFixAudio starts a fresh cycle.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ENatTravStrategy;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

import java.util.Set;

public class PhoneAudioAutoFixAdapter implements IPhoneAudioAutoFixAdapter {
    private final String LOG_TAG = PhoneAudioAutoFixAdapter.class.getSimpleName();

    enum EPhoneAudioAutoFixAudioState {
        eAutoFixNone,
        eAutoFixStun,
        eAutoFixTurn,
        eAutoFixIce;
    }

    private Account account;
    private INetworkCtrlObserver.EConnType ntkType;
    /**
     * Set by determineCurrentState from the account's flags and kept unchanged while started is
     * true, so revertToOriginal can restore it.
     */
    private EPhoneAudioAutoFixAudioState initialState;
    private EPhoneAudioAutoFixAudioState currentState;

    /**
     * True from the first successful tryFixAudio until revertToOriginal; while it is true the
     * account's flags are not read again.
     */
    private boolean started;
    
    private IAccountsCtrlActions accountsCtrl;
    private ISettingsCtrlActions settingsCtrl;

    public PhoneAudioAutoFixAdapter(Account account, INetworkCtrlObserver.EConnType ntkType, IAccountsCtrlActions accountsCtrl, ISettingsCtrlActions settingsCtrl) {
        started = false;
        initialState = EPhoneAudioAutoFixAudioState.eAutoFixNone;
        currentState = EPhoneAudioAutoFixAudioState.eAutoFixNone;
        
        this.ntkType = ntkType;
        this.account = account;
        this.accountsCtrl = accountsCtrl;
        this.settingsCtrl = settingsCtrl;
    }

    @Override
    public boolean tryFixAudio() {
        boolean canFix = false;

        // determine the starting state only once per fixing process
        if (!started) {
            // verify if account can be fixed
            if (ntkType == INetworkCtrlObserver.EConnType.None) {
                // A connection type of None returns false before started is set, so the account is
                // not changed and a later call checks again.
                return canFix;
            }

            // start the fixing process
            determineCurrentState();
            started = true;
        }
        
        if (setNextState()) {
            applyState();
            canFix = true;
        } else {
            // When setNextState reports that the cycle is finished, the original setting is
            // reapplied and started is cleared, so this call returns false.
            revertToOriginal();
        }

        return canFix;
    }

    @Override
    public void revertToOriginal() {
        Log.d(LOG_TAG, "Revert to original account settings");

        if (started) {
            started = false;

            // In most cases setNextState has already returned currentState to initialState, but
            // with a TURN start it stops at none, so the state is set here explicitly.
            currentState = initialState;
            applyState();
        }
    }

    private void determineCurrentState() {
        boolean useStun = false;
        boolean useIce = false;
        boolean useTurn = false;

        if (ntkType == INetworkCtrlObserver.EConnType.Wifi) {
            // Any connection type other than Wi-Fi reads the mobile flags.
            useStun = account.getBool(EAccSetting.UseStunWifi);
            useIce = account.getBool(EAccSetting.UseIceWifi);
            useTurn = account.getBool(EAccSetting.UseTurnWifi);
        } else {
            useStun = account.getBool(EAccSetting.UseStunMobile);
            useIce = account.getBool(EAccSetting.UseIceMobile);
            useTurn = account.getBool(EAccSetting.UseTurnMobile);
        }
        
        // When more than one flag is set, ICE wins over TURN and TURN wins over STUN; for example
        // STUN and ICE both on gives eAutoFixIce.
        if(useIce) {
            initialState = EPhoneAudioAutoFixAudioState.eAutoFixIce;
        } else if (useTurn) {
            initialState = EPhoneAudioAutoFixAudioState.eAutoFixTurn;
        } else if (useStun) {
            initialState = EPhoneAudioAutoFixAudioState.eAutoFixStun;
        } else {
            initialState = EPhoneAudioAutoFixAudioState.eAutoFixNone;
        }
        
        currentState = initialState;

        // This log shows the chosen state rather than the raw flags, so at most one of STUN, TURN
        // and ICE prints YES.
        Log.d(LOG_TAG, "Account = " + account.getStr(EAccSetting.Nickname) + " Network type = " + ((ntkType == INetworkCtrlObserver.EConnType.Wifi) ? "Wifi" : "Cell") + 
                " STUN=" + (currentState == EPhoneAudioAutoFixAudioState.eAutoFixStun ? "YES" : "NO") + 
                ", TURN=" + (currentState == EPhoneAudioAutoFixAudioState.eAutoFixTurn ? "YES" : "NO") +
                ", ICE=" + (currentState == EPhoneAudioAutoFixAudioState.eAutoFixIce ? "YES" : "NO"));
    }

    private boolean setNextState() {
        // Always false here, so the switch skips TURN. The cycle runs none to STUN to ICE and back
        // to none, and TURN leads to STUN.
        boolean canTryTurn = false;
        
        boolean gotNewState = false;
        
        // TURN isn't tried, don't try to adjust to it
        if(!canTryTurn && initialState == EPhoneAudioAutoFixAudioState.eAutoFixTurn && currentState == EPhoneAudioAutoFixAudioState.eAutoFixNone) {
            return gotNewState;
        }
        
        switch (currentState) {
        case eAutoFixNone:
            currentState = EPhoneAudioAutoFixAudioState.eAutoFixStun;
            break;
        case eAutoFixStun:
            if(canTryTurn) {
                currentState = EPhoneAudioAutoFixAudioState.eAutoFixTurn;
            } else {
                currentState = EPhoneAudioAutoFixAudioState.eAutoFixIce;
            }
            break;
        case eAutoFixTurn:
            if(canTryTurn) {
                currentState = EPhoneAudioAutoFixAudioState.eAutoFixIce;
            } else {
                currentState = EPhoneAudioAutoFixAudioState.eAutoFixStun;
            }
            break;
        // Only eAutoFixIce reaches this branch, moving it to none.
        default:
            currentState = EPhoneAudioAutoFixAudioState.eAutoFixNone;
            break;
        }
        
        gotNewState = true;
        
        // Coming back to the start ends the cycle. Starting from none: STUN (true), ICE (true),
        // then none again, which equals initialState and returns false.
        if(currentState == initialState) {
            gotNewState = false;
        }
        
        return gotNewState;
    }

    private void applyState() {
        RegistrationManager regManager = SipStackManager.getInstance().getRegistrationManager();
        // The account is logged out before its flags change and logged back in at the end, so it
        // registers again with the new setting.
        regManager.logoutAccount(account.getStr(EAccSetting.Nickname), true, true);
        
        if (ntkType == INetworkCtrlObserver.EConnType.Wifi) {
            // Each state turns on exactly one of the three Wi-Fi flags and turns the other two
            // off; none turns all three off.
            switch (currentState) {
            case eAutoFixStun:
                account.set(EAccSetting.UseStunWifi, true);
                account.set(EAccSetting.UseIceWifi, false);
                account.set(EAccSetting.UseTurnWifi, false);
                break;
            case eAutoFixTurn:
                account.set(EAccSetting.UseStunWifi, false);
                account.set(EAccSetting.UseIceWifi, false);
                account.set(EAccSetting.UseTurnWifi, true);
                break;
            case eAutoFixIce:
                account.set(EAccSetting.UseStunWifi, false);
                account.set(EAccSetting.UseIceWifi, true);
                account.set(EAccSetting.UseTurnWifi, false);
                break;
            case eAutoFixNone:
            default:
                account.set(EAccSetting.UseStunWifi, false);
                account.set(EAccSetting.UseIceWifi, false);
                account.set(EAccSetting.UseTurnWifi, false);
                break;
            }
            Log.d(LOG_TAG, "Account = " + account.getStr(EAccSetting.Nickname) + " Network type = Wifi STUN="
                    + (account.getBool(EAccSetting.UseStunWifi) ? "YES" : "NO") + ", TURN="
                    + (account.getBool(EAccSetting.UseTurnWifi) ? "YES" : "NO") + ", ICE="
                    + (account.getBool(EAccSetting.UseIceWifi) ? "YES" : "NO"));
        } else if (ntkType != INetworkCtrlObserver.EConnType.None) {
            switch (currentState) {
            case eAutoFixStun:
                account.set(EAccSetting.UseStunMobile, true);
                account.set(EAccSetting.UseIceMobile, false);
                account.set(EAccSetting.UseTurnMobile, false);
                break;
            case eAutoFixTurn:
                account.set(EAccSetting.UseStunMobile, false);
                account.set(EAccSetting.UseIceMobile, false);
                account.set(EAccSetting.UseTurnMobile, true);
                break;
            case eAutoFixIce:
                account.set(EAccSetting.UseStunMobile, false);
                account.set(EAccSetting.UseIceMobile, true);
                account.set(EAccSetting.UseTurnMobile, false);
                break;
            case eAutoFixNone:
            default:
                account.set(EAccSetting.UseStunMobile, false);
                account.set(EAccSetting.UseIceMobile, false);
                account.set(EAccSetting.UseTurnMobile, false);
                break;
            }
            Log.d(LOG_TAG, "Account = " + account.getStr(EAccSetting.Nickname) + " Network type = Cell STUN="
                    + (account.getBool(EAccSetting.UseStunMobile) ? "YES" : "NO") + ", TURN="
                    + (account.getBool(EAccSetting.UseTurnMobile) ? "YES" : "NO") + ", ICE=" + 
                    (account.getBool(EAccSetting.UseIceMobile) ? "YES" : "NO"));
        }
        
        // save the fixed settings before logging the account back in
        accountsCtrl.changeAccount(account, true);
        
        ENatTravStrategy natTravStrategy = (ENatTravStrategy) account
                .getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class);
        
        // Changing STUN, ICE or TURN can make the stored traversal strategy invalid for the
        // account, so it is checked against the strategies valid for the new flags.
        Set<ENatTravStrategy> validStrategies = ENatTravStrategy.determineStrategy(account, settingsCtrl);
        boolean strategyOK = validStrategies.contains(natTravStrategy);
        
        if(!strategyOK) {
            // An invalid strategy is replaced by whichever element the set's iterator returns
            // first, unless the set is empty or the stored value is already Custom; in those cases
            // Custom is written.
            if (validStrategies.size() > 0 && natTravStrategy != ENatTravStrategy.Custom) {
                account.set(EAccSetting.NatTraversalStrategy, validStrategies.iterator().next());
            } else {
                account.set(EAccSetting.NatTraversalStrategy, ENatTravStrategy.Custom);
            }
        }
        // Login happens after the account was saved, so the strategy fix made just above is not
        // included in the saved account.
        regManager.loginAccount(account);
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public INetworkCtrlObserver.EConnType getNetworkType() {
        return ntkType;
    }
}
