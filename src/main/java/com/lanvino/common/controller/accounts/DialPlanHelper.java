package com.lanvino.common.controller.accounts;

import android.text.TextUtils;

import com.lanvino.common.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies one dial plan rule to a number, the way a call's number is rewritten: the number must
 * match the rule as a whole; then the remove prefix is stripped (a remove value containing 'x' is
 * itself a rule matched against the number's first characters) and the add prefix is put in front.
 * Rule syntax: digits and '*', '#', '+' stand for themselves, 'x' for any one dialable character,
 * '.' repeats the element before it, "[...]" is a character set, and "<:digits>" a replace group.
 */
public class DialPlanHelper {

	private static final String LOG_TAG = DialPlanHelper.class.getSimpleName();

	private static final String DIGITS = "0123456789";
	private static final String SPECIAL = "*#+";

	/**
	 * One dial plan slot as shown in the account screens.
	 */
	public static class DialPlan {
		public String match;
		public String remove;
		public String add;
		public String numberToTest;
	}

	/**
	 * Returns the rewritten number, or the number unchanged when the rule is empty, invalid or does
	 * not match.
	 */
	public static String applyDialPlan(String number, DialPlan dialPlan) {
		if (number == null || dialPlan == null) {
			return number;
		}
		String regex = ruleToRegEx(dialPlan.match);
		if (TextUtils.isEmpty(regex)) {
			return number;
		}
		boolean matches;
		try {
			matches = Pattern.compile(regex).matcher(number).matches();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Regular expression error " + e);
			return number;
		}
		if (!matches) {
			return number;
		}

		String result = number;
		String remove = dialPlan.remove;
		if (!TextUtils.isEmpty(remove)) {
			if (remove.contains("x")) {
				String removeRegex = ruleToRegEx(remove);
				if (!TextUtils.isEmpty(removeRegex) && result.length() >= remove.length()) {
					try {
						Matcher m = Pattern.compile(removeRegex).matcher(result.substring(0, remove.length()));
						if (m.matches()) {
							result = result.substring(remove.length());
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "Regular expression error " + e);
					}
				}
			} else if (result.startsWith(remove)) {
				result = result.substring(remove.length());
			}
		}
		if (!TextUtils.isEmpty(dialPlan.add)) {
			result = dialPlan.add + result;
		}
		return result;
	}

	/**
	 * The regular expression of a rule; "" for an empty rule, null for an invalid one.
	 */
	static String ruleToRegEx(String rule) {
		if (rule == null || rule.length() == 0) {
			return "";
		}
		StringBuilder regex = new StringBuilder("^(");
		boolean valid = true;
		boolean replaceOpen = false;
		for (int i = 0; i < rule.length() && valid; i++) {
			char c = rule.charAt(i);
			if (c == '[') {
				valid = false;
				for (; i < rule.length(); i++) {
					char n = rule.charAt(i);
					regex.append(SPECIAL.indexOf(n) >= 0 ? "\\" + n : String.valueOf(n));
					if (n == ']') {
						valid = true;
						break;
					}
				}
			} else if (DIGITS.indexOf(c) >= 0) {
				regex.append(c);
			} else if (SPECIAL.indexOf(c) >= 0) {
				regex.append('\\').append(c);
			} else if (c == 'x') {
				regex.append("[0-9\\#\\*\\+]");
			} else if (c == '.') {
				regex.append('*');
			} else if (c == '<') {
				if (replaceOpen) {
					valid = false;
				} else {
					replaceOpen = true;
					regex.append(')');
				}
			} else if (c == ':') {
				if (!replaceOpen) {
					valid = false;
					break;
				}
				valid = false;
				for (i++; i < rule.length(); i++) {
					char n = rule.charAt(i);
					if (n == '>') {
						valid = true;
						break;
					} else if (DIGITS.indexOf(n) < 0 && SPECIAL.indexOf(n) < 0) {
						break;
					}
				}
				if (valid) {
					regex.append('(');
					replaceOpen = false;
				}
			}
		}
		regex.append(")\\z");
		return valid ? regex.toString() : null;
	}
}
