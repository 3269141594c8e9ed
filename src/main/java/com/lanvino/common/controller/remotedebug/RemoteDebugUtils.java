/*
 * Static helpers, never instantiated, that collect diagnostics from the controller's
 * sub-controllers, Android system services, /proc and the file system. Most format their result as
 * one text section opened by heading() and closed by NL, so sections can be concatenated into one
 * console reply; getDtmfTypeString only names a DTMF type. Where a lookup yields nothing or a
 * handled failure, a placeholder such as "None", "unknown" or "Not connected" is written instead.
 * readFile differs: it pushes a file's content to the console itself, in chunks through
 * IRemoteDebugCtrlActions, and throws RemoteDebugException when reading fails.
 */
package com.lanvino.common.controller.remotedebug;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.RecordingUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the text sections the remote debug commands send to the Help Desk console. Each section
 * starts with a new line and a heading and ends with a new line.
 */
public class RemoteDebugUtils {

	/**
	 * Every line end comes from RemoteDebugConstants.NEW_LINE, so all sections share one line
	 * separator.
	 */
	private static final String NL = RemoteDebugConstants.NEW_LINE;
	/**
	 * readFile sends at most this many chars per sendResponse, so a 40,000-char file needs at
	 * least three responses.
	 */
	private static final int READ_CHUNK = 16 * 1024;
	/**
	 * Locale.US keeps the digits ASCII under any device locale; the device's default time zone
	 * applies. Shared by every dated line here.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private RemoteDebugUtils() {
	}

	/**
	 * heading("CPU") yields NL + "CPU:" + NL; since every section also ends with NL, two
	 * concatenated sections are separated by a blank line.
	 */
	private static String heading(String title) {
		return NL + title + ":" + NL;
	}

	private static ISettingsCtrlActions settings(IController controller) {
		return controller.getSettingsCtrl().getEvents();
	}

	/* ---------------- app ---------------- */

	/** The installed version and whether a store app can take the update. */
	public static String checkBriaUpdate(Context context) {
		StringBuilder sb = new StringBuilder(heading("Update"));
		PackageManager pm = context.getPackageManager();
		try {
			// getPackageInfo throws a checked NameNotFoundException, so the version falls back to
			// "unknown" instead of failing the section.
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			sb.append("Installed version: ").append(info.versionName).append(" (").append(info.versionCode).append(")").append(NL);
		} catch (PackageManager.NameNotFoundException e) {
			sb.append("Installed version: unknown").append(NL);
		}
		boolean store;
		// Only whether the package com.android.vending is installed is tested; the result picks
		// which of the two hint lines is written.
		try {
			pm.getPackageInfo("com.android.vending", 0);
			store = true;
		} catch (PackageManager.NameNotFoundException e) {
			store = false;
		}
		sb.append(store ? "The store app is installed; use \"app update execute\" to open the app's store page."
				: "No store app is installed; the update can only be taken from the web store.").append(NL);
		return sb.toString();
	}

