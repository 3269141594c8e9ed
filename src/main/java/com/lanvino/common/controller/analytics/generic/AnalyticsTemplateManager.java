/*
 * Builds an XML analytics report from a template stored as a raw resource. A SAX handler parses
 * the template into a tree, and the tree is expanded so that repeating sections get one copy per
 * enabled account, per account nickname and per call record. Every attribute and text value of the
 * form '#N:payload' is then replaced by data fetched according to N. The filled tree is replayed
 * as SAX events into a transformer to get the XML string, which is then reindented. Expansion
 * fills account and call lists that value resolution consumes front to back in document order,
 * setting the current account or database object that later lookups in the same section read, so
 * both steps must run in that order within one parseTemplate call.
 */
package com.lanvino.common.controller.analytics.generic;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsAttributeData;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsTreeNode;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsXmlHandler;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class AnalyticsTemplateManager {

	private static final String LOG_TAG = "AnalyticsManager";

	/**
	 * Name of the raw resource holding the report template, read again on every parseTemplate
	 * call.
	 */
	private static final String templateName = "analytics_report_template";
	private final IController mCtrl;
	private final ISettingsCtrlActions mSettingsCtrl;
	private final IAccountsCtrlActions mAccSettingsCtrl;
	/**
	 * Enabled SIP accounts loaded by populateAccounts; getCustomValue takes them off the front,
	 * one per SIP settings section, so the list is empty after a full report.
	 */
	private List<Account> mSipAccountsList;
	private List<Account> mXmppAccountsList;
	/**
	 * Nicknames of accounts with activity in the database for mUserName, reconciled with the
	 * enabled accounts by checkAccountsNicks and consumed one per activity section.
	 */
	private List<String> mAllAccountsNicksList;
	/**
	 * Basic call records for the user, one per call section, consumed front first by
	 * getCustomValue.
	 */
	private ArrayList<AnalyticsDO> mCallsBasicDOList;
	/**
	 * Account whose settings answer '#3:' lookups; set when a SIP or XMPP settings section starts,
	 * and null when its list has run out.
	 */
	private Account mCurrAccount;
	/**
	 * Database object whose values answer '#5:' lookups; replaced at the start of each account
	 * activity or call section.
	 */
	private AnalyticsDO mCurrDO;
	/**
	 * Used as the key for the database queries, so it should be set through setUserName before a
	 * report is built.
	 */
	private String mUserName;
	private final AnalyticsDatabaseHelper mDbHelper;
	private static AnalyticsTemplateManager mInstance;

	/**
	 * Values of N in a template value '#N:payload', each selecting how getData resolves the
	 * payload.
	 */
	private static final int GET_METHOD_REFLECTION = 1;
	private static final int GET_METHOD_APP_SETTINGS = 2;
	private static final int GET_METHOD_ACC_SETTINGS = 3;
	private static final int GET_METHOD_DB_VALUE = 4;
	private static final int GET_METHOD_HM_VALUE = 5;
	private static final int GET_METHOD_CUSTOM = 6;

	/**
	 * Nothing in this class changes it, so reports are always reindented with two spaces.
	 */
	private boolean mPrettyXmlPrint = true;

	/**
	 * Keeps the settings and accounts controllers taken from the main controller for the lookups
	 * done while resolving values.
	 */
	private AnalyticsTemplateManager(IController controller, AnalyticsDatabaseHelper dbHelper){
		mCtrl = controller;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		mAccSettingsCtrl = controller.getAccountsCtrl().getEvents();
		mDbHelper = dbHelper;
	}

	/**
	 * Creates the single instance on the first call; later calls return that instance and ignore
	 * their arguments.
	 */
	public static AnalyticsTemplateManager getInstance(IController controller, AnalyticsDatabaseHelper dbHelper) {
		if (mInstance == null) {
			mInstance = new AnalyticsTemplateManager(controller, dbHelper);
		}
		return mInstance;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	/**
	 * Returns the whole 'analytics_test' raw resource as a string, an empty string if the resource
	 * is empty, or null if it could not be read.
	 */
	public String parseTest() {
		String report = null;

		InputStream is = decryptInputStream(Utils.getResourceRaw("analytics_test"));

		try {
			if (is != null) {
				// The \A delimiter matches only at the start of input, so one next() returns the
				// entire content.
				Scanner s = new Scanner(is).useDelimiter("\\A");
				if (s.hasNext()) {
					report = s.next();
				} else {
					report = "";
				}
				is.close();
				s.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return report;
	}

	public String parseTemplate() {
		return parseTemplate(null);
	}

	/**
	 * Runs parse, expand, resolve and write in that order and returns the report XML, or null if
	 * parsing or transforming fails, since those errors are only logged. Synchronized because each
	 * step reads and changes the shared list and cursor fields. A non-null limitCallsNo is passed
	 * on to getCallsBasic4User.
	 */
	public synchronized String parseTemplate(Integer limitCallsNo) {
		String report = null;
		try {

			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			AnalyticsXmlHandler analyticsXmlHandler = new AnalyticsXmlHandler();
			xmlReader.setContentHandler(analyticsXmlHandler);

			// reading and analyzing template XML
			InputStream is = decryptInputStream(Utils.getResourceRaw(templateName));
			// The handler builds the template tree while the reader parses.
			xmlReader.parse(new InputSource(is));

			// get that analyzed tree
			AnalyticsTreeNode reportTree = analyticsXmlHandler.getReportTree();

			// preparations for data for tree
			populateAccounts(reportTree);
			// Both population steps must come before gatherReportData: they reload the lists that
			// value resolution consumes and make one copy of each repeating section per item.
			populateCalls(reportTree, limitCallsNo);

			// gathering report data from tree
			gatherReportData(reportTree);

			// declare transformer factory to get XML from tree
			TransformerFactory tFactory = TransformerFactory.newInstance();

			// A TransformerHandler is only available from a SAX-capable factory; this
			// RuntimeException is not among the caught exceptions and leaves the method.
			if (!tFactory.getFeature(SAXTransformerFactory.FEATURE)) {
				throw new RuntimeException("Did not find a SAX-compatible TransformerFactory.");
			}

			SAXTransformerFactory saxTFactory = ((SAXTransformerFactory) tFactory);
			TransformerHandler tHandler = saxTFactory.newTransformerHandler();
			StringWriter strWriter = new StringWriter();

			tHandler.setResult(new StreamResult(strWriter));
			// The tree is emitted as SAX events and serialized into strWriter as compact XML.
			tHandler.startDocument();
			writeElement(tHandler, reportTree);
			tHandler.endDocument();

			strWriter.flush();
			strWriter.close();

			if (mPrettyXmlPrint) {
				// Use a Transformer for output
				Transformer transformer = saxTFactory.newTransformer();
				// The raw XML is parsed again through an identity transform only to add
				// indentation; the indent-amount property is a processor-specific key that sets
				// two spaces.
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

				Source xmlInputRaw = new StreamSource(new StringReader(strWriter.toString()));
				StreamResult xmlOutputPretty = new StreamResult(new StringWriter());

				transformer.transform(xmlInputRaw, xmlOutputPretty);
				report = xmlOutputPretty.getWriter().toString();

			} else {
				report = strWriter.toString();
			}
		} catch (ParserConfigurationException e) {
			AndroidLog.e(LOG_TAG, "parseAnalyticsTemplate - ParserConfigurationException", e);
		} catch (SAXException e) {
			AndroidLog.e(LOG_TAG, "parseAnalyticsTemplate - SAXException", e);
		} catch (IOException e) {
			AndroidLog.e(LOG_TAG, "parseAnalyticsTemplate - IOException", e);
		} catch (TransformerConfigurationException e) {
			AndroidLog.e(LOG_TAG, "parseAnalyticsTemplate - TransformerConfigurationException", e);
		} catch (TransformerException e) {
			AndroidLog.e(LOG_TAG, "parseAnalyticsTemplate - TransformerException", e);
		}
		return report;
	}

	/**
	 * Reads the entire input into memory in 32 KB chunks and returns a ByteArrayInputStream with
	 * the same bytes; on an IOException it logs and returns null.
	 */
	private InputStream decryptInputStream(InputStream is) {
		ByteArrayInputStream stream;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] data = new byte[32768];
			int bytesRead;

			while ((bytesRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, bytesRead);
			}

			buffer.flush();
			stream = new ByteArrayInputStream(buffer.toByteArray());
		} catch (IOException e) {
			stream = null;
			AndroidLog.e(LOG_TAG, "decryptInputStream - IOException", e);
		}

		return stream;
	}

	/**
	 * Loads the enabled SIP and XMPP accounts and the user's account nicknames, then sizes the
	 * three account sections of the template to match. A section whose list is empty is removed;
	 * otherwise it is duplicated until there is one copy per item, so three SIP accounts give two
	 * duplicates and three sections in total.
	 */
	private void populateAccounts(AnalyticsTreeNode tree) {
		mSipAccountsList = mAccSettingsCtrl.getEnabledAccounts(EAccountType.Sip);
		mXmppAccountsList = mAccSettingsCtrl.getEnabledAccounts(EAccountType.Xmpp);
		mAllAccountsNicksList = mDbHelper.getAllAccountsNicks4User(mUserName);
		checkAccountsNicks();

		// Each repeating section is located by the '#6:' custom value that, during gathering, also
		// selects the item for that copy.
		AnalyticsTreeNode sipAccSettingsData = tree.findNodeByTemplateValue("#6:SipAccountInfo_SettingsData");
		AnalyticsTreeNode xmppAccSettingsData = tree.findNodeByTemplateValue("#6:XmppAccountInfo_SettingsData");
		AnalyticsTreeNode accActivityData = tree.findNodeByTemplateValue("#6:AccountInfo_ActivityData");

		if (sipAccSettingsData != null) {
			if (mSipAccountsList.isEmpty()) {
				sipAccSettingsData.removeFromParent();
			} else {
				for (int i = 0; i < mSipAccountsList.size() - 1; i++) {
					// the reason of -1 is that this template already is for one account
					sipAccSettingsData.duplicateInParent();
				}
			}
		} else {
			AndroidLog.w(LOG_TAG, "populateAccounts - no template for SIP account in analytics template");
		}

		if (xmppAccSettingsData != null) {
			if (mXmppAccountsList.isEmpty()) {
				xmppAccSettingsData.removeFromParent();
			} else {
				for (int i = 0; i < mXmppAccountsList.size() - 1; i++) {
					xmppAccSettingsData.duplicateInParent();
				}
			}
		} else {
			AndroidLog.w(LOG_TAG, "populateAccounts - no template for XMPP account in analytics template");
		}

		if (accActivityData != null) {
			if (mAllAccountsNicksList.isEmpty()) {
				accActivityData.removeFromParent();
			} else {
				for (int i = 0; i < mAllAccountsNicksList.size() - 1; i++) {
					accActivityData.duplicateInParent();
				}
			}
		} else {
			AndroidLog.w(LOG_TAG, "populateAccounts - no template for account activity data");
		}
	}

	/**
	 * Makes mAllAccountsNicksList agree with the enabled accounts when the counts differ. With
	 * more nicknames than enabled accounts, nicknames with no account or with a disabled account
	 * are dropped. With fewer, the list is rebuilt from the enabled SIP nicknames followed by the
	 * XMPP ones. Equal counts leave the list as loaded.
	 */
	private void checkAccountsNicks() {
		int noOfAccs = mAllAccountsNicksList.size();
		int noOfRealEnabledAccs = mSipAccountsList.size() + mXmppAccountsList.size();
		if (noOfAccs != noOfRealEnabledAccs) {
			AndroidLog.d(LOG_TAG, "checkAccountsNicks - number of enabled accounts does not match accounts from DB (some are disabled?)");
			AndroidLog.d(LOG_TAG, "No of accounts in DB: " + noOfAccs + "; No of enabled accounts in app: " + noOfRealEnabledAccs);
			if (noOfAccs > noOfRealEnabledAccs) {
				// Walks backwards so that removing an entry does not shift the entries still to be
				// checked.
				for (int i = mAllAccountsNicksList.size() - 1; i >= 0; i--) {
					String accNick = mAllAccountsNicksList.get(i);
					Account account = mAccSettingsCtrl.getAccount(accNick);
					if (account == null || !account.isEnabled()) {
						mAllAccountsNicksList.remove(i);
					}
				}
			} else {
				mAllAccountsNicksList.clear();
				for (Account acc : mSipAccountsList) {
					mAllAccountsNicksList.add(acc.getStr(EAccSetting.Nickname));
				}
				for (Account acc : mXmppAccountsList) {
					mAllAccountsNicksList.add(acc.getStr(EAccSetting.Nickname));
				}
			}
		}
	}

	/**
	 * Loads the user's basic call records and makes one copy of the call section per record. From
	 * each copy it removes the optional elements whose value is empty for its record. With no
	 * records the section is removed.
	 */
	private void populateCalls(AnalyticsTreeNode tree, Integer limitCallsNo) {
		mCallsBasicDOList = mDbHelper.getCallsBasic4User(mUserName, limitCallsNo);

		AnalyticsTreeNode callActivityData = tree.findNodeByTemplateValue("#6:CallInfo_ActivityData");

		if (callActivityData != null) {
			// Marked before duplicating so the flag is on the node the copies are made from;
			// writeElement then wraps this element's text in CDATA.
			AnalyticsTreeNode vqmReportNode = callActivityData.getChildByName("vqm_report");
			if (vqmReportNode != null) {
				vqmReportNode.setIsCDATA(true);
			}

			if (mCallsBasicDOList.isEmpty()) {
				callActivityData.removeFromParent();
			} else {
				for (int i = 0; i < mCallsBasicDOList.size() - 1; i++) {
					callActivityData.duplicateInParent();
				}

				// Copy i is paired with record i by position, which relies on the call section
				// being the only child of its parent. getCustomValue later consumes the records in
				// the same order, so the removals here match the data each copy receives.
				List<AnalyticsTreeNode> callNodeList = callActivityData.getParent().getChildren();

				for (int i = 0; i < callNodeList.size(); i++) {
					AnalyticsTreeNode callNode = callNodeList.get(i);
					AnalyticsDO callBasicDO = mCallsBasicDOList.get(i);

					// The two arrays are parallel: an empty record value at index j drops the
					// element named at the same index, e.g. an empty videoOutCodec removes
					// videoOut.
					String[] valueNamesArr = { "videoOutCodec", "videoInCodec", "vqmReport" };
					String[] nodeNamesArr = { "videoOut", "videoIn", "vqm_report" };
					for (int j = 0; j < valueNamesArr.length; j++) {
						if (TextUtils.isEmpty(callBasicDO.getValue(valueNamesArr[j]))) {
							AnalyticsTreeNode node = callNode.getChildByName(nodeNamesArr[j]);
							if (node != null) {
								node.removeFromParent();
							} else {
								AndroidLog.w(LOG_TAG, "populateCalls - no " + nodeNamesArr[j] + " element for calls activity data in template");
							}
						}
					}

					if (TextUtils.isEmpty(callBasicDO.getValue("bluetoothDevice"))) {
						// The Bluetooth element is found by its '#5:' template value rather than
						// by element name.
						AnalyticsTreeNode node = callNode.findNodeByTemplateValue("#5:bluetoothDevice");
						if (node != null) {
							node.removeFromParent();
						} else {
							AndroidLog.w(LOG_TAG, "populateCalls - no bluetoothDevice data for calls activity data in template");
						}
					}
				}
			}
		} else {
			AndroidLog.w(LOG_TAG, "populateAccounts - no template for call activity data");
		}
	}

	/**
	 * Resolves templates depth first: a node's attributes, then its text, then its children. This
	 * order lets a section's own '#6:' value set mCurrAccount or mCurrDO before the values inside
	 * it are resolved.
	 */
	private void gatherReportData(AnalyticsTreeNode node) {

		for (AnalyticsAttributeData attr : node.getAttributesList()) {
			String value = getData(attr.getTemplateValue());
			attr.setRealValue(value);
		}

		// Nodes without template text get no real data, so writeElement writes no text for them.
		if (!TextUtils.isEmpty(node.getTemplateData())) {
			String value = getData(node.getTemplateData());
			node.setRealData(value);
		}

		for (AnalyticsTreeNode childNode : node.getChildren()) {
			gatherReportData(childNode);
		}
	}

	/**
	 * Resolves one template value. Empty input gives an empty string, and values not starting with
	 * '#' are returned unchanged; '#N:payload' is dispatched on N. For '#6:CallInfo_ActivityData'
	 * the split gives ['6', 'CallInfo_ActivityData'] and getCustomValue gets the second part. Only
	 * the text between the first and second colon is used as payload, and an N outside 1 to 6
	 * leaves the value unchanged.
	 */
	private String getData(String value) {
		String s;
		if (TextUtils.isEmpty(value)) {
			s = "";
		} else {
			s = value;

			if (value.startsWith("#")) {
				if (!value.contains(":")) {
					AndroidLog.e(LOG_TAG, "getData: value " + value + " is not formatted good");
					s = value + " (value_not_good_formatted:no ':' in " + value + ")";
				} else {
					String[] arr = value.substring(1).split(":");

					int getMethod;
					try {
						getMethod = Integer.parseInt(arr[0]);
					} catch (NumberFormatException e) {
						AndroidLog.e(LOG_TAG, "getData: error parsing integer: /'" + arr[0] + "/' from " + value);
						// Format errors are returned inside the report text, so a bad template
						// value shows up in the output rather than stopping the report.
						return value + " (value_not_good_formatted:error parsing integer " + arr[0] + ")";
					}

					if (getMethod == GET_METHOD_REFLECTION) {
						s = getReflectionValue(value, arr[1]);
					} else if (getMethod == GET_METHOD_APP_SETTINGS) {
						s = getSettingValue(value, arr[1]);
					} else if (getMethod == GET_METHOD_ACC_SETTINGS) {
						s = getAccSettingValue(value, arr[1]);
					} else if (getMethod == GET_METHOD_DB_VALUE) {
						s = getDatabaseValue(value, arr[1]);
					} else if (getMethod == GET_METHOD_HM_VALUE) {
						s = getDBObjectValue(value, arr[1]);
					} else if (getMethod == GET_METHOD_CUSTOM) {
						s = getCustomValue(value, arr[1]);
					}
				}

			}
		}

		return s;
	}

	/**
	 * Calls a public static no-argument method named by its full class path and returns the result
	 * as text; a null result becomes 'null' through string concatenation. A reflection failure is
	 * logged and handed to recoverFromReflectionError, and 'error' is returned when that gives
	 * nothing.
	 */
	private String getReflectionValue(String value, String methodPath) {
		String retVal = "invalid_value";

		if (!methodPath.contains(".")) {
			AndroidLog.e(LOG_TAG, "getReflectionValue: Unexpected case, invalid method path " + methodPath);
			retVal = "error";
		} else {
			// The last dot-separated segment is the method name and the rest is the class. For
			// example, "com.lanvino.common.util.Utils.getFullVersion" gives class
			// "com.lanvino.common.util.Utils" and method "getFullVersion".
			String[] arrRef = methodPath.split("\\.");

			String methodName = arrRef[arrRef.length - 1];
			String className = methodPath.replace("." + methodName, "");

			String exception = null;
			try {
				Method method = Class.forName(className).getMethod(methodName);
				retVal = "" + method.invoke(null);
			} catch (NoSuchMethodException e) {
				exception = "NoSuchMethodException";
			} catch (ClassNotFoundException e) {
				exception = "ClassNotFoundException";
			} catch (IllegalAccessException e) {
				exception = "IllegalAccessException";
			} catch (IllegalArgumentException e) {
				exception = "IllegalArgumentException";
			} catch (InvocationTargetException e) {
				exception = "InvocationTargetException";
			}

			if (!TextUtils.isEmpty(exception)) {
				AndroidLog.e(LOG_TAG, "getReflectionValue: " + exception + " for '" + value + "' className=" + className + " methodName=" + methodName);
				retVal = recoverFromReflectionError(className, methodName);
				if (TextUtils.isEmpty(retVal)) {
					retVal = "error";
				}
			}
		}

		return retVal;
	}

	/**
	 * Falls back to direct calls for a fixed set of Utils methods and returns null for any other
	 * class or method; 'getDeviceId' is answered by getHashedDeviceId.
	 */
	private String recoverFromReflectionError(String className, String methodName) {

		AndroidLog.d(LOG_TAG, "recoverFromReflectionError className=" + className + " methodName=" + methodName);

		String retVal = null;
		if (TextUtils.equals(className, "com.lanvino.common.util.Utils")) {
			if (TextUtils.equals(methodName, "getDeviceManufacturerAndModel")) {
				retVal = Utils.getDeviceManufacturerAndModel();
			} else if (TextUtils.equals(methodName, "getDeviceId")) {
				retVal = Utils.getHashedDeviceId();
			} else if (TextUtils.equals(methodName, "getFullVersion")) {
				retVal = Utils.getFullVersion();
			} else if (TextUtils.equals(methodName, "getApiLevel")) {
				retVal = String.valueOf(Utils.getApiLevel());
			} else if (TextUtils.equals(methodName, "isMobileNetworkEnabled")) {
				retVal = String.valueOf(Utils.isMobileNetworkEnabled());
			}
		}

		if (TextUtils.isEmpty(retVal)) {
			AndroidLog.d(LOG_TAG, "recoverFromReflectionError - unsuccessful");
		} else {
			AndroidLog.d(LOG_TAG, "recoverFromReflectionError - successful value=" + retVal);
		}

		return retVal;
	}

	/**
	 * Looks up an application setting by enum constant name and returns the string form of its
	 * current value.
	 */
	private String getSettingValue(String value, String settingName) {
		String retVal;
		ESetting setting = ESetting.valueOf(settingName);

		if (setting == null) {
			AndroidLog.e(LOG_TAG, "getSettingsValue: Unexpected case, no setting for " + settingName);
			retVal = value + "(error: no setting '" + settingName + "')";
		} else if (setting.getType() == null) {
			AndroidLog.e(LOG_TAG, "getSettingsValue: Unexpected case, no type for setting " + settingName);
			retVal = value + "(error: no type defined for setting '" + settingName + "')";
		} else {
			retVal = (mSettingsCtrl.getSettingValue(setting)).toString();
		}

		return retVal;
	}

	/**
	 * Returns a setting of mCurrAccount, with some names given derived values. EncryptAudio maps
	 * to a label, None when no case matches. SipTransport under AUTO reports the transport
	 * actually in use, and the two keep-alive names report whether the interval is positive. Other
	 * names go through the generic lookup by EAccSetting constant name.
	 */
	@SuppressLint("DefaultLocale")
	private String getAccSettingValue(String value, String accSettingName) {
		String retVal;
		if (mCurrAccount == null) {
			AndroidLog.e(LOG_TAG, "getAccSettingValue: Unexpected case, no account to get " + accSettingName);
			retVal = value + "(error: no account to get '" + accSettingName + "')";
		} else {
			if (TextUtils.equals(accSettingName, "EncryptAudio")) {
				retVal = "None";
				EEncryptAudio encryptAudio = mCurrAccount.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
				if (encryptAudio == EEncryptAudio.Optionally) {
					retVal = "Option";
				} else if (encryptAudio == EEncryptAudio.Always) {
					retVal = "Always";
				} else if (encryptAudio == EEncryptAudio.BestEffort) {
					retVal = "BestEffort";
				}

				// Returns at once so the generic lookup below is not applied to EncryptAudio.
				return retVal;
			} else if (TextUtils.equals(accSettingName, "SipTransport")) {
				ESipTransportType sipTransportType = mCurrAccount.getEnum(EAccSetting.SipTransport, ESipTransportType.class);
				// Only AUTO is translated; an explicit transport falls through to the generic
				// lookup below.
				if (sipTransportType == ESipTransportType.AUTO) {
					// actual transport type: 4 is TLS, 3 is TCP, anything else is UDP
					if (mCurrAccount.getActualTransportType() == 4) {
						return "TLS";
					} else if (mCurrAccount.getActualTransportType() == 3) {
						return "TCP";
					} else {
						return "UDP";
					}
				}
			} else if (TextUtils.equals(accSettingName, "IsKeepAliveWifi")) {
				int keepAlive = mCurrAccount.getInt(EAccSetting.KeepAliveWifi);
				if (keepAlive > 0) {
					return "true";
				} else {
					return "false";
				}
			} else if (TextUtils.equals(accSettingName, "IsKeepAlive3G")) {
				int keepAlive = mCurrAccount.getInt(EAccSetting.KeepAlive3G);
				if (keepAlive > 0) {
					return "true";
				} else {
					return "false";
				}
			}

			EAccSetting accSetting;
			try {
				// valueOf throws IllegalArgumentException for an unknown name, which becomes an
				// error string in the report.
				accSetting = EAccSetting.valueOf(accSettingName);
			} catch (IllegalArgumentException e) {
				AndroidLog.e(LOG_TAG, "getAccSettingValue: Unexpected case, no account setting for " + accSettingName);
				retVal = value + "(error: no account setting '" + accSettingName + "')";
				return retVal;
			}

			if (accSetting.getType() == null) {
				AndroidLog.e(LOG_TAG, "getAccSettingValue: Unexpected case, no type for account setting " + accSettingName);
				retVal = value + "(error: no type defined for account setting '" + accSettingName + "')";
			} else {
				// The stored setting is cast to SimpleSettingValue and its string form is used.
				retVal = ((SimpleSettingValue) mCurrAccount.getAccountSettings().get(accSetting)).toString();
			}
		}

		return retVal;
	}

	/**
	 * Reads one column value through an expression of the form 'table.column where conditions'.
	 * Conditions joined by 'and' or 'or' have their right-hand values moved into selection
	 * arguments and replaced by '?'. For example 'calls.duration where id=7 and type=2' queries
	 * column duration of table calls with the clause 'id=? and type=?' and arguments ['7', '2'].
	 */
	private String getDatabaseValue(String value, String expression) {
		String retVal;
		if (!expression.contains(" where ")) {
			retVal = value + " (error, no where part)";
			AndroidLog.e(LOG_TAG, "getDatabaseValue: Unexpected case, expression has no where part: " + value);
		} else {
			String[] arr = expression.split(" where ");
			String path = arr[0];
			String wherePart = arr[1];

			if (path.contains(".")) {
				String[] pathArr = path.split("\\.");
				String table = pathArr[0];
				String columnName = pathArr[1];

				// case-insensitive split on the logical operators
				String delims = "(?i)\\s+(?:and|or)\\s+";

				String[] conditionsArr = wherePart.split(delims);

				String[] selectionArgs = new String[conditionsArr.length];
				int i = 0;
				for (String condition : conditionsArr) {
					// Splitting on a comparison operator leaves the value at index 1; a condition
					// with no operator is reported as malformed.
					String[] conditionArr = condition.trim().split("=|<>|<|>|!=");
					if (conditionArr.length < 2) {
						retVal = value + " (error, where part not well formated)";
						AndroidLog.e(LOG_TAG, "getDatabaseValue: Unexpected case, where part not well formated " + value);
						return retVal;
					}
					selectionArgs[i++] = conditionArr[1];
					// replaceFirst runs over the clause in condition order, so each '?' lines up
					// with its argument.
					wherePart = wherePart.replaceFirst(conditionArr[1], "?");
				}

				retVal = mDbHelper.getValueFromDB(table, columnName, wherePart, selectionArgs);
			} else {
				retVal = value + " (error, path not well formated)";
				AndroidLog.e(LOG_TAG, "getDatabaseValue: Unexpected case, path not well formated " + value);
			}
		}

		return retVal;
	}

	/**
	 * Returns the named value of the current database object, or an empty string when it has none.
	 */
	private String getDBObjectValue(String value, String selection) {
		String retVal;
		if (mCurrDO == null) {
			retVal = value + "(error: no DB object to get '" + selection + "')";
		} else {
			retVal = mCurrDO.getValue(selection);
			if (retVal == null) {
				retVal = "";
			}
		}

		return retVal;
	}

	/**
	 * Computes values that need code of their own, plus four section markers that advance through
	 * the lists filled by populateAccounts and populateCalls. Each marker call takes the next item
	 * and makes it current. When a list is empty the cursor is set to null, so the section's
	 * lookups report errors instead of reusing the previous item.
	 */
	private String getCustomValue(String value, String cValue) {
		String retVal;
		if (TextUtils.equals(cValue, "endTime")) {
			retVal = GenericAnalyticsController.getDateString(new Date());
		} else if (TextUtils.equals(cValue, "deviceLanguage")) {
			retVal = Locale.getDefault().getLanguage();
		} else if (TextUtils.equals(cValue, "timezone")) {
			// The 'Z' pattern gives an offset such as +0530; only its first three characters are
			// kept, so that offset yields UTC+05:00.
			SimpleDateFormat sdfTimeZone = new SimpleDateFormat("Z", Locale.getDefault());
			String timeZone = sdfTimeZone.format(new Date());
			retVal = "UTC" + timeZone.substring(0, 3) + ":00";
		} else if (TextUtils.equals(cValue, "directoryConfiguration")) {
			// True only when LDAP is enabled and the LDAP feature setting is on.
			retVal = String.valueOf((!(mSettingsCtrl.ldapEnabled() && mSettingsCtrl.getBool(ESetting.FeatureLdap))) ? false : true);
		} else if (TextUtils.equals(cValue, "runInBackground")) {
			boolean inBatterySaver = mAccSettingsCtrl.getInBatterySaver();
			// Reported as the inverse of the battery saver state.
			retVal = String.valueOf((inBatterySaver) ? false : true);
		} else if (TextUtils.equals(cValue, "clientPublicIpAddress")) {
			retVal = getLocalIpAddress();
		} else if (TextUtils.equals(cValue, "SipAccountInfo_SettingsData")) {
			if (mSipAccountsList.size() > 0) {
				mCurrAccount = mSipAccountsList.get(0);
				mSipAccountsList.remove(0);
				retVal = mCurrAccount.getStr(EAccSetting.Nickname);
			} else {
				mCurrAccount = null;
				retVal = value + " (error: no account)";
				AndroidLog.e(LOG_TAG, "getCustomValue: Unexpected case, no sip account for " + value);
			}
		} else if (TextUtils.equals(cValue, "XmppAccountInfo_SettingsData")) {
			if (mXmppAccountsList.size() > 0) {
				mCurrAccount = mXmppAccountsList.get(0);
				mXmppAccountsList.remove(0);
				retVal = mCurrAccount.getStr(EAccSetting.Nickname);
			} else {
				mCurrAccount = null;
				retVal = value + " (error: no account)";
				AndroidLog.e(LOG_TAG, "getCustomValue: Unexpected case, no xmpp account for " + value);
			}
		} else if (TextUtils.equals(cValue, "AccountInfo_ActivityData")) {
			if (mAllAccountsNicksList.size() > 0) {
				retVal = mAllAccountsNicksList.get(0);
				mAllAccountsNicksList.remove(0);
				// The nickname also selects the account activity object for the current user.
				mCurrDO = mDbHelper.getAccountDO(retVal, mUserName);
			} else {
				mCurrDO = null;
				retVal = value + " (error: no account)";
				AndroidLog.e(LOG_TAG, "getCustomValue: Unexpected case, no account for " + value);
			}
		} else if (TextUtils.equals(cValue, "CallInfo_ActivityData")) {
			if (mCallsBasicDOList.size() > 0) {
				mCurrDO = mCallsBasicDOList.get(0);
				mCallsBasicDOList.remove(0);
				// The basic record only supplies the id; the full call object loaded by it becomes
				// current, and its account id gives a label such as acc_3 for accountId 3.
				mCurrDO = mDbHelper.getCallDO(mCurrDO.getValue("id"));
				retVal = "acc_" + mCurrDO.getValue("accountId");
			} else {
				mCurrDO = null;
				retVal = value + " (error: no call)";
				AndroidLog.e(LOG_TAG, "getCustomValue: Unexpected case, no call for " + value);
			}
		} else if (TextUtils.equals(cValue, "numContacts")) {
			int number = mCtrl.getContactsCtrl().getEvents().getNumberOfContacts();
			retVal = String.valueOf(number);
		} else if (TextUtils.equals(cValue, "numContactsWithPresence")) {
			int number = mCtrl.getBuddyCtrl().getEvents().getNumberOfContactsWithPresence();
			retVal = String.valueOf(number);
		} else {
			AndroidLog.w(LOG_TAG, "getCustomValue: custom value '" + cValue + "' not implemented");
			retVal = value + "(not implemented)";
		}

		return retVal;
	}

	/**
	 * Replays one tree node and its subtree as SAX events: start tag with resolved attribute
	 * values, text, children, end tag. Attributes are passed as null when there are none. A
	 * SAXException is logged and stops the output of this node's remaining text, children and end
	 * tag.
	 */
	private void writeElement(TransformerHandler tHandler, AnalyticsTreeNode reportTree) {

		try {
			AttributesImpl fieldAttrs = null;
			if (!reportTree.getAttributesList().isEmpty()) {
				fieldAttrs = new AttributesImpl();
				for (AnalyticsAttributeData attribute : reportTree.getAttributesList()) {
					fieldAttrs.addAttribute("", "", attribute.getName(), "", attribute.getRealValue());
				}
			}

			tHandler.startElement("", "", reportTree.getElementName(), fieldAttrs);

			// Text is written only when resolution produced some; CDATA nodes have their text
			// wrapped so the serializer does not escape it.
			if (!TextUtils.isEmpty(reportTree.getRealData())) {
				if (reportTree.isCDATA()) {
					tHandler.startCDATA();
				}
				char[] realDataChArr = reportTree.getRealData().toCharArray();
				tHandler.characters(realDataChArr, 0, realDataChArr.length);
				if (reportTree.isCDATA()) {
					tHandler.endCDATA();
				}
			}

			for (AnalyticsTreeNode child : reportTree.getChildren()) {
				writeElement(tHandler, child);
			}

			tHandler.endElement("", "", reportTree.getElementName());
		} catch (SAXException e) {
			AndroidLog.e(LOG_TAG, "writeElement error: ", e);
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address found on the device's network interfaces, 'no
	 * IP' if there is none, or an error text if the interfaces cannot be listed.
	 */
	private String getLocalIpAddress() {

		String ipAddress = "no IP";

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						ipAddress = inetAddress.getHostAddress().toUpperCase(Locale.CANADA);
						return ipAddress;
					}
				}
			}
		} catch (SocketException ex) {
			AndroidLog.e(LOG_TAG, "getLocalIpAddress error - " + ex.getMessage());
			ipAddress = "error: " + ex.getMessage();
		}

		return ipAddress;
	}
}
