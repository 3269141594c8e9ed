// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Jsonapiclient {
    class JsonApiClientApi {
        public com.rendator.sdk.pb.nano.Jsonapiclient.JsonApiClientApi.Connect connect;
        public int phoneHandle;
        public com.rendator.sdk.pb.nano.Jsonapiclient.JsonApiClientApi.Shutdown shutdown;
        public static class Connect {
            public String serverUri = "";
        }
        public static class Shutdown {
        }
    }
}
