// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Licensing {
    class LicensingApi {
        public static class AccountInfo {
            public boolean defaultAccount;
            public boolean enabled;
            public String type = "";
            public String user = "";
        }
        public static class LicensingClientSettings {
            public java.util.List<com.rendator.sdk.pb.nano.Licensing.LicensingApi.AccountInfo> accounts = new java.util.ArrayList<com.rendator.sdk.pb.nano.Licensing.LicensingApi.AccountInfo>();
            public java.util.List<String> licenseKeys = new java.util.ArrayList<String>();
            public String brand = "";
            public String clientVersion = "";
            public String licenseDocumentLocation = "";
            public String licenseUrl = "";
            public String osVersion = "";
            public String user = "";
        }
    }
    class LicensingEvents {
        public static class ErrorEvent {
            public String errorText = "";
        }
        public static class ValidateLicensesFailureEvent {
            public int errorCode;
            public int status;
        }
        public static class ValidateLicensesSuccessEvent {
        }
    }
}
