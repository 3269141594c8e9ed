// Stand-in for the Rendator SDK: hands account events to the SipAccountHandlers of the account.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Message;

final class SipAccountDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"SipAccount".equals(e.module) || !(SipSdk.find(e.handle) instanceof SipAccount)) {
                continue;
            }
            final SipAccount account = (SipAccount) SipSdk.find(e.handle);
            for (SipAccountHandler h : account.handlers()) {
                if (e.event instanceof com.rendator.sdk.pb.nano.Account.AccountEvents.AccountStatusChangedEvent) {
                    h.onSipAccountStatusChangedEvent(account, new Account.AccountEvents.AccountStatusChangedEvent((com.rendator.sdk.pb.nano.Account.AccountEvents.AccountStatusChangedEvent) e.event));
                } else if (e.event instanceof com.rendator.sdk.pb.nano.Account.AccountEvents.AccountAdornmentEvent) {
                    h.onAccountAdornmentEvent(account, new Account.AccountEvents.AccountAdornmentEvent((com.rendator.sdk.pb.nano.Account.AccountEvents.AccountAdornmentEvent) e.event));
                } else if (e.event instanceof com.rendator.sdk.pb.nano.Account.AccountEvents.LicensingErrorEvent) {
                    h.onLicensingError(account, new Account.AccountEvents.LicensingErrorEvent((com.rendator.sdk.pb.nano.Account.AccountEvents.LicensingErrorEvent) e.event));
                }
            }
        }
    }
}
