// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

/**
 * Gives read views over vCard nano messages, each holding the nano object it was built with and
 * reading its fields directly. The detail view reaches the nested name, organization and photo
 * messages, and a fetched event wraps a detail, so a chain of getters walks one shared message
 * tree.
 */
public interface Xmppvcard {
    class XmppVCardDetail {
        private com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail nano;
        public XmppVCardDetail(com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail nano) { this.nano = nano; }
        /**
         * Builds a new list of Email views from nano.emailList on each call. The list itself is
         * separate, but each Email view shares its element.
         */
        public java.util.List<com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Email> getEmailListList() { java.util.List<com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Email> l = new java.util.ArrayList<com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Email>(); for (com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Email n : nano.emailList) l.add(new com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Email(n)); return l; }
        public String getFormattedname() { return nano.formattedname; }
        public com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Name getName() { if (nano.name == null) nano.name = new com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Name(); return new com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Name(nano.name); }
        public com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Organization getOrganization() { if (nano.organization == null) nano.organization = new com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Organization(); return new com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Organization(nano.organization); }
        public com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Photo getPhoto() { if (nano.photo == null) nano.photo = new com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Photo(); return new com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Photo(nano.photo); }
        public java.util.List<com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Telephone> getTelephoneListList() { java.util.List<com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Telephone> l = new java.util.ArrayList<com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Telephone>(); for (com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Telephone n : nano.telephoneList) l.add(new com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail.Telephone(n)); return l; }
        public static class Email {
            private com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Email nano;
            public Email(com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Email nano) { this.nano = nano; }
            public boolean getHome() { return nano.home; }
            public boolean getInternet() { return nano.internet; }
            public boolean getPref() { return nano.pref; }
            public String getUserid() { return nano.userid; }
            public boolean getWork() { return nano.work; }
            public boolean getX400() { return nano.x400; }
        }
        public static class Name {
            private com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Name nano;
            public Name(com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Name nano) { this.nano = nano; }
            public String getFamily() { return nano.family; }
            public String getGiven() { return nano.given; }
        }
        public static class Organization {
            private com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Organization nano;
            public Organization(com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Organization nano) { this.nano = nano; }
            public String getName() { return nano.name; }
        }
        public static class Photo {
            private com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Photo nano;
            public Photo(com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Photo nano) { this.nano = nano; }
            /**
             * Returns the array held by the message itself, so writing into it changes the photo
             * for every view.
             */
            public byte[] getBinval() { return nano.binval; }
        }
        public static class Telephone {
            private com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Telephone nano;
            public Telephone(com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Telephone nano) { this.nano = nano; }
            public boolean getBbs() { return nano.bbs; }
            public boolean getCell() { return nano.cell; }
            public boolean getFax() { return nano.fax; }
            public boolean getHome() { return nano.home; }
            public boolean getIsdn() { return nano.isdn; }
            public boolean getModem() { return nano.modem; }
            public String getNumber() { return nano.number; }
            public boolean getPager() { return nano.pager; }
            public boolean getPcs() { return nano.pcs; }
            public int getPref() { return nano.pref; }
            public boolean getVideo() { return nano.video; }
            public boolean getVoice() { return nano.voice; }
            public boolean getWork() { return nano.work; }
        }
    }
    class XmppVCardEvents {
        public static class ErrorEvent {
            private com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardEvents.ErrorEvent nano;
            public ErrorEvent(com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardEvents.ErrorEvent nano) { this.nano = nano; }
        }
        public static class VCardFetchedEvent {
            private com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardEvents.VCardFetchedEvent nano;
            public VCardFetchedEvent(com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardEvents.VCardFetchedEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail getDetail() { if (nano.detail == null) nano.detail = new com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail(); return new com.rendator.sdk.pb.Xmppvcard.XmppVCardDetail(nano.detail); }
            public String getJid() { return nano.jid; }
        }
        public static class VCardOperationResultEvent {
            private com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardEvents.VCardOperationResultEvent nano;
            public VCardOperationResultEvent(com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardEvents.VCardOperationResultEvent nano) { this.nano = nano; }
        }
    }
}
