// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public class WebSocketSettings {
    private com.rendator.sdk.pb.nano.WebSocketSettings nano;
    public WebSocketSettings() { nano = new com.rendator.sdk.pb.nano.WebSocketSettings(); }
    public WebSocketSettings(com.rendator.sdk.pb.nano.WebSocketSettings nano) { this.nano = nano; }
    public com.rendator.sdk.pb.nano.WebSocketSettings getNano() { return nano; }
    public int getCertVerificationMode() { return nano.certVerificationMode; }
    public int getInitialRetryIntervalSeconds() { return nano.initialRetryIntervalSeconds; }
    public boolean getLogJSONPayload() { return nano.logJSONPayload; }
    public int getMaxRetryIntervalSeconds() { return nano.maxRetryIntervalSeconds; }
    public int getPingIntervalSeconds() { return nano.pingIntervalSeconds; }
    public String getWebSocketURL() { return nano.webSocketURL; }
    public com.rendator.sdk.pb.WebSocketSettings setCertVerificationMode(int v) { nano.certVerificationMode = v; return this; }
    public com.rendator.sdk.pb.WebSocketSettings setInitialRetryIntervalSeconds(int v) { nano.initialRetryIntervalSeconds = v; return this; }
    public com.rendator.sdk.pb.WebSocketSettings setLogJSONPayload(boolean v) { nano.logJSONPayload = v; return this; }
    public com.rendator.sdk.pb.WebSocketSettings setMaxRetryIntervalSeconds(int v) { nano.maxRetryIntervalSeconds = v; return this; }
    public com.rendator.sdk.pb.WebSocketSettings setPingIntervalSeconds(int v) { nano.pingIntervalSeconds = v; return this; }
    public com.rendator.sdk.pb.WebSocketSettings setWebSocketURL(String v) { nano.webSocketURL = v; return this; }
}
