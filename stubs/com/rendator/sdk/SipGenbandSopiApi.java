// Stand-in for the Rendator SDK: the Genband SOPI address book service; clients are known by handle.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipGenbandSopiHandler;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipGenbandSopiApi extends ApiModule {

    private final SipPhone mPhone;
    private final List<SipGenbandSopiHandler> mHandlers = new CopyOnWriteArrayList<SipGenbandSopiHandler>();

    private SipGenbandSopiApi(SipPhone phone) {
        mPhone = phone;
    }

    public static SipGenbandSopiApi get(final SipPhone phone) {
        return (SipGenbandSopiApi) phone.getModule(SipGenbandSopiApi.class, new ModuleBuilder<SipGenbandSopiApi>() {
            @Override
            public SipGenbandSopiApi build() {
                return new SipGenbandSopiApi(phone);
            }
        });
    }

    public List<SipGenbandSopiHandler> getHandlers() {
        return mHandlers;
    }

    public void addHandler(SipGenbandSopiHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipGenbandSopiHandler handler) {
        mHandlers.remove(handler);
    }

    /** The SIP account whose registration carries the SOPI subscriptions. */
    public void setSubscriptionHandler(int sipAccount) {
        SipSdk.call("Services", "sopiSubscriptionHandler", mPhone.handle(), sipAccount);
    }

    public int createClient(Genbandsopi.GenbandSopiClientSettings settings) {
        return SipSdk.callInt("Services", "sopiCreate", mPhone.handle(), settings.getNano());
    }

    public void destroy(int client) {
        SipSdk.call("Services", "sopiDestroy", client);
    }

    public void subscribe(int client, int sipAccount) {
        SipSdk.call("Services", "sopiSubscribe", client, sipAccount);
    }

    public void unsubscribe(int client) {
        SipSdk.call("Services", "sopiUnsubscribe", client);
    }

    public void requestAddressBook(int client) {
        SipSdk.call("Services", "sopiRequestAddressBook", client);
    }

    public void addAddressBookEntry(int client, Genbandsopi.AddressBookEntry entry) {
        SipSdk.call("Services", "sopiAdd", client, entry.getNano());
    }

    public void updateAddressBookEntry(int client, String nickName, Genbandsopi.AddressBookEntry entry) {
        SipSdk.call("Services", "sopiUpdate", client, nickName, entry.getNano());
    }

    public void deleteAddressBookEntry(int client, String nickName) {
        SipSdk.call("Services", "sopiDelete", client, nickName);
    }

    public void searchGlobalDirectory(int client, String query, int maxResults) {
        SipSdk.call("Services", "sopiSearch", client, query, maxResults);
    }

    public int AddAuthorizedUser(int client, String user) {
        return SipSdk.callInt("Services", "sopiUserList", client, "authorized", user, true);
    }

    public void RemoveAuthorizedUser(int client, String user) {
        SipSdk.call("Services", "sopiUserList", client, "authorized", user, false);
    }

    public void AddBannedUser(int client, String user) {
        SipSdk.call("Services", "sopiUserList", client, "banned", user, true);
    }

    public void AddPoliteBlockedUser(int client, String user) {
        SipSdk.call("Services", "sopiUserList", client, "politeBlocked", user, true);
    }
}
