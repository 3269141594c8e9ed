// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

/**
 * Holds address book entries, client settings and address book events as plain public fields.
 * Several events only wrap another event in a field that starts null, so the inner list takes two
 * steps to reach and may be absent.
 */
public interface Genbandsopi {
    class AddressBookEntry {
        public boolean buddy;
        public String business = "";
        public String email = "";
        public String fax = "";
        public String firstName = "";
        public String group = "";
        public String home = "";
        public String lastName = "";
        public String mobile = "";
        public String nickName = "";
        public String pager = "";
        public String photoURL = "";
        public String primaryContact = "";
    }
    class GenbandSopiClientSettings {
        public boolean ignoreCertValidation;
        public String password = "";
        public String serverUrl = "";
        public String userAgent = "";
        public String username = "";
    }
    class GenbandSopiEvents {
        public static class AddressBookGroupsUpdatedEvent {
            public java.util.List<String> groups = new java.util.ArrayList<String>();
        }
        public static class AddressBookUpdatedEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Genbandsopi.AddressBookEntry> addressEntries = new java.util.ArrayList<com.rendator.sdk.pb.nano.Genbandsopi.AddressBookEntry>();
        }
        public static class GetAuthorizedUsers {
        }
        public static class GetBannedUsers {
        }
        public static class GetPoliteBlockedUsers {
        }
        public static class GlobalAddressBookSearchResult {
            public com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.SearchGlobalAddressBookResultEvent searchGlobalAddressBookResultEvent;
        }
        public static class PersonalAddressBookGroupsUpdated {
            public com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.AddressBookGroupsUpdatedEvent addressBookGroupsUpdatedEvent;
        }
        public static class PersonalAddressBookUpdated {
            public com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.AddressBookUpdatedEvent addressBookUpdatedEvent;
        }
        public static class SearchGlobalAddressBookResultEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Genbandsopi.AddressBookEntry> addressBookEntry = new java.util.ArrayList<com.rendator.sdk.pb.nano.Genbandsopi.AddressBookEntry>();
            public String searchQuery = "";
        }
        public static class onErrorEvent {
            public String errorText = "";
        }
    }
}
