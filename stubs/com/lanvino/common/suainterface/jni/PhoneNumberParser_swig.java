// Stand-in for the app's native helper library (its phone number parser), handed on to libphonenumber.
package com.lanvino.common.suainterface.jni;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public final class PhoneNumberParser_swig {

    private PhoneNumberParser_swig() {
    }

    /** Parses the number as dialled in the region; an unparsable number gives country code -1. */
    public static PhoneNumberData parsePhoneNumber(String number, String region) {
        if (number == null) {
            return new PhoneNumberData(null);
        }
        try {
            return new PhoneNumberData(PhoneNumberUtil.getInstance().parse(number, region));
        } catch (NumberParseException e) {
            return new PhoneNumberData(null);
        }
    }

    public static int getCountryCodeForRegion(String region) {
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
    }
}
