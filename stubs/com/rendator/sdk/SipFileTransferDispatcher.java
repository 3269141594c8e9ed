// Stand-in for the Rendator SDK: hands file transfer events to the handlers registered for them.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class SipFileTransferDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            final Object owner = SipSdk.find(e.owner);
            if (!"SipFileTransfer".equals(e.module) || !(owner instanceof SipAccount)) {
                continue;
            }
            final SipFileTransferApi api = SipFileTransferApi.get((SipAccount) owner);
            final Object target = SipSdk.find(e.handle);
            // item events go with their item, transfer events with their transfer
            Dispatch.deliver(com.rendator.sdk.handler.SipFileTransferHandler.class, api.handlers(),
                    target instanceof SipFileTransferItem ? target : api.getFileTransfer(e.handle), e.event);
        }
    }
}
