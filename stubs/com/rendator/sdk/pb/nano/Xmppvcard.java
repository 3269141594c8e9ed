// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Xmppvcard {
    class XmppVCardDetail {
        public java.util.List<com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Email> emailList = new java.util.ArrayList<com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Email>();
        public String formattedname = "";
        public com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Name name;
        public com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Organization organization;
        public com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Photo photo;
        public java.util.List<com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Telephone> telephoneList = new java.util.ArrayList<com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail.Telephone>();
        public static class Email {
            public boolean home;
            public boolean internet;
            public boolean pref;
            public String userid = "";
            public boolean work;
            public boolean x400;
        }
        public static class Name {
            public String family = "";
            public String given = "";
        }
        public static class Organization {
            public String name = "";
        }
        public static class Photo {
            public byte[] binval = new byte[0];
        }
        public static class Telephone {
            public boolean bbs;
            public boolean cell;
            public boolean fax;
            public boolean home;
            public boolean isdn;
            public boolean modem;
            public String number = "";
            public boolean pager;
            public boolean pcs;
            public int pref;
            public boolean video;
            public boolean voice;
            public boolean work;
        }
    }
    class XmppVCardEvents {
        public static class ErrorEvent {
        }
        public static class VCardFetchedEvent {
            public com.rendator.sdk.pb.nano.Xmppvcard.XmppVCardDetail detail;
            public String jid = "";
        }
        public static class VCardOperationResultEvent {
        }
    }
}
