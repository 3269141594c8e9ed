package com.lanvino.common.util.phone;

import android.text.TextUtils;

import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.PhoneNumberParser_swig;

import java.util.Locale;

/**
 * Phone string filters and formatters; parsing uses the default locale's country as the region.
 */
public class PhoneNumberUtils {
	private static final String LOG_TAG = "PhoneNumberUtils";
	private static PhoneNumberUtils mInstance = null;

	public static PhoneNumberUtils getInstance() {
		if (mInstance == null) {
			mInstance = new PhoneNumberUtils();
		}
		return mInstance;
	}

	public PhoneNumberData getPhoneNumber(String number) {
		return PhoneNumberParser_swig.parsePhoneNumber(number, getLocalRegion());
	}

	/**
	 * National format when the parsed country code matches the local region, international
	 * otherwise; the input comes back unchanged when parsing yields null or a country code below
	 * 1.
	 */
	public String getFormattedNumber(String number) {
		PhoneNumberData tPhoneNumber = getPhoneNumber(number);
		int countryCode = tPhoneNumber != null ? tPhoneNumber.getCountryCode() : 0;
		if (tPhoneNumber != null && countryCode >= 1) {
			if (countryCode == PhoneNumberParser_swig
					.getCountryCodeForRegion(getLocalRegion())) {
				number = tPhoneNumber.getNationalFormattedNumber();
			} else {
				number = tPhoneNumber.getInternationalFormattedNumber();
			}
		}
		return number;
	}

	public static String formatNumberForSIP(String num) {
		return formatNumberForSIP(num, false, false, false);
	}

	public static String formatNumberForSIP(String num, boolean stripDash) {
		return formatNumberForSIP(num, stripDash, false, false);
	}


	/**
	 * Characters not accepted are dropped, never replaced; a null num throws on the length call.
	 */
	public static String formatNumberForSIP(String num, boolean stripDash, boolean stripParentheses, boolean stripDot) {
		String filteredNumber;

		// Keep only the allowed characters.
		StringBuilder returnString = new StringBuilder();

		for (int i = 0; i < num.length(); i++) {
			char c = num.charAt(i);
			if (((android.telephony.PhoneNumberUtils.isNonSeparator(c)) ||
					('a' <= c && c <= 'z') ||           // numbers can be in small letters,
					('A' <= c && c <= 'Z') ||	        // in Capital letters
					(c == '_')	||			            // allow underscore
					(c == '@')	||			            // allow @ sign
					(c == '$')	||			            // allow $ sign
					(c == '.')  ||                      // allow dots
					(!stripDash && (c == '-'))	||			            // allow '-' dash sign unless stripDash is set
					(!stripParentheses && ((c == '(') || (c == ')'))) ||	// allow '()' unless stripParentheses is set
					(!stripDot && (c == '.')) ||
					(c == ':')) ) {			            // allow ':' colons
				returnString.append(c);
			}
		}
		filteredNumber = returnString.toString();

		return filteredNumber;
	}


	/**
	 * @see android.telephony.PhoneNumberUtils#stripSeparators(String phoneNumber)
	 */
	public static String stripSeparators(String phoneNumber) {
		return android.telephony.PhoneNumberUtils
				.stripSeparators(phoneNumber);
	}

