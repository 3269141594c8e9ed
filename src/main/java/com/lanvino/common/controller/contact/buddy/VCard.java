/*
 * Holds the fields of an XMPP buddy's vCard: names, organization, email, avatar and telephone
 * entries, with plain getters and setters. Telephone entries build up in one list owned by the
 * vCard, and each preferred entry is placed at the front when it is added.
 */
package com.lanvino.common.controller.contact.buddy;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The vCard of an XMPP buddy, as fetched from the server.
 */
public class VCard {

	/** Telephone kinds a vCard can give a number. */
	public enum EPhoneType { Voice, Home, Work, Cell, Fax, PagerVCard, Video, Bbs, Modem, Isdn, Pcs }

	/** One telephone entry of the vCard. */
	public static class PhoneNumberType {
		/**
		 * Public and mutable, so holders of an entry can change it in place.
		 */
		public EPhoneType phoneType;
		public String number;
		public boolean isPreferred;

		public PhoneNumberType(EPhoneType aPhoneType, String aNumber, boolean aIsPreferred) {
			phoneType = aPhoneType;
			number = aNumber;
			isPreferred = aIsPreferred;
		}
	}

	private String mAccount;
	private String mJid;
	private String mFormattedName;
	private String mFamilyName;
	private String mGivenName;
	private String mOrganization;
	private String mEmail;
	private Bitmap mAvatar;
	/**
	 * Created once and never replaced, so the list getPhoneList returns is always this same one.
	 */
	private final ArrayList<PhoneNumberType> mPhoneList = new ArrayList<PhoneNumberType>();

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String aAccount) {
		mAccount = aAccount;
	}

	public String getJid() {
		return mJid;
	}

	public void setJid(String aJid) {
		mJid = aJid;
	}

	public String getFormattedName() {
		return mFormattedName;
	}

	public void setFormattedName(String aFormattedName) {
		mFormattedName = aFormattedName;
	}

	public String getFamilyName() {
		return mFamilyName;
	}

	public void setFamilyName(String aFamilyName) {
		mFamilyName = aFamilyName;
	}

	public String getGivenName() {
		return mGivenName;
	}

	public void setGivenName(String aGivenName) {
		mGivenName = aGivenName;
	}

	public String getOrganization() {
		return mOrganization;
	}

	public void setOrganization(String aOrganization) {
		mOrganization = aOrganization;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String aEmail) {
		mEmail = aEmail;
	}

	public Bitmap getAvatar() {
		return mAvatar;
	}

	public void setAvatar(Bitmap aAvatar) {
		mAvatar = aAvatar;
	}

	/**
	 * Adds a number; a preferred one (a PREF value above 0) goes to the front of the list.
	 */
	public void insertPhoneNumber(EPhoneType aType, String aNumber, int aPref) {
		// Example: adding A with pref 0, then B with pref 1, then C with pref 2 gives [C, B, A].
		// Each preferred entry goes to index 0, so the most recently added preferred number comes
		// first. Non-preferred entries keep their order at the end, and a negative pref counts as
		// not preferred.
		PhoneNumberType phone = new PhoneNumberType(aType, aNumber, aPref > 0);
		if (phone.isPreferred)
			mPhoneList.add(0, phone);
		else
			mPhoneList.add(phone);
	}

	/**
	 * Returns the list itself, so a caller's changes alter the vCard's numbers.
	 */
	public ArrayList<PhoneNumberType> getPhoneList() {
		return mPhoneList;
	}
}
