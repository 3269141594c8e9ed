// Stand-in for the Rendator SDK: callbacks of the XmppVCard module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppVCard;
import com.rendator.sdk.pb.Xmppvcard;

public interface XmppVCardHandler {
    public void onError(XmppVCard object, Xmppvcard.XmppVCardEvents.ErrorEvent event);
    public void onVCardFetched(XmppVCard object, Xmppvcard.XmppVCardEvents.VCardFetchedEvent event);
    public void onVCardOperationResult(XmppVCard object, Xmppvcard.XmppVCardEvents.VCardOperationResultEvent event);
}