	public static String convertKeypadLettersToDigits(String phoneNumber) {
		return android.telephony.PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber);
	}


	/**
	 * Strips all non-digit characters from phone number string
	 */
	public static String stripNonDigits(CharSequence phoneNumber) {
		StringBuilder sb = new StringBuilder(phoneNumber.length());
		for (int i = 0; i < phoneNumber.length(); i++) {
			char c = phoneNumber.charAt(i);
			// Between '/' and ':' exclusive is exactly ASCII '0' to '9'; other Unicode digits are
			// dropped.
			if (c > '/' && c < ':') sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Strips all non-digit characters from phone number string with exceptions
	 * @param phoneNumber
	 * @param stripAsterisk should we strip '*' character
	 * @param stripPlus should we strip '+'
	 * @param stripPauses should we strip ',' or ';' pause/wait chars
	 * @return
	 */
	public static String stripNonDigitsWithExceptions(CharSequence phoneNumber, boolean stripAsterisk, boolean stripPlus, boolean stripPauses) {
		StringBuilder sb = new StringBuilder(phoneNumber.length());
		for (int i = 0; i < phoneNumber.length(); i++) {
			char c = phoneNumber.charAt(i);
            // Digits use the same ASCII range test as stripNonDigits; ',' and ';' are the pause
            // characters.
            if (
                    (c > '/' && c < ':') ||                                     // Digit is allowed
                    (!stripPlus && c == '+') ||                                 // + was not stripped
                    (!stripAsterisk && c == '*') ||                             // * was not stripped
                    (!stripPauses && (c == ',' || c == ';'))                    // , ; pauses where not stripped
            ) {
                sb.append(c);
            }
		}
		return sb.toString();
	}

	/**
	 * This is identical to {@link #stripNonDigits(CharSequence)} but keeps
	 * alphabetic characters.
	 */
	public static String stripNonAlphaDigits(CharSequence phoneNumber) {
		StringBuilder sb = new StringBuilder(phoneNumber.length());
		for (int i = 0; i < phoneNumber.length(); i++) {
			char c = phoneNumber.charAt(i);
			// Accepts any Unicode letter or digit, not only ASCII.
			if (Character.isLetterOrDigit(c)) sb.append(c);
		}
		return sb.toString();
	}

	private static String getLocalRegion() {
		// Read on every call, so a locale change affects later parsing and formatting.
		return Locale.getDefault().getCountry();
	}

	/**
	 * Same choice as the instance method, but yields null instead of the input when there is no
	 * number or no country code.
	 */
	public static String getFormattedNumber(PhoneNumberData phoneNumber) {
		if (phoneNumber != null && phoneNumber.getCountryCode() >= 1) {
			if (phoneNumber.getCountryCode() == PhoneNumberParser_swig
					.getCountryCodeForRegion(getLocalRegion())) {
				return phoneNumber.getNationalFormattedNumber();
			} else {
				return phoneNumber.getInternationalFormattedNumber();
			}
		} else {
			return null;
		}
	}

	/**
	 * Same when national number and country code match and the extensions are both null or equal
	 * ignoring case; a null argument yields false.
	 */
	public static boolean numbersAreSame(PhoneNumberData phoneNumber1, PhoneNumberData phoneNumber2) {
		if (phoneNumber1 == null || phoneNumber2 == null  // Check if there is any NULL instances
				|| phoneNumber1.getNationalNumber() != phoneNumber2.getNationalNumber() // Check if phone is same
				|| phoneNumber1.getCountryCode() != phoneNumber2.getCountryCode() || // Check if country is same
				!((phoneNumber1.getExtension() == null && phoneNumber2.getExtension() == null) || // Check if the extension is available in both numbers
						( phoneNumber1.getExtension() != null && phoneNumber2.getExtension() != null && phoneNumber1.getExtension().equalsIgnoreCase(phoneNumber2.getExtension())) // Check if the extension is same in both numbers
						))
			return false;

		return true;
	}



	/**
	 * Method to return the formated or normalized phone number of the given input string based on the provided paramerters
	 * @param sourceString Input string
	 * @param phoneNumberFormatting Flag to indicate that this is phone number and hence stripping needs to be done
	 * @param stripDash Flag to inidcate that dash stripping is required ot not
	 * @return
	 */
	public static String getCompletelyGoodPhoneNumber(String sourceString,
                                                      boolean phoneNumberFormatting, boolean stripDash) {
        // Null or empty input is returned as it is.
        if (!TextUtils.isEmpty(sourceString)) {
            // Only spaces are removed here; other whitespace inside the string stays for the later
            // filters.
            sourceString = sourceString.trim().replace(" ", "");
            if(phoneNumberFormatting) {
                sourceString = PhoneNumberUtils.stripSeparators(sourceString);
            }
            // Parentheses and dots are kept by this filter; only the dash is optional.
            sourceString = PhoneNumberUtils.formatNumberForSIP(sourceString, stripDash);
        }
        return sourceString;
    }

	/**
	 * Method to return last seven digits of the given number.
	 * @param sourceString Input string
	 * @return
	 */
    public static String getLast7Digits(String sourceString){
        
        String last7Digits = sourceString;
        // Null, empty or shorter than seven characters comes back unchanged; length counts every
        // character, so "555-0100" gives "55-0100".
        if (TextUtils.isEmpty(sourceString) || (sourceString.length()<7)) {
            return last7Digits;
        }
        last7Digits = sourceString.substring(sourceString.length()-7);
        return last7Digits;
    }
}
