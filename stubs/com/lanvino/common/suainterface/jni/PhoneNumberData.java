// Stand-in for the app's native helper library (its phone number part): a parsed phone number in
// the forms the contacts index and the dialer use, computed by libphonenumber.
package com.lanvino.common.suainterface.jni;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberData {

    private final Phonenumber.PhoneNumber mNumber;

    /** A number that could not be parsed has no data; its country code is -1. */
    PhoneNumberData(Phonenumber.PhoneNumber number) {
        mNumber = number;
    }

    private static PhoneNumberUtil util() {
        return PhoneNumberUtil.getInstance();
    }

    public int getCountryCode() {
        return mNumber == null ? -1 : mNumber.getCountryCode();
    }

    public long getNationalNumber() {
        return mNumber == null ? 0 : mNumber.getNationalNumber();
    }

    /** The extension, or null when the number has none. */
    public String getExtension() {
        return mNumber == null || !mNumber.hasExtension() ? null : mNumber.getExtension();
    }

    public String getNationalFormattedNumber() {
        return mNumber == null ? "" : util().format(mNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
    }

    public String getInternationalFormattedNumber() {
        return mNumber == null ? "" : util().format(mNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /** The number as the contacts index keys it: E.164, with "X" and the extension when there is one. */
    public String getLookupNumber() {
        if (mNumber == null) {
            return "";
        }
        final String ext = getExtension();
        return util().format(mNumber, PhoneNumberUtil.PhoneNumberFormat.E164) + (ext == null || ext.isEmpty() ? "" : "X" + ext);
    }

    /** The national significant number (area code and subscriber number, with any leading zeros). */
    public String getNationalSignificantNumber() {
        return mNumber == null ? "" : util().getNationalSignificantNumber(mNumber);
    }

    /** The national significant number without its geographical area code. */
    public String getSubscriberNumber() {
        if (mNumber == null) {
            return "";
        }
        final String nsn = util().getNationalSignificantNumber(mNumber);
        final int area = util().getLengthOfGeographicalAreaCode(mNumber);
        return area > 0 && area < nsn.length() ? nsn.substring(area) : nsn;
    }
}
