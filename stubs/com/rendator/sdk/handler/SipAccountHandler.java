// Stand-in for the Rendator SDK: callbacks of the SipAccount module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipAccount;
import com.rendator.sdk.pb.Account;

public interface SipAccountHandler {
    public void onAccountAdornmentEvent(SipAccount object, Account.AccountEvents.AccountAdornmentEvent event);
    public void onLicensingError(SipAccount object, Account.AccountEvents.LicensingErrorEvent event);
    public void onSipAccountStatusChangedEvent(SipAccount object, Account.AccountEvents.AccountStatusChangedEvent event);

    /** Gives every callback an empty body, so a subclass overrides only the events it needs. */
    public static class SipAccountHandlerAdapter implements SipAccountHandler {
        public void onAccountAdornmentEvent(SipAccount object, Account.AccountEvents.AccountAdornmentEvent event) {}
        public void onLicensingError(SipAccount object, Account.AccountEvents.LicensingErrorEvent event) {}
        public void onSipAccountStatusChangedEvent(SipAccount object, Account.AccountEvents.AccountStatusChangedEvent event) {}
    }
}
