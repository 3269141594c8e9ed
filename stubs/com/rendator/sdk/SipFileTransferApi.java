// Stand-in for the Rendator SDK: file transfers of one account.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipFileTransferHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipFileTransferApi {

    private final SipAccount mAccount;
    private final List<SipFileTransferHandler> mHandlers = new CopyOnWriteArrayList<SipFileTransferHandler>();

    private SipFileTransferApi(SipAccount account) {
        mAccount = account;
    }

    public static SipFileTransferApi get(SipAccount account) {
        synchronized (account.mModules) {
            SipFileTransferApi api = (SipFileTransferApi) account.mModules.get(SipFileTransferApi.class);
            if (api == null) {
                api = new SipFileTransferApi(account);
                account.mModules.put(SipFileTransferApi.class, api);
            }
            return api;
        }
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    List<SipFileTransferHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(SipFileTransferHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipFileTransferHandler handler) {
        mHandlers.remove(handler);
    }

    public SipFileTransfer newFileTransfer() {
        return getFileTransfer(SipSdk.callInt("Presence", "newTransfer", mAccount.handle()));
    }

    public synchronized SipFileTransfer getFileTransfer(int handle) {
        final Object known = SipSdk.find(handle);
        if (known instanceof SipFileTransfer) {
            return (SipFileTransfer) known;
        }
        final SipFileTransfer transfer = new SipFileTransfer(this, handle);
        SipSdk.register(handle, transfer);
        return transfer;
    }
}
