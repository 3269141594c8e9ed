// Stand-in for the Rendator SDK: callbacks of the SipGenbandSopi module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipGenbandSopiApi;
import com.rendator.sdk.pb.Genbandsopi;

public interface SipGenbandSopiHandler {
    public int onError(SipGenbandSopiApi object, Genbandsopi.GenbandSopiEvents.onErrorEvent event);
    public int onGetAuthorizedUsers(SipGenbandSopiApi object, Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers event);
    public int onGetBannedUsers(SipGenbandSopiApi object, Genbandsopi.GenbandSopiEvents.GetBannedUsers event);
    public int onGetPoliteBlockedUsers(SipGenbandSopiApi object, Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers event);
    public int onGlobalAddressBookSearchResult(SipGenbandSopiApi object, Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult event);
    public int onPersonalAddressBookGroupsUpdated(SipGenbandSopiApi object, Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated event);
    public int onPersonalAddressBookUpdated(SipGenbandSopiApi object, Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated event);
}
