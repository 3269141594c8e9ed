package com.lanvino.common.controller.e911;

import android.text.TextUtils;

/**
 * The E911 (emergency) address registered for the user, as the E911 server returns it, with the
 * server's hash of it.
 */
public class E911AddressItem {

	private String mStreetNumber = "";
	private String mStreetName = "";
	private String mSuiteApartment = "";
	private String mCity = "";
	private String mProvince = "";
	private String mPostalCode = "";
	private String mHash = "";

	public E911AddressItem() {
	}

	public E911AddressItem(E911AddressItem other) {
		mStreetNumber = other.mStreetNumber;
		mStreetName = other.mStreetName;
		mSuiteApartment = other.mSuiteApartment;
		mCity = other.mCity;
		mProvince = other.mProvince;
		mPostalCode = other.mPostalCode;
		mHash = other.mHash;
	}

	private static String clean(String value) {
		return value == null ? "" : value.trim();
	}

	public void setStreetNumber(String streetNumber) {
		mStreetNumber = clean(streetNumber);
	}

	public void setStreetName(String streetName) {
		mStreetName = clean(streetName);
	}

	public void setSuiteApartment(String suiteApartment) {
		mSuiteApartment = clean(suiteApartment);
	}

	public void setCity(String city) {
		mCity = clean(city);
	}

	public void setProvince(String province) {
		mProvince = clean(province);
	}

	public void setPostalCode(String postalCode) {
		mPostalCode = clean(postalCode);
	}

	public void setHash(String hash) {
		mHash = clean(hash);
	}

	/** Never null; "" until the server has sent one. */
	public String getHash() {
		return mHash;
	}

	/**
	 * The address on two lines: "[suite-]number street" and "city, province postal code"; ""
	 * when no address is known.
	 */
	public String getFormattedE911Address() {
		StringBuilder street = new StringBuilder();
		if (!TextUtils.isEmpty(mSuiteApartment)) {
			street.append(mSuiteApartment).append('-');
		}
		street.append(mStreetNumber);
		if (!TextUtils.isEmpty(mStreetName)) {
			if (street.length() > 0) {
				street.append(' ');
			}
			street.append(mStreetName);
		}
		StringBuilder place = new StringBuilder(mCity);
		if (!TextUtils.isEmpty(mProvince)) {
			place.append(place.length() > 0 ? ", " : "").append(mProvince);
		}
		if (!TextUtils.isEmpty(mPostalCode)) {
			place.append(place.length() > 0 ? " " : "").append(mPostalCode);
		}
		if (street.length() == 0) {
			return place.toString();
		}
		return place.length() == 0 ? street.toString() : street + "\n" + place;
	}
}
