// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Licensing {
    class LicensingApi {
        public static class AccountInfo {
            private com.rendator.sdk.pb.nano.Licensing.LicensingApi.AccountInfo nano;
            public AccountInfo() { nano = new com.rendator.sdk.pb.nano.Licensing.LicensingApi.AccountInfo(); }
            public AccountInfo(com.rendator.sdk.pb.nano.Licensing.LicensingApi.AccountInfo nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Licensing.LicensingApi.AccountInfo getNano() { return nano; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.AccountInfo setDefaultAccount(boolean v) { nano.defaultAccount = v; return this; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.AccountInfo setEnabled(boolean v) { nano.enabled = v; return this; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.AccountInfo setType(String v) { nano.type = v; return this; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.AccountInfo setUser(String v) { nano.user = v; return this; }
        }
        public static class LicensingClientSettings {
            private com.rendator.sdk.pb.nano.Licensing.LicensingApi.LicensingClientSettings nano;
            public LicensingClientSettings() { nano = new com.rendator.sdk.pb.nano.Licensing.LicensingApi.LicensingClientSettings(); }
            public LicensingClientSettings(com.rendator.sdk.pb.nano.Licensing.LicensingApi.LicensingClientSettings nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Licensing.LicensingApi.LicensingClientSettings getNano() { return nano; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.LicensingClientSettings addAccounts(com.rendator.sdk.pb.Licensing.LicensingApi.AccountInfo v) { nano.accounts.add(v.getNano()); return this; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.LicensingClientSettings addLicenseKeys(String v) { nano.licenseKeys.add(v); return this; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.LicensingClientSettings setBrand(String v) { nano.brand = v; return this; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.LicensingClientSettings setClientVersion(String v) { nano.clientVersion = v; return this; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.LicensingClientSettings setLicenseDocumentLocation(String v) { nano.licenseDocumentLocation = v; return this; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.LicensingClientSettings setLicenseUrl(String v) { nano.licenseUrl = v; return this; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.LicensingClientSettings setOsVersion(String v) { nano.osVersion = v; return this; }
            public com.rendator.sdk.pb.Licensing.LicensingApi.LicensingClientSettings setUser(String v) { nano.user = v; return this; }
        }
    }
    class LicensingEvents {
        public static class ErrorEvent {
            private com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ErrorEvent nano;
            public ErrorEvent(com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ErrorEvent nano) { this.nano = nano; }
            public String getErrorText() { return nano.errorText; }
        }
        public static class ValidateLicensesFailureEvent {
            private com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ValidateLicensesFailureEvent nano;
            public ValidateLicensesFailureEvent(com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ValidateLicensesFailureEvent nano) { this.nano = nano; }
            public int getErrorCode() { return nano.errorCode; }
            public int getStatus() { return nano.status; }
        }
        public static class ValidateLicensesSuccessEvent {
            private com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ValidateLicensesSuccessEvent nano;
            public ValidateLicensesSuccessEvent(com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ValidateLicensesSuccessEvent nano) { this.nano = nano; }
        }
    }
}
