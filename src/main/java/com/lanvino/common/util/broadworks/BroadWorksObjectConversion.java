/*
 * Converts BroadWorks XSI objects into the application's data objects: call logs, basic or
 * enhanced, become CallLogDataObjects and the enterprise directory becomes BWContactDataObjects.
 * Each call log overload first reads the account user name, which can throw BroadWorksException
 * before any entry is converted. It then appends the received, placed and missed lists, in that
 * order, to one result list. parseTime and first are shared by both call log paths and turn
 * missing text into 0 or "" rather than null.
 */
package com.lanvino.common.util.broadworks;

import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogsEntry;
import com.lanvino.common.util.broadworks.object.Enterprise;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns XSI objects into the application's data objects: call logs into CallLogDataObjects
 * (call status 0 received, 1 placed, 2 missed) and the enterprise directory into contacts.
 */
public class BroadWorksObjectConversion
{
	private static final int RECEIVED = 0;
	private static final int PLACED = 1;
	private static final int MISSED = 2;

	/**
	 * Patterns are tried in order until one parses: XXX reads an ISO 8601 offset such as Z or
	 * +01:00, Z an RFC 822 offset such as +0100, and the .SSS patterns take times that carry
	 * milliseconds.
	 */
	private static final String[] TIME_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ" };

	/** Milliseconds of an XSI (ISO 8601) time, 0 when it can't be read. */
	static long parseTime(String time) {
		if (TextUtils.isEmpty(time))
			return 0;
		for (String f : TIME_FORMATS) {
			try {
				return new SimpleDateFormat(f, Locale.US).parse(time.trim()).getTime();
			} catch (ParseException e) {
				// try the next format
			} catch (IllegalArgumentException e) {
				// pattern letter not supported here: try the next format
			}
		}
		// 0 means the time is missing or matched no pattern; addEnhanced relies on this, treating
		// any time not above 0 as absent.
		return 0;
	}

	private static boolean isAnonymous(String number) {
		// A missing number counts as anonymous, as does the literal anonymous in any letter case.
		return TextUtils.isEmpty(number) || "anonymous".equalsIgnoreCase(number);
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	/** The user name of the BroadWorks account, whose call logs these are. */
	private static String accountUserName() throws BroadWorksException {
		return Controllers.get().settings.getBroadWorksAccount().getStr(EAccSetting.UserName);
	}

	/**
	 * Sequence numbers continue across the three lists: 2 received and 1 placed entry get 1, 2 and
	 * 3.
	 */
	public static List<CallLogDataObject> toDataObjects(CallLogs callLogs) throws BroadWorksException {
		List<CallLogDataObject> result = new ArrayList<CallLogDataObject>();
		String userName = accountUserName();
		addBasic(result, callLogs.getReceived(), RECEIVED, userName);
		addBasic(result, callLogs.getPlaced(), PLACED, userName);
		addBasic(result, callLogs.getMissed(), MISSED, userName);
		return result;
	}

	private static void addBasic(List<CallLogDataObject> result, List<CallLogsEntry> entries, int callStatus, String userName) {
		if (entries == null)
			return;
		for (CallLogsEntry e : entries) {
			String number = orEmpty(e.getPhoneNumber());
			// result.size() + 1 is the next sequence number; the name fills both name arguments,
			// and the duration argument after the time is 0 because basic entries give no answer
			// or release time.
			result.add(new CallLogDataObject(result.size() + 1, orEmpty(e.getCallLogId()), number, orEmpty(e.getName()),
					orEmpty(e.getName()), "", "", -1, 0, callStatus, 0, parseTime(e.getTime()), 0, "", "", "", userName,
					isAnonymous(number)));
		}
	}

	public static List<CallLogDataObject> toDataObjects(EnhancedCallLogs callLogs) throws BroadWorksException {
		List<CallLogDataObject> result = new ArrayList<CallLogDataObject>();
		String userName = accountUserName();
		addEnhanced(result, callLogs.getReceived(), RECEIVED, userName);
		addEnhanced(result, callLogs.getPlaced(), PLACED, userName);
		addEnhanced(result, callLogs.getMissed(), MISSED, userName);
		return result;
	}

	/**
	 * Returns the first value that is neither null nor empty, so argument order sets priority;
	 * with no usable value it returns "".
	 */
	private static String first(String... values) {
		for (String v : values) {
			if (!TextUtils.isEmpty(v))
				return v;
		}
		return "";
	}

	private static void addEnhanced(List<CallLogDataObject> result, List<EnhancedCallLogsEntry> entries, int callStatus, String userName) {
		if (entries == null)
			return;
		for (EnhancedCallLogsEntry e : entries) {
			String number;
			String name;
			// A placed call takes the far end from the called, dialed and then connected number;
			// received and missed calls take the calling presentation number, then the asserted
			// one.
			if (callStatus == PLACED) {
				number = first(e.getCalledNumber(), e.getDialedNumber(), e.getConnectedNumber());
				name = first(e.getConnectedName());
			} else {
				number = first(e.getCallingPresentationNumber(), e.getCallingAssertedNumber());
				name = first(e.getCallingPresentationName());
			}
			// The start time falls back to the entry's plain time when no start time is given.
			long start = parseTime(first(e.getStartTime(), e.getTime()));
			long answer = parseTime(e.getAnswerTime());
			long release = parseTime(e.getReleaseTime());
			// Duration is whole seconds from answer to release: answer 10000 and release 75500
			// give 65. An unanswered call (answer 0), or a release not after the answer, gives 0.
			int duration = answer > 0 && release > answer ? (int) ((release - answer) / 1000) : 0;
			// The presentation indicator can mark a call anonymous even when a number is present.
			boolean anonymous = isAnonymous(number) || "Anonymous".equalsIgnoreCase(e.getCallingPresentationIndicator());
			result.add(new CallLogDataObject(result.size() + 1, orEmpty(e.getCallLogId()), number, name, name, "", "", -1, 0,
					callStatus, 0, start, duration, "", "", "", userName, anonymous));
		}
	}

	/** The enterprise directory's entries as contacts; an entry without number uses its extension. */
	public static List<BWContactDataObject> toDataObjects(Enterprise enterprise) {
		List<BWContactDataObject> result = new ArrayList<BWContactDataObject>();
		// With no directory the result is an empty list.
		if (enterprise.getEnterpriseDirectory() == null)
			return result;
		for (DirectoryDetails d : enterprise.getEnterpriseDirectory().getDirectoryDetails()) {
			// An entry with an empty number falls back to its extension: number "" and extension
			// "1234" give "1234".
			String number = !TextUtils.isEmpty(d.getNumber()) ? d.getNumber() : orEmpty(d.getExtension());
			result.add(new BWContactDataObject(orEmpty(d.getFirstName()), orEmpty(d.getLastName()), number, orEmpty(d.getUserId())));
		}
		return result;
	}
}
