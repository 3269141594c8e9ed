/*
 * Static helpers that check and reshape user-entered strings for a calling client: numeric ranges
 * and ports, IPv4 and IPv6 addresses with or without ports, host names, user and auth names,
 * display names, phone numbers, emergency numbers and intent schemes. Most checks are a single
 * precompiled regular expression or a character-by-character scan, and most take a non-null string
 * and throw NullPointerException on null. The phone-number helpers build on each other:
 * isValidPhoneNumber gates getSanitizedPhoneNumber and getNumericPhoneNumber, which in turn feed
 * cleanSipUri and the number formatting methods. The only mutable state is
 * PATTERN_CPC_CALLING_SCHEMES, which stays null until compileSchemesPattern runs.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class Validator
{
	private static final String		LOG_TAG						= Validator.class.getSimpleName();

	/**
	 * Characters getSanitizedPhoneNumber deletes; a hyphen has already been turned into a space by
	 * the time this list is consulted.
	 */
	private static final String strPhoneNumTrim = "-.() /";
	/**
	 * Extra characters isValidDisplayName accepts besides Unicode letters and digits.
	 */
	private static final String strDisplayNameAllow = "_-. ";
	/**
	 * Symbols isValidPhoneNumber accepts besides ASCII letters and digits; all of them except
	 * space and '@' also count toward its letter total.
	 */
	public static final String strPhoneNumAllow = "_+*#.,@()pw /$:";

	// compile these patterns for speed
	// One or more digits, nothing else.
	// NB: There is an optional "+" or "-" sign at the start of the number.
	private static final Pattern patternNumeric = Pattern.compile("^[+-]?\\d+$");
	private static final Pattern patternIpAddr   = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
	/**
	 * Full IPv6 form: exactly eight colon-separated groups of one to four hex digits, with no
	 * "::".
	 */
	private static final Pattern patternIpv6StdAddr = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
	/**
	 * Compressed IPv6 form: a single "::" with optional colon-separated hex groups on each side,
	 * so "fe80::1" and a bare "::" both match.
	 */
	private static final Pattern patternIpv6CompressedAddr = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");
	private static final Pattern patternHostName   = Pattern.compile("(?i)^(?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]$");
	/**
	 * IPv4 quad followed by ":port"; the port alternation accepts 1 through 65535 without leading
	 * zeros, so ":0" and ":05060" fail.
	 */
	private static final Pattern patternIPAddressPort   = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?):(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");
	/**
	 * Full eight-group IPv6 address followed by a plain ":port" with the same 1 to 65535
	 * alternation; no brackets are used.
	 */
	private static final Pattern patternIpv6StdAddressPort  = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");
	/**
	 * Compressed IPv6 address followed by ":port"; for "fe80::1:5060" the final colon group is
	 * read as the port.
	 */
	private static final Pattern patternIpv6HexAddressPort  = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?):(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");
	/**
	 * Host name with the same letter and edge rules as patternHostName, then ":port" with the same
	 * 1 to 65535 alternation.
	 */
	private static final Pattern patternHostPort    = Pattern.compile("^(?i)^(((?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]+)?)(\\:)(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");
	/**
	 * ASCII letters and digits only; the star means an empty string also matches.
	 */
	private static final Pattern patternLK   = Pattern.compile("^[a-zA-Z0-9]*$");

	/**
	 * A listed scheme, a colon, one or more "//" or backslash separators, then any run of the
	 * bracketed characters; PATTERN_URL compiles it ignoring case.
	 */
	public static final String REGEXP_URL = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
	/**
	 * Same shape as REGEXP_URL but limited to the vccs and vccss schemes.
	 */
	public static final String REGEXP_VCCS = "((vccs|vccss):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

	/**
	 * Matches ftp, file or jar URLs written with "://", ignoring case.
	 */
	public static final Pattern OTHER = Pattern.compile("(ftp|file|jar)://.*", Pattern.CASE_INSENSITIVE);

	 // Example: "Display Name" <sip:+15550100@host.example>
	public static final Pattern PATTERN_SIP_URI = Pattern.compile("\"(.+?)\" <sip:\\+(.+?)@(.+?)>", Pattern.CASE_INSENSITIVE);

	/**
	 * Null until compileSchemesPattern succeeds; each successful call replaces it, and an early
	 * return leaves the previous value in place.
	 */
	public static Pattern PATTERN_CPC_CALLING_SCHEMES = null;

	private static final Pattern patternUSAPhoneNumber  =   Pattern.compile("((\\(\\d{3}\\) ?)(\\d{3}-))?\\d{3}-\\d{4}");

	public static final Pattern PATTERN_URL = Pattern.compile(REGEXP_URL, Pattern.CASE_INSENSITIVE);
	public static final Pattern PATTERN_VCCS = Pattern.compile(REGEXP_VCCS, Pattern.CASE_INSENSITIVE);

	/**
	 * Builds PATTERN_CPC_CALLING_SCHEMES from up to four configured schemes, returning without
	 * change when controllers are destroyed or the context is null.
	 */
	public static void compileSchemesPattern(@Nullable Context aContext)
	{
		if (Controllers.isDestroyed() || aContext == null)
		{
			AndroidLog.d(LOG_TAG, "Cannot compile cpc intent schemes, controllers and/or context not available");
			return;
		}

		String cpcIntentScheme1 = null;
		String cpcIntentScheme2 = null;
		String cpcIntentScheme3 = null;
		String cpcIntentScheme4 = null;
		// Each %s slot receives one configured scheme plus "|", or nothing when that scheme is
		// empty, so custom schemes become extra alternatives ahead of the fixed list; after the
		// colon, any run of "//" pairs must be followed by a non-slash character.
		String CPC_INTENT_SCHEMES = "(%s%s%s%stel|sip|cpctel|callto|smsto|imto|mailto|jabber|email|vccs):(/{2})*[^/].*";

		if(!Controllers.isDestroyed())
		{
		    cpcIntentScheme1 = ClientConfig.get().getString(R.string.CallIntentScheme1);
		    cpcIntentScheme2 = ClientConfig.get().getString(R.string.CallIntentScheme2);
	        cpcIntentScheme3= ClientConfig.get().getString(R.string.CallIntentScheme3);
	        cpcIntentScheme4 = ClientConfig.get().getString(R.string.UrlSchemeToIntercept);
		}
		else
		{
			cpcIntentScheme1 = aContext.getResources().getString(R.string.CallIntentScheme1);
		    cpcIntentScheme2 = aContext.getResources().getString(R.string.CallIntentScheme2);
	        cpcIntentScheme3= aContext.getResources().getString(R.string.CallIntentScheme3);
	        cpcIntentScheme4 = aContext.getResources().getString(R.string.UrlSchemeToIntercept);
		}
	    CPC_INTENT_SCHEMES = String.format(CPC_INTENT_SCHEMES, TextUtils.isEmpty(cpcIntentScheme1) ? "" : cpcIntentScheme1 + "|",
	            TextUtils.isEmpty(cpcIntentScheme2) ? "" : cpcIntentScheme2 + "|",
	            TextUtils.isEmpty(cpcIntentScheme3) ? "" : cpcIntentScheme3 + "|",
	            TextUtils.isEmpty(cpcIntentScheme4) ? "" : cpcIntentScheme4 + "|");

	    PATTERN_CPC_CALLING_SCHEMES = Pattern.compile(CPC_INTENT_SCHEMES);
	}

	/**
	 * Optional leading sign, then digits only: "+42" and "-7" pass, while "", " 5" and "1.5" fail.
	 */
	public static boolean isNumeric(final String str)
	{
		return patternNumeric.matcher(str).matches();
	}

	/**
	 * Checks for valid integer in  a given range, lower and upper inclusive
	 */
	public static boolean isValidInteger(int num, int lower, int upper)
	{
		// Inclusive at both ends, so for 30..3600 both 30 and 3600 pass.
		return !(num < lower || num > upper);
	}

	public static boolean isValidInteger(String num, int lower, int upper)
	{
		// The regex screens out blanks, spaces and decimals before any parsing happens.
		if (!isNumeric(num)) return false;

		try
		{
			// Digit strings too large for int, such as "99999999999", pass isNumeric but make
			// parseInt throw, which the catch turns into false.
			return isValidInteger(Integer.parseInt(num), lower, upper);
		}
		catch (Exception e)
		{
			return false;
		}

	}

	public static boolean isValidPort(int port)
	{
		return isValidInteger(port, 0, 65535);
	}

	public static boolean isValidPort(String port)
	{
		return isValidInteger(port, 0, 65535);
	}

	/**
	 * Accepts only even ports from 0 to 65535, so "5004" passes and "5005" fails.
	 */
	public static boolean isValidRtpPort(final String aPort)
	{
		if (isValidInteger(aPort, 0, 65535))
			return (Integer.parseInt(aPort) % 2 == 0);
		else if ("0".equals(aPort))
			return true;
		return false;
	}

	/**
	 * SIP ports get the same 0 to 65535 range check as any other port.
	 */
	public static boolean isValidSipPort(String port)
	{
		return isValidPort(port);
	}

	public static boolean isValidIpAddress(String ipAddr)
	{
		return patternIpAddr.matcher(ipAddr).matches();
	}

	/**
	 * Passes if either the full eight-group form or the single-"::" compressed form matches, and
	 * logs the result on every call.
	 */
	public static boolean isValidIpv6Address(String ipAddr)
	{
		boolean validAddr = patternIpv6StdAddr.matcher(ipAddr).matches()
				|| patternIpv6CompressedAddr.matcher(ipAddr).matches();

		Log.d(LOG_TAG, "Valid IPV6 " + ipAddr + " = " + validAddr);

		return validAddr;
	}

	public static boolean isValidHostName(String hostName)
	{
		return patternHostName.matcher(hostName).matches();
	}

	public static boolean isValidIPAddressPortCombination(String hostName)
	{
		return patternIPAddressPort.matcher(hostName).matches();
	}

	public static boolean isValidIPv6AddressPortCombination(String ipv6AddrPort)
	{
		boolean validIpv6AddrPrt = patternIpv6StdAddressPort.matcher(ipv6AddrPort).matches()
				|| patternIpv6HexAddressPort.matcher(ipv6AddrPort).matches();

		Log.d(LOG_TAG, "Valid IPV6 addr port for " + ipv6AddrPort + " = " + validIpv6AddrPrt);

		return validIpv6AddrPrt;
	}

	public static boolean isValidHostPortCombination(String hostName)
	{
		return patternHostPort.matcher(hostName).matches();
	}

	/**
	 * Same two port patterns as isValidIPv6AddressPortCombination, without the log line.
	 */
	public static boolean isValidHostv6PortCombination(String hostName)
	{
		return patternIpv6StdAddressPort.matcher(hostName).matches()
				|| patternIpv6HexAddressPort.matcher(hostName).matches();
	}

	/**
	 * Accepts an IPv4 quad or a host name containing a letter; IPv6 literals match neither
	 * pattern.
	 */
	public static boolean isValidServer(String server)
	{
		return (isValidIpAddress(server) || isValidHostName(server));
	}

	public static boolean isValidNickname(String nickname)
	{
		Log.d(LOG_TAG, "isValidNickname: " + nickname);
		// Any non-empty string passes, even one made only of spaces; null throws.
		if (nickname.length() > 0)
			return true;
		return false;
	}

	/**
	 * Empty names pass because the loop never runs, and one character outside Unicode letters,
	 * digits and "_-. " fails the whole name, e.g. "Ann O'Neil" fails on the apostrophe.
	 */
	public static boolean isValidDisplayName(String displayName)
	{
		boolean isValid = true;

		for (int i = 0; i < displayName.length(); ++i)
		{
			char ch = displayName.charAt(i);

			if (!Validator.isLetterOrDigit(ch, true) &&
					strDisplayNameAllow.indexOf(ch) == -1)
			{
				isValid = false;
				break;
			}
		}

		return isValid;
	}

	/**
	 * isUnicodeCheck chooses Character.isLetterOrDigit, which also accepts non-Latin letters and
	 * digits, over the ASCII-only range test.
	 */
	private static boolean isLetterOrDigit(char ch, boolean isUnicodeCheck)
	{
		return (isUnicodeCheck
				? Character.isLetterOrDigit(ch)
				: isLetterOrDigitASCII(ch));
	}

	public static boolean isLetterOrDigitASCII(char ch)
	{
		return (isLetterASCII(ch) || isDigitASCII(ch));
	}

	public static boolean isLetterASCII(char ch)
	{
		return (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z'));
	}

	public static boolean isDigitASCII(char ch)
	{
		return ('0' <= ch && ch <= '9');
	}

	public static boolean isValidUserName(String userName)
	{
		// from rfc2396v7
		//      userinfo  = *( unreserved | escaped |
		//                  ";" | ":" | "&" | "=" | "+" | "$" | "," )
		//      unreserved  = alphanum | mark
		//      mark        = "-" | "_" | "." | "!" | "~" | "*" | "'" |
		//                    "(" | ")"

		int pos = userName.indexOf('@');

		// Only the part before the first '@' is validated, so "alice@host" is checked as "alice"
		// and "@host" fails as empty.
		if ( pos != -1 )
			userName = userName.substring(0, pos);

		return validateUserAndAuthName(userName, false);
	}

	/**
	 * Auth names keep any '@' and are checked whole, with '@' and ':' allowed as characters.
	 */
	public static boolean isValidAuthName(String authName)
	{
		// from rfc2396v7
		//      userinfo  = *( unreserved | escaped |
		//                  ";" | ":" | "&" | "=" | "+" | "$" | "," )
		//      unreserved  = alphanum | mark
		//      mark        = "-" | "_" | "." | "!" | "~" | "*" | "'" |
		//                    "(" | ")"

		return validateUserAndAuthName(authName, true);
	}

	/**
	 * Trims, rejects an empty result, then requires every character to be an ASCII letter or
	 * digit, one of "&=+$,;?/", one of the marks "-_.!~*'()", or, for auth names, '@' or ':'.
	 * Example: "bob smith" fails on the inner space, while "bob.smith" passes.
	 */
	private static boolean validateUserAndAuthName(String name,
			boolean isAuthName)
	{
		name = name.trim();

		if ( name.length() == 0 )
			return false;

		String  userUnreservedStr = "&=+$,;?/" +
				(isAuthName ? "@:" : "");
		String  marksStr = "-_.!~*'()";

		for ( int i = 0; i < name.length(); ++i )
		{
			char ch = name.charAt(i);

			if ( !('a' <= ch && ch <= 'z') && !('A' <= ch && ch <= 'Z') &&
					!('0' <= ch && ch <= '9') &&
					userUnreservedStr.indexOf(ch) <= -1 &&
					marksStr.indexOf(ch) <= -1 )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Lowercases with the default locale, then returns false at the first character that is not an
	 * ASCII letter, a digit or in strPhoneNumAllow. At least one digit, letter or counted symbol
	 * is needed, so "" and " @ " fail while "*" and "alice" pass.
	 */
	public static boolean isValidPhoneNumber( String str )
	{
		int digitCount = 0;
		int alphaCount = 0;

		str = str.toLowerCase(Locale.getDefault());
		int len = str.length();

		for( int i = 0; i < len; i++ )
		{
			char ch = str.charAt(i);

			if( ch >= '0' && ch <= '9' )
			{
				digitCount++;
			}
			else if( ch >= 'a' && ch <= 'z' )
			{
				alphaCount++;
			}
			else if( strPhoneNumAllow.indexOf(ch) != -1 )
			{
				// Space and '@' are tolerated but not counted, so on their own they cannot make a
				// string valid.
				if( ch != ' ' && ch != '@' )
				{
					alphaCount++;
				}
			}
			else
			{
				return false;
			}
		}

		boolean bValid = ( digitCount > 0 || alphaCount > 0 );

		return bValid;
	}

	/**
	 * Returns false for null, and true as soon as a trimmed app entry equals the trimmed number
	 * ignoring case; otherwise it asks the platform, but only when the part before '@' holds a
	 * dialable character.
	 */
	public static boolean isEmergencyNumber(List<String> appEmergencyNumberList, String number)
	{
		boolean rc = false;

		if (number == null)
		{
			Log.e(LOG_TAG, "Invalid number!");
			return rc;
		}

		Log.d(LOG_TAG, "isEmergencyNumber: " + number);

		// Step 1: Check the emergency numbers supplied by the app
		if (appEmergencyNumberList != null)
		{
			for (int i = 0; i < appEmergencyNumberList.size(); i++)
			{
				if ((appEmergencyNumberList.get(i)).trim().equalsIgnoreCase(number.trim()))
				{
					Log.d(LOG_TAG, "Emergency number matched!");
					return true;
				}
			}
		}

		// Step 2:
        // Skip: 1) the string after the "@"
        //       2) the whole string if it has no digits -- e.g. sip:a@b.com
		String firstPart = number;
		int idx = firstPart.indexOf('@');
		if (idx > -1)
		{
			firstPart = firstPart.substring(0, idx).trim();
		}

		// Checking if there is any dialable digit exists in the string
		boolean noDigit = true;
		for (int i = 0; i < firstPart.length(); i++)
		{
			if (PhoneNumberUtils.isReallyDialable(firstPart.charAt(i)))
			{
				Log.d(LOG_TAG, "Found a dialable digit: " + firstPart.charAt(i));
				noDigit = false;
				break;
			}
		}

		if (noDigit)
		{
			Log.d(LOG_TAG, "No dialable digit. Regard it non-emergency number");
			return rc;
		}

        // Step 3: let the OS decide
        rc = PhoneNumberUtils.isEmergencyNumber(firstPart);

        if (rc)
        	Log.d(LOG_TAG, "Emergency number matched! (by OS)");

		return rc;
	}

	public static boolean isAnonymousAddress(String address)
	{
		boolean isAnonymous = false;

		if (address == null)
		{
			Log.e(LOG_TAG, "isAnonymousAddress: Null address!");
		}
		else
		{
			String[] splitAddress = address.split("@");

			if (splitAddress.length >= 2 && splitAddress[1].equalsIgnoreCase("anonymous.invalid"))
			{
				isAnonymous = true;
			}
		}

		return isAnonymous;
	}

	/**
	 * Used to cleanup the number before it's being parsed by third parties.
	 * The guideline is to only filter out common and harmless characters so the uri can be dialed the same as proprietary dialer.
	 */
	public static String cleanSipUri(String uriString) {
		// Null or blank input yields "" rather than null.
		if (uriString==null || uriString.trim().isEmpty()) {
			return "";
		}
		// All spaces go before splitting, so "555 0100@host" becomes "5550100@host".
		uriString = uriString.replaceAll(" ", "");
		String uriUserPart = null;
		String uriHostPart = null;
		if (uriString.contains("@")) {
			final String[] uriParts = uriString.split("@");
			// The first non-empty piece becomes the user part and each later non-empty piece
			// overwrites the host, so "a@@b@c" gives user "a" and host "c".
			for (String part : uriParts) {
				if (part != null && ! part.isEmpty() && uriUserPart == null) {
					uriUserPart=part;
				} else if (part != null && ! part.isEmpty()) {
					uriHostPart = part;
				}
			}
		}
		// Without an '@' the whole string is the user part, and the host stays empty.
		if (uriUserPart == null || uriUserPart.isEmpty()) {
			uriUserPart = uriString;
		}
		uriHostPart = (uriHostPart == null ? "" : uriHostPart);
		// The user part is swapped for its sanitized form only when that equals its digits-only
		// form: "555-0100" becomes "5550100", while "bob" stays, since its digits-only form is
		// empty.
		if (Validator.getSanitizedPhoneNumber(uriUserPart).equalsIgnoreCase(Validator.getNumericPhoneNumber(uriUserPart))) {
			uriUserPart = Validator.getSanitizedPhoneNumber(uriUserPart);
		}
		return uriUserPart + (uriHostPart.isEmpty() ? "" : "@" + uriHostPart);
	}

	public static String getSanitizedPhoneNumber(String strPhoneNum)
	{
		// Hyphens are not in strPhoneNumAllow, so they become spaces to pass isValidPhoneNumber,
		// and those spaces are then removed with the other trim characters.
		strPhoneNum = strPhoneNum.replace('-', ' ');

		if( !isValidPhoneNumber(strPhoneNum) )
		{
			return "";
		}

		int len = strPhoneNum.length();
		StringBuilder sb = new StringBuilder(len);

		for( int i = 0; i < len; i++ )
		{
			char ch = strPhoneNum.charAt(i);

			// Example: "(555) 010-0199" gives "5550100199"; letters, '+', '*', '#' and the other
			// allowed symbols outside strPhoneNumTrim are kept.
			if( strPhoneNumTrim.indexOf(ch) == -1 )
			{
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	public static String getNumericPhoneNumber(String strPhoneNum)
	{
		// Validity is judged with hyphens read as spaces, but digits are read from the original
		// string; invalid input gives "", and so does valid input without digits.
		if( !isValidPhoneNumber(strPhoneNum.replace('-', ' ')) )
		{
			return "";
		}

		int len = strPhoneNum.length();
		StringBuilder sb = new StringBuilder(len);

		for( int i = 0; i < len; i++ )
		{
			char ch = strPhoneNum.charAt(i);

			// Only ASCII digits survive, so "+1 (555) 010-0199" yields "15550100199".
			if( '0' <= ch && ch <= '9' )
			{
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	public static boolean isValidUSAPhoneNumber(String hostName)
	{
		return patternUSAPhoneNumber.matcher(hostName).matches();
	}

	/**
	 * Metaswitch for a trying to maintain consistent phone number format across the app:
	 * Strip all non-numeric characters
	 * Strip a leading 1 (if 11 digits)
	 * Strip an international dialing prefix to get the E.164 number (if 14 digits and they start with 011 then 1)
	 * Group the string as follows (if 10 or 7 digits)
	 * (XXX) XXX-XXXX (if 10 digits)
	 * XXX-XXXX (if 7 digits)
	 */
	public static String getMetaswitchFormattedNumber(String inputNumber) {
		// Invalid input, or input without digits, leaves numericNumber empty, and the check below
		// then returns the input unchanged.
		String numericNumber = getNumericPhoneNumber(inputNumber);

		StringBuilder sanitizedNum = new StringBuilder(numericNumber);
		int len = sanitizedNum.length();
		StringBuilder output = new StringBuilder(len + 4); // len + 4 for potential added "1"-prefix, parenthesis, space and hyphen

		// don't format 1-digit numbers at all
		// nor # or * prefixed numbers
		if (len <= 0 || inputNumber.length() <= 1 || inputNumber.substring(0,1).equals("#") || inputNumber.substring(0,1).equals("*"))
		{
			// Reached for an empty digit string, single-character input, and input starting with
			// '#' or '*'.
			return inputNumber;
		}

		// Example: "011 1 555 010 0199" has 14 digits beginning "0111", so four digits are dropped
		// and a "1" is written, leaving ten to group.
		if (len > 3) {
			// if (14 digits and they start with 011 then 1)
			if (len == 14 && sanitizedNum.substring(0,3).equals("011") &&
								sanitizedNum.substring(3,4).equals("1")) {
				sanitizedNum.delete(0,4);
				output.append("1");
				len -= 4;
			}
			// Strip a leading 1 (if 11 digits)
			else if (len == 11 && sanitizedNum.substring(0,1).equals("1")) {
				// An 11-digit string starting with 1 drops that digit and writes it back as a bare
				// prefix, so "+1 (555) 010-0199" ends as "1(555) 010-0199", with no space after
				// the 1.
				sanitizedNum.delete(0,1);
				output.append("1");
				len -= 1;
			}
		}

		if (len == 11 && sanitizedNum.substring(0,1).equals("1")) {
			sanitizedNum.delete(0,1);
			output.append("1");
			len -= 1;
		}


		// If there are exactly 10 digits, group them "(XXX) XXX-XXXX".
		if (len == 10) {
			output.append("(" + sanitizedNum.substring(0,3) + ") ");
			sanitizedNum.delete(0,3);
			len -= 3;
			output.append(sanitizedNum.substring(0,3) + "-");
			sanitizedNum.delete(0,3);
			len -= 3;
			output.append(sanitizedNum.substring(0,4));
			sanitizedNum.delete(0,4);
			len -= 4;
		}
		// Else if there are exactly 7 digits, group them "XXX-XXXX".
		else if (len == 7) {
			output.append(sanitizedNum.substring(0,3) + "-");
			sanitizedNum.delete(0,3);
			len -= 3;
			output.append(sanitizedNum.substring(0,4));
			sanitizedNum.delete(0,4);
			len -= 4;
		}
		else {
			// Any other length, such as 8 or 12 digits, is written as bare digits with no
			// grouping.
			output.append(sanitizedNum);
		}

		String formattedNum = output.toString();
		return formattedNum;
	}

	public static boolean isMetaswitchFormattedNumber(String inputNumber)
	{
		boolean result = false;

		// True only when the Utils mode check passes and stripping to digits changes the string,
		// so "5550100" gives false and "555-0100" gives true.
		if (Utils.isMetaswitch())
		{
			String numericNumber = getNumericPhoneNumber(inputNumber);
			if (!numericNumber.equals(inputNumber))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * @param number at least starts with one digit as following symbols: *, # or digits 0-9.
	 * @return trimmed number preserving leading symbols: *, #
	 */
	public static String cleanFormatsForMetaswitchNumber(String number) {
		// An empty number throws from substring. A leading '#' or '*' is kept ahead of the digits,
		// so "*67 555-0100" becomes "*675550100", but any later '*' or '#' is lost.
		String prefix = number.substring(0,1);
		if (prefix.equals("#") || prefix.equals("*")) {
			return prefix + getNumericPhoneNumber(number);
		}
		return getNumericPhoneNumber(number);
	}

	public static boolean isValidRegistrationInterval(String interval)
	{
		// Inclusive range of 30 to 3600, so "29" fails and "3600" passes.
		return isValidInteger(interval, 30, 3600);
	}

	public static boolean isValidEnteredLK(String str)
	{
		// register would be only letter and digit
		return patternLK.matcher(str).matches();
	}

	@Deprecated
    public static boolean isValidCallUriScheme(String intentAction, Intent callIntent)
    {
        boolean rc = false;

        if (intentAction == null || callIntent == null)
        {
            return rc;
        }

        // Schemes are looked up by resource name; a null result never matches, because
        // equalsIgnoreCase(null) returns false.
        String cpcIntentScheme1 = Utils.getResourceString("CallIntentScheme1");
        String cpcIntentScheme2 = Utils.getResourceString("CallIntentScheme2");
        String cpcIntentScheme3 = Utils.getResourceString("CallIntentScheme3");

        String[] validScheme = {"cpctel", "tel", "sip" , "callto", cpcIntentScheme1, cpcIntentScheme2, cpcIntentScheme3};

        // Only VIEW, CALL and the custom native-prompt action qualify, and the scheme comparison
        // ignores case.
        if (intentAction.equalsIgnoreCase(Intent.ACTION_VIEW) ||
            intentAction.equalsIgnoreCase(Intent.ACTION_CALL) ||
            intentAction.equalsIgnoreCase("com.lanvino.voip.action.CALL_NATIVE_PROMPT"))
        {
            if (callIntent.getScheme() != null)
            {
                for (String scheme : validScheme)
                {
                    if (callIntent.getScheme().equalsIgnoreCase(scheme))
                    {
                        rc = true;
                        break;
                    }
                }
            }
        }

        return rc;
    }

	public static boolean isValidCallUriScheme(@NonNull String intentAction, @NonNull String intentScheme,
										 @NonNull Set<String> egKnownActions, @NonNull Set<String> egKnownSchemes)
	{
		// Unlike the deprecated overload, both lookups are exact Set.contains calls, so case must
		// match the set contents.
		return egKnownActions.contains(intentAction) && egKnownSchemes.contains(intentScheme);
	}

    /**
     * Walks from the end, keeping digits, '#' and '*' in reversed order and dropping everything
     * else. The first character is dropped when it is '0' and the whole input, non-digits
     * included, is longer than seven characters. Example: "0555 0100" gives "0010555".
     */
    public static String getNumberForPhoneLookup(String aNumber)
    {
        int liLength = aNumber.length();

        StringBuilder lsReturnValue = new StringBuilder(liLength);

        // Reverse order; the result is the reversed digits of the number.
        for (int i = liLength - 1; i >= 0; --i)
        {
            char lChar = aNumber.charAt(i);

            if ((('0' <= lChar) && (lChar <= '9')) || (lChar == '#') || (lChar == '*'))
            {
                if (i > 0)
                {
                    lsReturnValue.append(lChar);
                }
                else if (liLength > 7)
                {
                    // We have at least eight characters and this is the first one; drop it if it's a zero
                    if (lChar != '0') lsReturnValue.append(lChar);
                }
                else
                {
                    // if only seven characters or fewer, keep a leading zero.
                    lsReturnValue.append(lChar);
                }
            }
        }

        return lsReturnValue.toString();
    }

    /**
     * True if any ASCII letter occurs; digits, symbols and non-ASCII letters do not count.
     */
    public static boolean containsCharacters(String aNumber)
    {
        int lLength = aNumber.length();
        int liCharCount = 0;

        for (int i = lLength - 1; i >= 0; --i)
        {
            char lChar = aNumber.charAt(i);

            if (('a' <= lChar && lChar <= 'z') || ('A' <= lChar && lChar <= 'Z')) {
            	++liCharCount;
            }
        }

        return liCharCount > 0;
    }
    
    public static String getAcceptablePhoneNumber(String aNumber)
	{
		int liLength = aNumber.length();
		StringBuilder lsReturnValue = new StringBuilder(liLength);
		for (int i = 0; i < liLength; ++i)
		{
			char lChar = aNumber.charAt(i);
			if ("0123456789/*-+#() ".indexOf(lChar) >= 0)
			{
				lsReturnValue.append(lChar);
			}
		}
		return lsReturnValue.toString();
	}
    
    /**
     * Only the characters are checked, not the length, so "" and "abc" pass while "#fff" fails on
     * '#'.
     */
    public static boolean isValidColorString(String hexColor)
	{
		int len = hexColor.length();
		for (int i = 0; i < len; ++i)
		{
			char ch = hexColor.charAt(i);

			if (('0' <= ch && ch <= '9') ||
				('a' <= ch && ch <= 'f') ||
				('A' <= ch && ch <= 'F'))
			{
				continue;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

    /**
     * Sanitize the number to filter out the plus sign, the dash and the
     * space between digits
     * @param number String representing the number to be sanitized
     * @return sanitized String
     */
	public static String sanitizeNumber(String number) {
		String res = "";
		// Input without '+', space or '-' is returned as the same string; otherwise each such
		// character is dropped, so "+1 555-0100" becomes "15550100".
		if ((number.indexOf("+") >= 0) || (number.indexOf(" ") >= 0) || (number.indexOf("-") >= 0) ) {
			for (int i=0 ; i < number.length() ; i++) {
				if ((number.substring(i, i+1).compareTo("+") != 0) && (number.substring(i, i+1).compareTo(" ") != 0) && (number.substring(i, i+1).compareTo("-") != 0)) {
					res = res.concat(number.substring(i, i+1));		
				}
			}
		} else {
			res = number;
		}
		return res;
	}

}
