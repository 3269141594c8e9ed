// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

/**
 * Pairs address-book entry and client-settings views with event views over the same kind of
 * wrapped messages. The entry and settings views can be made empty or around a given message.
 * Their setters write straight into that message and return this for chaining, and getNano hands
 * that message out. The count getters return the size of the repeated field, and the list getters
 * copy it into a new list of new entry views. The nested-event getters handle a null inner message
 * by creating an empty one and storing it in the parent before wrapping it. So the first read
 * changes the parent, and later reads share that inner message.
 */
public interface Genbandsopi {
    class AddressBookEntry {
        private com.rendator.sdk.pb.nano.Genbandsopi.AddressBookEntry nano;
        public AddressBookEntry() { nano = new com.rendator.sdk.pb.nano.Genbandsopi.AddressBookEntry(); }
        public AddressBookEntry(com.rendator.sdk.pb.nano.Genbandsopi.AddressBookEntry nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Genbandsopi.AddressBookEntry getNano() { return nano; }
        public boolean getBuddy() { return nano.buddy; }
        public String getBusiness() { return nano.business; }
        public String getEmail() { return nano.email; }
        public String getFax() { return nano.fax; }
        public String getFirstName() { return nano.firstName; }
        public String getGroup() { return nano.group; }
        public String getHome() { return nano.home; }
        public String getLastName() { return nano.lastName; }
        public String getMobile() { return nano.mobile; }
        public String getNickName() { return nano.nickName; }
        public String getPager() { return nano.pager; }
        public String getPhotoURL() { return nano.photoURL; }
        public String getPrimaryContact() { return nano.primaryContact; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setBuddy(boolean v) { nano.buddy = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setBusiness(String v) { nano.business = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setEmail(String v) { nano.email = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setFax(String v) { nano.fax = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setFirstName(String v) { nano.firstName = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setHome(String v) { nano.home = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setLastName(String v) { nano.lastName = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setMobile(String v) { nano.mobile = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setNickName(String v) { nano.nickName = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setPager(String v) { nano.pager = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setPhotoURL(String v) { nano.photoURL = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.AddressBookEntry setPrimaryContact(String v) { nano.primaryContact = v; return this; }
    }
    class GenbandSopiClientSettings {
        private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiClientSettings nano;
        public GenbandSopiClientSettings() { nano = new com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiClientSettings(); }
        public GenbandSopiClientSettings(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiClientSettings nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiClientSettings getNano() { return nano; }
        public com.rendator.sdk.pb.Genbandsopi.GenbandSopiClientSettings ignoreCertValidation(boolean v) { nano.ignoreCertValidation = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.GenbandSopiClientSettings setPassword(String v) { nano.password = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.GenbandSopiClientSettings setServerUrl(String v) { nano.serverUrl = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.GenbandSopiClientSettings setUserAgent(String v) { nano.userAgent = v; return this; }
        public com.rendator.sdk.pb.Genbandsopi.GenbandSopiClientSettings setUsername(String v) { nano.username = v; return this; }
    }
    class GenbandSopiEvents {
        public static class AddressBookGroupsUpdatedEvent {
            private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.AddressBookGroupsUpdatedEvent nano;
            public AddressBookGroupsUpdatedEvent(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.AddressBookGroupsUpdatedEvent nano) { this.nano = nano; }
            public int getGroupsCount() { return nano.groups.size(); }
        }
        public static class AddressBookUpdatedEvent {
            private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.AddressBookUpdatedEvent nano;
            public AddressBookUpdatedEvent(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.AddressBookUpdatedEvent nano) { this.nano = nano; }
            public int getAddressEntriesCount() { return nano.addressEntries.size(); }
            public java.util.List<com.rendator.sdk.pb.Genbandsopi.AddressBookEntry> getAddressEntriesList() { java.util.List<com.rendator.sdk.pb.Genbandsopi.AddressBookEntry> l = new java.util.ArrayList<com.rendator.sdk.pb.Genbandsopi.AddressBookEntry>(); for (com.rendator.sdk.pb.nano.Genbandsopi.AddressBookEntry n : nano.addressEntries) l.add(new com.rendator.sdk.pb.Genbandsopi.AddressBookEntry(n)); return l; }
        }
        public static class GetAuthorizedUsers {
            private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers nano;
            public GetAuthorizedUsers(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers nano) { this.nano = nano; }
        }
        public static class GetBannedUsers {
            private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.GetBannedUsers nano;
            public GetBannedUsers(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.GetBannedUsers nano) { this.nano = nano; }
        }
        public static class GetPoliteBlockedUsers {
            private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers nano;
            public GetPoliteBlockedUsers(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers nano) { this.nano = nano; }
        }
        public static class GlobalAddressBookSearchResult {
            private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult nano;
            public GlobalAddressBookSearchResult(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Genbandsopi.GenbandSopiEvents.SearchGlobalAddressBookResultEvent getSearchGlobalAddressBookResultEvent() { if (nano.searchGlobalAddressBookResultEvent == null) nano.searchGlobalAddressBookResultEvent = new com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.SearchGlobalAddressBookResultEvent(); return new com.rendator.sdk.pb.Genbandsopi.GenbandSopiEvents.SearchGlobalAddressBookResultEvent(nano.searchGlobalAddressBookResultEvent); }
        }
        public static class PersonalAddressBookGroupsUpdated {
            private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated nano;
            public PersonalAddressBookGroupsUpdated(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Genbandsopi.GenbandSopiEvents.AddressBookGroupsUpdatedEvent getAddressBookGroupsUpdatedEvent() { if (nano.addressBookGroupsUpdatedEvent == null) nano.addressBookGroupsUpdatedEvent = new com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.AddressBookGroupsUpdatedEvent(); return new com.rendator.sdk.pb.Genbandsopi.GenbandSopiEvents.AddressBookGroupsUpdatedEvent(nano.addressBookGroupsUpdatedEvent); }
        }
        public static class PersonalAddressBookUpdated {
            private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated nano;
            public PersonalAddressBookUpdated(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Genbandsopi.GenbandSopiEvents.AddressBookUpdatedEvent getAddressBookUpdatedEvent() { if (nano.addressBookUpdatedEvent == null) nano.addressBookUpdatedEvent = new com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.AddressBookUpdatedEvent(); return new com.rendator.sdk.pb.Genbandsopi.GenbandSopiEvents.AddressBookUpdatedEvent(nano.addressBookUpdatedEvent); }
        }
        public static class SearchGlobalAddressBookResultEvent {
            private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.SearchGlobalAddressBookResultEvent nano;
            public SearchGlobalAddressBookResultEvent(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.SearchGlobalAddressBookResultEvent nano) { this.nano = nano; }
            public int getAddressBookEntryCount() { return nano.addressBookEntry.size(); }
            public java.util.List<com.rendator.sdk.pb.Genbandsopi.AddressBookEntry> getAddressBookEntryList() { java.util.List<com.rendator.sdk.pb.Genbandsopi.AddressBookEntry> l = new java.util.ArrayList<com.rendator.sdk.pb.Genbandsopi.AddressBookEntry>(); for (com.rendator.sdk.pb.nano.Genbandsopi.AddressBookEntry n : nano.addressBookEntry) l.add(new com.rendator.sdk.pb.Genbandsopi.AddressBookEntry(n)); return l; }
            public String getSearchQuery() { return nano.searchQuery; }
        }
        public static class onErrorEvent {
            private com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.onErrorEvent nano;
            public onErrorEvent(com.rendator.sdk.pb.nano.Genbandsopi.GenbandSopiEvents.onErrorEvent nano) { this.nano = nano; }
            public String getErrorText() { return nano.errorText; }
        }
    }
}