	public static String getAppPurchasesString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("Purchases"));
		IBillingCtrlActions billing = controller.getBillingCtrl().getEvents();
		// A null answer means billing support is not known yet and prints as "unknown".
		Boolean supported = billing.isBillingSupported();
		sb.append("Billing supported: ").append(supported == null ? "unknown" : supported.toString()).append(NL);
		// One line per EBillingItem constant, so a new constant appears here without changes.
		for (EBillingItem item : EBillingItem.values()) {
			sb.append(item.name()).append(": ").append(billing.isPurchased(item) ? "purchased" : "not purchased").append(NL);
		}
		return sb.toString();
	}

	public static String getLicenseInfoString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("License"));
		// The license type comes from LicenseUtil directly, while the licensed flag is asked of
		// the license controller.
		sb.append("Type: ").append(LicenseUtil.getAppBaseLicenseType().getLicenseTypeString()).append(NL);
		ILicenseCtrlActions license = controller.getLicenseCtrl().getEvents();
		sb.append("Licensed: ").append(license.isLicensed()).append(NL);
		return sb.toString();
	}

	/* ---------------- accounts and provisioning ---------------- */

	public static String getAccountString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("Accounts"));
		IAccountsCtrlActions accounts = controller.getAccountsCtrl().getEvents();
		List<Account> list = accounts.getAccounts();
		// An empty list gets the "No accounts" line and the loop then adds nothing.
		if (list.isEmpty()) {
			sb.append("No accounts").append(NL);
		}
		for (Account account : list) {
			// One line per account in the form "nickname (type) user@domain enabled, status", with
			// ", primary" added for the primary account.
			sb.append(account.getStr(EAccSetting.Nickname)).append(" (").append(account.getType()).append(") ")
					.append(account.getStr(EAccSetting.UserName)).append("@").append(account.getStr(EAccSetting.Domain))
					.append(account.isEnabled() ? " enabled, " : " disabled, ").append(account.getAccountStatus())
					.append(accounts.isPrimaryAccount(account) ? ", primary" : "").append(NL);
		}
		return sb.toString();
	}

	public static String getAccountsFailedRegistrationsString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("Failed registrations"));
		IAccountsCtrlActions accounts = controller.getAccountsCtrl().getEvents();
		int failed = 0;
		for (Account account : accounts.getAccounts()) {
			// Only a positive error code counts as failed; zero or negative codes are skipped, and
			// "None" is written when no account qualifies.
			if (account.getRegistrationErrorCode() > 0) {
				failed++;
				sb.append(account.getStr(EAccSetting.Nickname)).append(": ").append(account.getRegistrationErrorCode())
						.append(" ").append(account.getRegistrationErrorMessage()).append(NL);
			}
		}
		if (failed == 0) {
			sb.append("None").append(NL);
		}
		return sb.toString();
	}

	public static String getNatTraversalMethodString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("NAT traversal"));
		IAccountsCtrlActions accounts = controller.getAccountsCtrl().getEvents();
		for (Account account : accounts.getAccounts()) {
			// The raw NatTraversalStrategy value is appended as-is; StringBuilder prints a null
			// value as "null".
			sb.append(account.getStr(EAccSetting.Nickname)).append(": ")
					.append(account.getAccountSettings().get(EAccSetting.NatTraversalStrategy)).append(NL);
		}
		return sb.toString();
	}

	public static String getProvisioningString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("Provisioning"));
		ISettingsCtrlActions settings = settings(controller);
		// With provisioning off the section ends here, so the provisioning controller is not
		// consulted.
		if (!settings.getBool(ESetting.FeatureProvisioning)) {
			return sb.append("Provisioning is off").append(NL).toString();
		}
		IProvisioningCtrlActions provisioning = controller.getProvisioningCtrl().getEvents();
		String user = settings.getStr(ESetting.ProvisioningUsername);
		sb.append("State: ").append(provisioning.getLoginState()).append(NL);
		sb.append("User: ").append(user).append(NL);
		// The server URL is read with the two-argument getStr, keyed by the provisioning user name
		// read just above.
		sb.append("Server: ").append(settings.getStr(user, ESetting.ProvisioningServerUrl)).append(NL);
		return sb.toString();
	}

	public static String getProvisioningUpdateString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("Provisioning update"));
		ISettingsCtrlActions settings = settings(controller);
		if (!settings.getBool(ESetting.FeatureProvisioning)) {
			return sb.append("Provisioning is off").append(NL).toString();
		}
		String user = settings.getStr(ESetting.ProvisioningUsername);
		sb.append("Refresh URL: ").append(settings.getStr(user, ESetting.ProvisioningRefreshUrl)).append(NL);
		sb.append("Refresh time: ").append(settings.getStr(user, ESetting.ProvisioningRefreshTimeValue)).append(NL);
		// Only the error code's name is printed, not the message set on the ProvisioningError.
		ProvisioningError error = controller.getProvisioningCtrl().getEvents().getLastProvisioningError();
		sb.append("Last error: ").append(error == null ? "none" : error.getError().name()).append(NL);
		return sb.toString();
	}

	public static String getDtmfTypeString(EDtmfType dtmfType) {
		// Checked before the switch, since switching on a null enum throws NullPointerException.
		if (dtmfType == null) {
			return "unknown";
		}
		switch (dtmfType) {
			case RFC:
				return "RFC 2833";
			case INBAND:
				return "In-band";
			case SIP:
				return "SIP INFO";
			// Any other constant prints its enum name.
			default:
				return dtmfType.name();
		}
	}

	public static String getQualityOfServiceString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("Quality of service"));
		ISettingsCtrlActions settings = settings(controller);
		sb.append("QoS: ").append(settings.getBool(ESetting.Qos) ? "on" : "off").append(NL);
		// The four DSCP values are printed whether QoS is on or off.
		sb.append("DSCP SIP: ").append(settings.getInt(ESetting.QosSipDscpValue))
				.append(", RTP: ").append(settings.getInt(ESetting.QosRtpDscpValue))
				.append(", audio: ").append(settings.getInt(ESetting.QosAudioDscpValue))
				.append(", video: ").append(settings.getInt(ESetting.QosVideoDscpValue)).append(NL);
		return sb.toString();
	}

	/* ---------------- calls ---------------- */

	private static String callStatus(int status) {
		// Status 0, 1 and 2 get words; any other value prints raw, e.g. 5 becomes "status 5".
		switch (status) {
			case 0:
				return "incoming";
			case 1:
				return "outgoing";
			case 2:
				return "missed";
			default:
				return "status " + status;
		}
	}

	public static String callHistoryString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("Call history"));
		ICommLogCtrlEvents commLog = controller.getLocalCommLogCtrl().getEvents();
		List<CallLogDataObject> calls = commLog.getAllCallLogs();
		// A null list is treated like an empty one.
		if (calls == null || calls.isEmpty()) {
			return sb.append("No calls").append(NL).toString();
		}
		for (CallLogDataObject call : calls) {
			// getTime is formatted as epoch milliseconds; " recorded" is added only when the
			// recording file name is non-empty, giving lines that end like "outgoing 5551234 (65
			// s) recorded".
			sb.append(DATE_FORMAT.format(new Date(call.getTime()))).append(" ").append(callStatus(call.getCallStatus()))
					.append(" ").append(call.getNumber()).append(" (").append(call.getDuration()).append(" s)")
					.append(call.getRecordingFile() != null && call.getRecordingFile().length() > 0 ? " recorded" : "")
					.append(NL);
		}
		return sb.toString();
	}

	public static String listOfRecordedCallsString() {
		StringBuilder sb = new StringBuilder(heading("Recorded calls"));
		// listFiles returns null when the folder is missing, not a directory or unreadable, which
		// prints "None" like an empty folder; files are listed in the order listFiles gives,
		// unsorted.
		File[] files = new File(RecordingUtils.getRecordingFolder()).listFiles();
		if (files == null || files.length == 0) {
			return sb.append("None").append(NL).toString();
		}
		for (File file : files) {
			sb.append(file.getName()).append(" ").append(file.length()).append(" bytes ")
					.append(DATE_FORMAT.format(new Date(file.lastModified()))).append(NL);
		}
		return sb.toString();
	}

	/**
	 * Shared by the current-calls and last-call sections; the hold and conference parts appear
	 * only when their flag is true.
	 */
	private static void appendCall(StringBuilder sb, CallData call) {
		sb.append("Call ").append(call.getCallId()).append(" ").append(call.getRemoteUri())
				.append(", account ").append(call.getAccountNickname())
				.append(", state ").append(call.getCallState())
				.append(call.getOnHold() ? ", on hold" : "")
				.append(call.getRemoteHold() ? ", on remote hold" : "")
				.append(call.getInConference() ? ", in conference" : "")
				.append(", audio ").append(call.getAudioMediaStatus())
				.append(call.getIsAudioEncrypted() ? " encrypted" : " not encrypted")
				.append(", status ").append(call.getStatusCode()).append(NL);
	}

	public static String getCallAudioPropertiesString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("Current calls"));
		ArrayList<CallData> calls = controller.getPhoneCtrl().getEvents().getCallListCopy();
		// Null or empty both print "No calls".
		if (calls == null || calls.isEmpty()) {
			return sb.append("No calls").append(NL).toString();
		}
		for (CallData call : calls) {
			appendCall(sb, call);
		}
		return sb.toString();
	}

	public static String getLastCallString(IController controller) {
		StringBuilder sb = new StringBuilder(heading("Last call"));
		CallData call = controller.getPhoneCtrl().getEvents().getLastCall();
		if (call == null) {
			return sb.append("None").append(NL).toString();
		}
		appendCall(sb, call);
		// The start line appears only for a positive start time, and talk time only when answer
		// and disconnect times are both positive; the millisecond difference is truncated, so
		// 65,900 ms prints as 65 s.
		if (call.getCallStartTimestamp() > 0) {
			sb.append("Started ").append(DATE_FORMAT.format(new Date(call.getCallStartTimestamp())));
			if (call.getCallDisconnectTimestamp() > 0 && call.getCallAnswerTimestamp() > 0) {
				sb.append(", talked ").append((call.getCallDisconnectTimestamp() - call.getCallAnswerTimestamp()) / 1000).append(" s");
			}
			sb.append(NL);
		}
		return sb.toString();
	}

	public static String getAudioOutputString(IController controller, Context context) {
		StringBuilder sb = new StringBuilder(heading("Audio output"));
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) {
			return sb.append("No audio service").append(NL).toString();
		}
		// Checks run in a fixed order, Bluetooth SCO first, then speaker and wired headset; when
		// none reports on, Earpiece is assumed rather than measured.
		String output = am.isBluetoothScoOn() ? "Bluetooth" : am.isSpeakerphoneOn() ? "Speaker"
				: am.isWiredHeadsetOn() ? "Wired headset" : "Earpiece";
		sb.append("Output: ").append(output).append(NL);
		// getMode is printed as the raw AudioManager mode int.
		sb.append("Mode: ").append(am.getMode()).append(", microphone ").append(am.isMicrophoneMute() ? "muted" : "on").append(NL);
		sb.append("Voice call volume: ").append(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)).append("/")
				.append(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)).append(NL);
		return sb.toString();
	}

	/* ---------------- platform ---------------- */

	public static String getPlatformInfoString() {
		return heading("Platform") + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (API " + Build.VERSION.SDK_INT + ")" + NL;
	}

	/**
	 * Reads the whole file into memory line by line, ending every line with NL; any IOException, a
	 * missing file included, gives null, and the reader is closed in finally either way.
	 */
	private static String readSmallFile(String path) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append(NL);
			}
			return sb.toString();
		} catch (IOException e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	public static String getCpuLoadString() {
		StringBuilder sb = new StringBuilder(heading("CPU"));
		sb.append("Processors: ").append(Runtime.getRuntime().availableProcessors()).append(NL);
		String load = readSmallFile("/proc/loadavg");
		// A read load string already ends with NL, so only the placeholder adds its own.
		sb.append("Load average: ").append(load == null ? "not readable" + NL : load);
		return sb.toString();
	}

	public static String getMemoryInfoString() {
		Runtime rt = Runtime.getRuntime();
		// Used heap is total minus free, in whole KB: 8,500,000 bytes used gives 8300 KB after the
		// integer division by 1024.
		return heading("Memory") + "Heap used: " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " KB of "
				+ rt.totalMemory() / 1024 + " KB, max " + rt.maxMemory() / 1024 + " KB" + NL;
	}

	public static String getMemoryDetailsInfoString(Context context) {
		// Starts from the memory section, so the device figures are appended under the same
		// "Memory" heading without one of their own.
		StringBuilder sb = new StringBuilder(getMemoryInfoString());
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			sb.append("Device: ").append(mi.availMem / 1024).append(" KB free of ").append(mi.totalMem / 1024)
					.append(" KB, low memory ").append(mi.lowMemory).append(NL);
			// getMemoryClass is this app's heap limit in MB.
			sb.append("App memory class: ").append(am.getMemoryClass()).append(" MB").append(NL);
		}
		return sb.toString();
	}

	/** The processes this app can see (on recent Android, its own). */
	public static String listOfRunningProcessesString() {
		StringBuilder sb = new StringBuilder(heading("Processes"));
		File[] entries = new File("/proc").listFiles();
		List<String> lines = new ArrayList<String>();
		if (entries != null) {
			for (File entry : entries) {
				// Only all-digit entries of /proc are process ids; each one's cmdline separates
				// arguments by NUL characters, which become spaces, and an empty or unreadable
				// cmdline drops the process.
				if (entry.getName().matches("\\d+")) {
					String cmdline = readSmallFile(entry.getPath() + "/cmdline");
					if (cmdline != null && cmdline.trim().length() > 0) {
						lines.add(entry.getName() + " " + cmdline.replace('\0', ' ').trim());
					}
				}
			}
		}
		// When nothing could be read, the app's own pid is listed so the section is never empty.
		if (lines.isEmpty()) {
			lines.add(Process.myPid() + " (this app)");
		}
		// Sorted as strings, so "100 ..." comes before "20 ...".
		Collections.sort(lines);
		for (String line : lines) {
			sb.append(line).append(NL);
		}
		return sb.toString();
	}

	/* ---------------- network ---------------- */

	public static String getConnectionTypeString(Context context) {
		StringBuilder sb = new StringBuilder(heading("Connection"));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null ConnectivityManager, no active network, or one not connected all print "Not
		// connected".
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return sb.append("Not connected").append(NL).toString();
		}
		sb.append(info.getTypeName());
		// The subtype is added only when non-empty, e.g. "MOBILE LTE".
		if (info.getSubtypeName() != null && info.getSubtypeName().length() > 0) {
			sb.append(" ").append(info.getSubtypeName());
		}
		return sb.append(info.isRoaming() ? ", roaming" : "").append(NL).toString();
	}

	public static String getNetworksInfoString(IController controller, Context context) {
		StringBuilder sb = new StringBuilder(heading("Networks"));
		// The app's own view of connectivity from the network controller comes first, then the
		// state of each network the system lists.
		sb.append("App connection: ").append(controller.getNetworkCtrl().getEvents().getConnectionStatus()).append(NL);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			for (NetworkInfo info : cm.getAllNetworkInfo()) {
				sb.append(info.getTypeName()).append(": ").append(info.getState()).append(NL);
			}
		}
		return sb.toString();
	}

	public static String getNetworkInterfacesString() {
		StringBuilder sb = new StringBuilder(heading("Network interfaces"));
		try {
			// Any exception, including one from a null interface enumeration, ends the section
			// with "Not readable", keeping lines already written.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Interfaces that are down are skipped; each up one gets a single line with all
				// its addresses, IPv4 and IPv6 alike.
				if (!intf.isUp()) {
					continue;
				}
				sb.append(intf.getName()).append(":");
				for (InetAddress address : Collections.list(intf.getInetAddresses())) {
					sb.append(" ").append(address.getHostAddress());
				}
				sb.append(NL);
			}
		} catch (Exception e) {
			sb.append("Not readable: ").append(e.getMessage()).append(NL);
		}
		return sb.toString();
	}

	public static String getNetworkUsageString() {
		// TrafficStats counts bytes for this app's uid since boot and returns -1 (UNSUPPORTED)
		// where the device does not track them.
		int uid = Process.myUid();
		return heading("Network usage") + "Received: " + TrafficStats.getUidRxBytes(uid) + " bytes, sent: "
				+ TrafficStats.getUidTxBytes(uid) + " bytes" + NL;
	}

	public static String getWifiNetworkParametersString(Context context) {
		StringBuilder sb = new StringBuilder(heading("Wi-Fi"));
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		// A network id of -1 means the device is not associated with any Wi-Fi network.
		if (info == null || info.getNetworkId() == -1) {
			return sb.append("Not connected").append(NL).toString();
		}
		sb.append("SSID: ").append(info.getSSID()).append(", RSSI: ").append(info.getRssi()).append(" dBm, link speed: ")
				.append(info.getLinkSpeed()).append(" Mbps").append(NL);
		return sb.toString();
	}

	/* ---------------- files ---------------- */

	/** Sends the file's content to the console in pieces. */
	public static void readFile(IRemoteDebugCtrlActions remoteDebugController, String fileName) throws RemoteDebugException {
		FileReader reader = null;
		try {
			// FileReader decodes with the platform default charset; each chunk goes out as its own
			// sendResponse, and the loop ends when read returns -1 at end of file.
			reader = new FileReader(fileName);
			char[] buffer = new char[READ_CHUNK];
			int read;
			while ((read = reader.read(buffer)) > 0) {
				remoteDebugController.sendResponse(new String(buffer, 0, read));
			}
		} catch (IOException e) {
			// Any IOException, a missing file included, becomes RemoteDebugException; chunks
			// already sent are not taken back, and the reader is closed in finally.
			throw new RemoteDebugException("Cannot read " + fileName + ": " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}
}
