/*
 * Holds one application context in a static field set by init and answers everything else from it:
 * build and brand facts, device, network and battery state, storage sizes, resources looked up by
 * name, fonts and keyboard handling, contact order and formatting. Many methods dereference the
 * context without a check, so init must run before them; others return a default while it is null.
 * Lookups by name go through getIdentifier, which gives 0 for a missing resource, and callers test
 * for 0 to fall back. Brand checks read getBrandName, so they follow the string resources of the
 * build.
 */
package com.lanvino.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.util.device.Device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Application-wide helpers: the application context, build and device facts, resources looked
 * up by name, fonts, storage and formatting.
 */
public class Utils
{
	private static final String LOG_TAG = "Utils";

	/**
	 * Null until init runs; read by nearly every method below.
	 */
	private static Context sContext;
	/**
	 * Built lazily by getDevice and cleared by init whenever the context is replaced, so it is
	 * rebuilt from the new context.
	 */
	private static Device sDevice;
	private static final SecureRandom sRandom = new SecureRandom();

	/** Contact name display order (1 = first name first, 2 = last name first). */
	public static int mDisplayOrder = 1;
	/**
	 * Set together with mDisplayOrder by initContactOrder and read back only through
	 * getContactSortOrder.
	 */
	private static int mSortOrder = 1;

	// ============== Initialization

	/**
	 * Keeps the application context. When already initialized, a new context replaces the old one
	 * only if force is set.
	 */
	public static synchronized void init(Context context, boolean force) {
		if (context == null)
			return;
		if (sContext == null || force) {
			// The application context is kept rather than the one passed in, so no activity is
			// held by the static field; the given context is used only when it has none.
			Context app = context.getApplicationContext();
			sContext = app != null ? app : context;
			sDevice = null;
		}
	}

	public static boolean isInitialized() {
		return sContext != null;
	}

	public static Context getContext() {
		return sContext;
	}

	public static Resources getResources() {
		return sContext.getResources();
	}

	public static String getPackageName() {
		return sContext.getPackageName();
	}

	/**
	 * The installation can run when the app's own storage can be written: its private files
	 * directory, or before the user unlocks, the device-protected one.
	 */
	public static boolean isValidInstallation(boolean userUnlocked) {
		if (sContext == null)
			return false;
		try {
			// Before the user unlocks only device-protected storage is available, so the check
			// moves to that context; createDeviceProtectedStorageContext needs API 24, and any
			// exception counts as an invalid installation.
			File dir = (userUnlocked ? sContext : sContext.createDeviceProtectedStorageContext()).getFilesDir();
			return dir.isDirectory() && dir.canWrite();
		} catch (Exception e) {
			Log.e(LOG_TAG, "isValidInstallation: " + e);
			return false;
		}
	}

	private static boolean sLibrariesLoaded;

	/**
	 * Loads every native library shipped in the application's native library folder, once.
	 */
	public static synchronized void loadCPLibraries() {
		if (sLibrariesLoaded || sContext == null)
			return;
		// Set before loading, so a library that fails is not retried on a later call.
		sLibrariesLoaded = true;
		String dir = sContext.getApplicationInfo().nativeLibraryDir;
		File[] libs = dir == null ? null : new File(dir).listFiles();
		if (libs == null)
			return;
		for (File lib : libs) {
			String name = lib.getName();
			if (name.startsWith("lib") && name.endsWith(".so")) {
				try {
					// loadLibrary takes the bare name: substring(3, length - 3) strips "lib" and
					// ".so", so "libfoo.so" becomes "foo". Files are loaded in listFiles order,
					// which is not defined.
					System.loadLibrary(name.substring(3, name.length() - 3));
				} catch (Throwable t) {
					Log.e(LOG_TAG, "Unable to load " + name + ": " + t);
				}
			}
		}
	}

	// ============== Build facts

	private static PackageInfo packageInfo() {
		try {
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/** A string resource looked up by name, or the fallback when the build has none. */
	private static String namedString(String name, String fallback) {
		if (sContext == null)
			return fallback;
		int id = getResourceStringId(name);
		// A missing resource gives id 0 and so the fallback.
		return id != 0 ? sContext.getString(id) : fallback;
	}

	public static String getApplicationName() {
		if (sContext == null)
			return "";
		CharSequence label = sContext.getApplicationInfo().loadLabel(sContext.getPackageManager());
		// Falls back to the package name when the label can't be loaded.
		return label != null ? label.toString() : sContext.getPackageName();
	}

	public static String getLongApplicationName() {
		return namedString("long_app_name", getApplicationName());
	}

	public static String getAltApplicationName() {
		return namedString("alt_app_name", getApplicationName());
	}

	public static String getBrandName() {
		return namedString("brand_name", getApplicationName());
	}

	public static String getBaseBrandName() {
		return namedString("base_brand_name", getBrandName());
	}

	public static String getVendorName() {
		return namedString("vendor_name", getBrandName());
	}

	/**
	 * Fallbacks chain down: long_vendor_name, else vendor_name, else brand_name, else the
	 * application label.
	 */
	public static String getLongVendorName() {
		return namedString("long_vendor_name", getVendorName());
	}

	public static String getProjectName() {
		return namedString("project_name", getApplicationName());
	}

	public static String getPlatform() {
		return "Android";
	}

	public static String getVersion() {
		PackageInfo pi = packageInfo();
		// The compiled version name is used when the package info can't be read or has no name.
		return pi != null && pi.versionName != null ? pi.versionName : com.lanvino.voip.BuildConfig.VERSION_NAME;
	}

	public static String getRevision() {
		PackageInfo pi = packageInfo();
		return String.valueOf(pi != null ? pi.versionCode : com.lanvino.voip.BuildConfig.VERSION_CODE);
	}

	/** The version with at most three parts: 3.8.2.1 gives 3.8.2. */
	public static String getVersion3() {
		// split takes a regular expression, hence the escaped dot; versions with fewer than three
		// parts come back whole, so "3.8" stays "3.8".
		String[] parts = getVersion().split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length && i < 3; i++) {
			if (i > 0)
				sb.append('.');
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static String getFullVersion() {
		// Version 3.8.2 with revision 1234 gives "3.8.2.1234".
		return getVersion() + "." + getRevision();
	}

	public static String getBuildType() {
		return com.lanvino.voip.BuildConfig.BUILD_TYPE;
	}

	public static boolean isDebug() {
		return com.lanvino.voip.BuildConfig.DEBUG;
	}

	/** Build date as yyyy-MM-dd, the stamp that the build writes (tools/prepare-android.sh). */
	public static String getBuildDate() {
		return sContext == null ? "" : sContext.getString(com.lanvino.voip.R.string.build_date);
	}

	public static String getBuildJobName() {
		return namedString("build_job_name", "");
	}

	/** The Android SDK level the application was built for. */
	public static String getBuildPlatform() {
		return sContext == null ? "" : String.valueOf(sContext.getApplicationInfo().targetSdkVersion);
	}

	public static String getSdkBuildStamp() {
		return namedString("sdk_build_stamp", "");
	}

	/** A developer run: the installed application is debuggable. */
	public static boolean isEclipse() {
		// Reads the installed application's debuggable flag, which can differ from
		// BuildConfig.DEBUG used by isDebug.
		return sContext != null && (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** Built on a developer machine rather than by the build server (no build job name). */
	public static boolean isEclipseBuild() {
		return getBuildJobName().length() == 0;
	}

	/** Release builds let the user turn logging off. */
	public static boolean canDisableLogs() {
		return !isDebug();
	}

	private static boolean brandStarts(String prefix) {
		// Both sides are lower-cased with Locale.US, so the match ignores case and does not change
		// with the device language.
		return getBrandName().toLowerCase(Locale.US).startsWith(prefix.toLowerCase(Locale.US));
	}

	private static boolean brandContains(String part) {
		return getBrandName().toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
	}

	public static boolean isGoodDynamicsBuild() {
		return brandContains("GoodDynamics");
	}

	public static boolean isAirWatchBuild() {
		return brandContains("AirWatch");
	}

	public static boolean isGenbandAny() {
		return brandStarts("GENBAND");
	}

	public static boolean isRogersAny() {
		return brandStarts("Rogers");
	}

	public static boolean isMetaswitch() {
		return brandStarts("Metaswitch");
	}

	public static boolean isPhytter() {
		return brandStarts("Phytter");
	}

	public static boolean isBofA() {
		return brandStarts("BofA");
	}

	public static boolean isBriaCCS() {
		return brandContains("CCS");
	}

	/**
	 * Text added to crash reports: application, version and device.
	 */
	public static String getHockeyAppCrashDescription() {
		// Two lines: name, full version and build date, then device, Android release and API
		// level.
		return getApplicationName() + " " + getFullVersion() + " (" + getBuildDate() + ")\n"
				+ getDeviceManufacturerAndModel() + ", Android " + Build.VERSION.RELEASE + " (API " + getApiLevel() + ")";
	}

	// ============== Device facts

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	public static synchronized Device getDevice() {
		// Created on first use from the current context; synchronized so concurrent callers share
		// one instance.
		if (sDevice == null)
			sDevice = new Device(sContext);
		return sDevice;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceManufacturerAndModel() {
		String manu = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
		String model = Build.MODEL != null ? Build.MODEL : "";
		// The manufacturer is left out when the model already starts with it: manufacturer "X" and
		// model "X 10" give "X 10", model "10" gives "X 10"; trim drops the space when either part
		// is empty.
		return model.toLowerCase(Locale.US).startsWith(manu.toLowerCase(Locale.US)) ? model : (manu + " " + model).trim();
	}

	public static boolean isHTCWildfire() {
		return "HTC".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null
				&& Build.MODEL.toLowerCase(Locale.US).contains("wildfire");
	}

	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| Build.PRODUCT.contains("sdk");
	}

	public static boolean isRooted() {
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };
		for (String p : paths) {
			if (new File(p).exists())
				return true;
		}
		// With none of the files present, a build signed with test keys still counts.
		return Build.TAGS != null && Build.TAGS.contains("test-keys");
	}

	/** The application runs in its tablet layout (smallest width of 600dp or more). */
	public static boolean isTabletApp() {
		if (sContext == null)
			return false;
		Configuration c = sContext.getResources().getConfiguration();
		// Smallest width does not change with orientation, so the answer is the same in portrait
		// and landscape.
		return c.smallestScreenWidthDp >= 600;
	}

	public static boolean isSmartPhoneDevice() {
		return !isTabletApp() && hasTelephony();
	}

	/** The screen is at least 320 x 480 pixels. */
	public static boolean isDisplayResolutionSupported() {
		android.util.DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
		// Sorting the sides makes orientation irrelevant: 480 x 320 in landscape passes like 320 x
		// 480.
		int small = Math.min(dm.widthPixels, dm.heightPixels);
		int large = Math.max(dm.widthPixels, dm.heightPixels);
		return small >= 320 && large >= 480;
	}

	public static boolean hasTelephony() {
		return sContext != null && sContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean isSIMcardAvailable() {
		if (sContext == null)
			return false;
		TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/** ANDROID_ID of the device. */
	public static String getDeviceId() {
		return Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** SHA-1 hex of the device id, so the id itself is never sent or logged. */
	public static String getHashedDeviceId() {
		String id = getDeviceId();
		// A null id gives "" instead of the hash of an empty string.
		return id == null ? "" : sha1hash(id);
	}

	/** Lower-case hex SHA-1 of the text (UTF-8). */
	public static String sha1hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Null text is hashed as an empty string.
			byte[] d = md.digest((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			Log.e(LOG_TAG, "sha1hash: " + e);
			return "";
		}
	}

	/** IMEI (or MEID) of the phone, null when not available or not permitted. */
	@SuppressWarnings("deprecation")
	public static String getTelephonyId() {
		try {
			TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId needs the phone-state permission; the SecurityException without it is
			// caught and gives null.
			return tm == null ? null : tm.getDeviceId();
		} catch (Exception e) {
			Log.w(LOG_TAG, "getTelephonyId: " + e);
			return null;
		}
	}

	/**
	 * Password of an IMEI-authenticated account: hex MD5 of the IMEI followed by the account's
	 * security code.
	 */
	public static String calculateIpcoPassword(String imei, String securityCode) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Null parts become empty strings; the result is the IMEI followed by the code, hashed
			// to 32 hex digits.
			byte[] d = md.digest(((imei == null ? "" : imei) + (securityCode == null ? "" : securityCode)).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			Log.e(LOG_TAG, "calculateIpcoPassword: " + e);
			return null;
		}
	}

	public static boolean isWifiConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Any connected network whose type is not mobile answers true here, not only Wi-Fi.
			return ni != null && ni.isConnected() && ni.getType() != ConnectivityManager.TYPE_MOBILE;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isConnectedToWiFi() {
		return isWifiConnected();
	}

	public static boolean isMobileNetworkEnabled() {
		try {
			TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
			// isDataEnabled exists from API 26; an exception from it, or from a missing
			// permission, gives false.
			return tm != null && tm.isDataEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenOn() {
		PowerManager pm = (PowerManager) sContext.getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isInteractive();
	}

	/** Battery charge in percent, -1 when unknown. */
	public static int getBatteryLevel() {
		// Registering a null receiver for the sticky battery intent returns the last broadcast
		// without subscribing to later ones.
		Intent i = sContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (i == null)
			return -1;
		int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// The raw level is scaled to percent: level 45 on a scale of 50 gives 90.
		return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
	}

	/** The application is exempt from battery optimisation (Doze). */
	public static boolean checkDozeModeWhitelist() {
		// Before API 23 there is no battery optimisation, so the application counts as exempt.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		PowerManager pm = (PowerManager) sContext.getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isIgnoringBatteryOptimizations(sContext.getPackageName());
	}

	public static boolean isVoiceInputEnabled(Activity activity) {
		if (activity == null)
			return false;
		List<?> acts = activity.getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		return acts != null && !acts.isEmpty();
	}

	/** Highest CPU clock in kHz, 0 when unknown. */
	public static int getCPUMaxFrequencyKHz() {
		int max = 0;
		for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
			// Each core is read separately and the highest kept; values are in kHz, so 1800000 is
			// 1.8 GHz. An unreadable file, such as for an offline core, gives null and is skipped.
			String s = readFirstLine("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
			if (s != null) {
				try {
					max = Math.max(max, Integer.parseInt(s.trim()));
				} catch (NumberFormatException e) {
					// not a number: ignore this core
				}
			}
		}
		return max;
	}

	public static String getCPUCountDesc() {
		int n = Runtime.getRuntime().availableProcessors();
		return n + (n == 1 ? " core" : " cores");
	}

	/** At most two cores below 1 GHz. */
	public static boolean isSlowCPU() {
		int f = getCPUMaxFrequencyKHz();
		// f > 0 keeps an unknown frequency from counting as slow.
		return Runtime.getRuntime().availableProcessors() <= 2 && f > 0 && f < 1000000;
	}

	/** At least four cores at 1.5 GHz or more. */
	public static boolean isVeryFastCPU() {
		// An unknown frequency is 0 and so never counts as very fast.
		return Runtime.getRuntime().availableProcessors() >= 4 && getCPUMaxFrequencyKHz() >= 1500000;
	}

	private static String readFirstLine(String path) {
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(path));
			return r.readLine();
		} catch (IOException e) {
			return null;
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	// ============== Storage

	public static String getFilesDirectory() {
		return sContext.getFilesDir().getAbsolutePath();
	}

	public static int getCreatePrivateFileMode() {
		return Context.MODE_PRIVATE;
	}

	private static long[] statFs(File dir) {
		try {
			StatFs fs = new StatFs(dir.getPath());
			// A failure gives zeros for both, so the used sizes below are 0 as well.
			return new long[] { fs.getTotalBytes(), fs.getAvailableBytes() };
		} catch (Exception e) {
			return new long[] { 0, 0 };
		}
	}

	public static long getDataStorageTotal() {
		return statFs(Environment.getDataDirectory())[0];
	}

	public static long getDataStorageFree() {
		return statFs(Environment.getDataDirectory())[1];
	}

	public static long getDataStorageUsed() {
		long[] s = statFs(Environment.getDataDirectory());
		// Used space is total minus available, in bytes.
		return s[0] - s[1];
	}

	public static long getExternalStorageTotal() {
		return statFs(Environment.getExternalStorageDirectory())[0];
	}

	public static long getExternalStorageFree() {
		return statFs(Environment.getExternalStorageDirectory())[1];
	}

	public static long getExternalStorageUsed() {
		long[] s = statFs(Environment.getExternalStorageDirectory());
		return s[0] - s[1];
	}

	/** Deletes the application's cache directory contents. */
	public static void clearCache() {
		deleteContents(sContext.getCacheDir());
	}

	/** Deletes everything the application keeps: files, databases, preferences and caches. */
	public static void clearAppData() {
		// The parent of the files directory is the application's data directory, holding
		// databases, preferences and caches too.
		File dataDir = sContext.getFilesDir().getParentFile();
		if (dataDir == null)
			return;
		File[] children = dataDir.listFiles();
		if (children == null)
			return;
		for (File f : children) {
			// An entry named "lib" is left in place.
			if (!f.getName().equals("lib"))
				deleteRecursive(f);
		}
	}

	private static void deleteContents(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children != null) {
			for (File f : children)
				deleteRecursive(f);
		}
	}

	private static void deleteRecursive(File f) {
		// Directories are emptied first, since File.delete removes only empty ones.
		if (f.isDirectory())
			deleteContents(f);
		if (!f.delete())
			Log.w(LOG_TAG, "Unable to delete " + f);
	}

	/** Writes an hprof heap dump into the files directory. */
	public static void createHeapDump() {
		// The timestamp in the name gives each dump a new file.
		String fn = getFilesDirectory() + File.separator + "heap_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".hprof";
		try {
			Debug.dumpHprofData(fn);
			Log.d(LOG_TAG, "Heap dump written to " + fn);
		} catch (Exception e) {
			Log.e(LOG_TAG, "createHeapDump: " + e);
		}
	}

	/** Lines of a text file, null when it can't be read. */
	public static ArrayList<String> loadTextFileToArray(String fileName) {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(fileName));
			String line;
			while ((line = r.readLine()) != null)
				lines.add(line);
			// An empty file gives an empty list, unlike the null returned when reading fails.
			return lines;
		} catch (IOException e) {
			Log.e(LOG_TAG, "loadTextFileToArray: " + e);
			return null;
		} finally {
			closeQuietly(r);
		}
	}

	/** Content of a text file, "" when it can't be read. */
	public static String loadTextFile(String fileName) {
		List<String> lines = loadTextFileToArray(fileName);
		if (lines == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String l : lines)
			sb.append(l).append('\n');
		return sb.toString();
	}

	public static String readRawTextFile(Context context, int resId) {
		BufferedReader r = null;
		try {
			// Decoded as UTF-8 whatever the device's default charset.
			r = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null)
				sb.append(line).append('\n');
			return sb.toString();
		} catch (Exception e) {
			Log.e(LOG_TAG, "readRawTextFile: " + e);
			return "";
		} finally {
			closeQuietly(r);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Music-on-hold sound file (or the hold announcement when anno is set) in the files
	 * directory, copied there from the raw resource of that name on first use.
	 */
	public static String getMoHFilePath(boolean anno) {
		String name = anno ? "hold_announcement" : "music_on_hold";
		File f = new File(sContext.getFilesDir(), name + ".wav");
		// Copied only when the file is absent; later calls return the existing file.
		if (!f.exists()) {
			int id = sContext.getResources().getIdentifier(name, "raw", sContext.getPackageName());
			if (id != 0) {
				InputStream in = null;
				java.io.OutputStream out = null;
				try {
					in = sContext.getResources().openRawResource(id);
					out = new java.io.FileOutputStream(f);
					byte[] buf = new byte[8192];
					int n;
					// read returns -1 at end of stream, which ends the loop.
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
				} catch (IOException e) {
					Log.e(LOG_TAG, "getMoHFilePath: " + e);
				} finally {
					closeQuietly(in);
					closeQuietly(out);
				}
			}
		}
		return f.getAbsolutePath();
	}

	// ============== Resources by name

	private static int resId(String name, String type) {
		if (sContext == null || name == null)
			return 0;
		// Null context or name, like a name with no resource, gives 0.
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}

	public static int getResourceId(String name) {
		return resId(name, "id");
	}

	public static int getResourceLayoutId(String name) {
		return resId(name, "layout");
	}

	public static int getResourceDrawableId(String name) {
		return resId(name, "drawable");
	}

	public static int getResourceStringId(String name) {
		return resId(name, "string");
	}

	/** The string resource of that name; the name itself when there is none. */
	public static String getResourceString(String name) {
		int id = getResourceStringId(name);
		// A missing resource returns the name itself, so the caller always gets text.
		return id != 0 ? sContext.getString(id) : name;
	}

	/**
	 * Text for an SDK error: the "tSipErr_&lt;code&gt;" string when the build has one, else the
	 * SDK's own message.
	 */
	public static String getResourceStringForSDK(int errorCode, String errorMessage) {
		int id = getResourceStringId("tSipErr_" + errorCode);
		// Only the error code is looked up here; without a string the SDK's message is returned as
		// is.
		return id != 0 ? sContext.getString(id) : errorMessage;
	}

	@SuppressWarnings("deprecation")
	public static Drawable getResourceDrawable(int resId) {
		return resId == 0 ? null : sContext.getResources().getDrawable(resId);
	}

	public static Drawable getResourceDrawable(String name) {
		return getResourceDrawable(getResourceDrawableId(name));
	}

	public static BitmapDrawable getResourceBitmapDrawable(String name) {
		Drawable d = getResourceDrawable(name);
		// Null passes through the cast; a non-bitmap drawable is drawn onto a bitmap of its
		// intrinsic size, where drawableToBitmap raises a size of -1 (no intrinsic size) to 1.
		if (d == null || d instanceof BitmapDrawable)
			return (BitmapDrawable) d;
		return new BitmapDrawable(sContext.getResources(), drawableToBitmap(d, d.getIntrinsicWidth(), d.getIntrinsicHeight()));
	}

	public static InputStream getResourceRaw(String name) {
		int id = resId(name, "raw");
		return id == 0 ? null : sContext.getResources().openRawResource(id);
	}

	public static int getIconResourceForPresenceStatus(EPresenceStatus status) {
		return status.getIconResourceId();
	}

	/** Colour resource that tints a presence status icon. */
	public static int getColorForPresenceStatus(EPresenceStatus status) {
		switch (status) {
			case eAvailable:
			case eConnected:
				return android.R.color.holo_green_dark;
			case eAway:
			case eOutToLunch:
			case eBeRightBack:
			case eIdle:
				return android.R.color.holo_orange_light;
			case eBusy:
			case eDoNotDisturb:
			case eOnThePhone:
			case eOnVacation:
			case eOnHoliday:
				return android.R.color.holo_red_dark;
			default:
				// Any status not listed above is shown grey.
				return android.R.color.darker_gray;
		}
	}

	// ============== Views and fonts

	public static float convertDpsToPixels(int dps) {
		// Scales by screen density: 16 dp at density 3 is 48.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, sContext.getResources().getDisplayMetrics());
	}

	public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		// createBitmap rejects zero or negative sizes, so they are raised to 1 pixel.
		if (width <= 0)
			width = 1;
		if (height <= 0)
			height = 1;
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bmp;
	}

	/** Sets the application font on the view, bold when asked. */
	public static void applyFontToTextView(TextView view, boolean bold) {
		if (view == null)
			return;
		view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
	}

	/** Sets the application font on every text view below the given one. */
	public static void applyFontsToAllChildViews(View view, boolean bold) {
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// Bold is kept only where the view already shows bold text, so passing true does not
			// turn all text bold.
			boolean isBold = bold && tv.getTypeface() != null && tv.getTypeface().isBold();
			applyFontToTextView(tv, isBold);
		} else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++)
				applyFontsToAllChildViews(vg.getChildAt(i), bold);
		}
	}

	public static void applyMonoFontToTextView(TextView view) {
		if (view != null)
			view.setTypeface(Typeface.MONOSPACE);
	}

	/** Thin font when thin is set, else the regular one. */
	public static void forceThinFont(TextView view, boolean thin) {
		if (view != null)
			view.setTypeface(Typeface.create(thin ? "sans-serif-light" : "sans-serif", Typeface.NORMAL));
	}

	public static void hideKeyboardFromActivity(Activity activity) {
		if (activity == null)
			return;
		View focus = activity.getCurrentFocus();
		if (focus == null)
			focus = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void hideKeyboardFromFragment(Context context, View view) {
		if (context == null || view == null)
			return;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void alert(Activity activity, String message) {
		// Showing a dialog on a finishing activity can fail because its window is going away.
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity).setTitle(getApplicationName()).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	// ============== Contacts order

	public static void initContactOrder(int displayOrder, int sortOrder) {
		mDisplayOrder = displayOrder;
		mSortOrder = sortOrder;
	}

	public static int getContactDisplayOrder() {
		return mDisplayOrder;
	}

	public static int getContactSortOrder() {
		return mSortOrder;
	}

	// ============== Time

	/** Monotonic time in seconds. */
	public static double getTimer() {
		// nanoTime is monotonic, not wall-clock time, so only differences between two readings
		// mean anything.
		return System.nanoTime() / 1e9;
	}

	/** Resolution of getTimer in seconds. */
	public static double getTimerPrecision() {
		return 1e-9;
	}

	public static String getTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/** Time of day for today's dates, else the date. */
	public static String makeFormattedTimeString(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// Today means the same year and day of year in the default time zone; any other date shows
		// the date alone.
		boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		DateFormat df = today ? android.text.format.DateFormat.getTimeFormat(sContext)
				: android.text.format.DateFormat.getDateFormat(sContext);
		return df.format(date);
	}

	// ============== Strings and numbers

	public static boolean nullSafeEquals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String getFormattedNum(long num) {
		// US grouping: 1234567 becomes "1,234,567".
		return NumberFormat.getIntegerInstance(Locale.US).format(num);
	}

	public static String getPartBeforeAtSign(String s) {
		if (s == null)
			return null;
		int at = s.indexOf('@');
		// Without an '@' the whole string comes back: "100@host" gives "100", "100" stays "100".
		return at < 0 ? s : s.substring(0, at);
	}

	public static String trimString(String s) {
		return s == null ? null : s.trim();
	}

	public static String repeatString(String s, int count) {
		StringBuilder sb = new StringBuilder();
		// A count of zero or less gives "".
		for (int i = 0; i < count; i++)
			sb.append(s);
		return sb.toString();
	}

	/** count random bytes as lower-case hex. */
	public static String makeRandomHex(int count) {
		byte[] b = new byte[count];
		// SecureRandom bytes; each byte gives two hex digits, so a count of 4 yields 8 characters.
		sRandom.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	/** Each word (split at the delimiter) with a capital first letter and the rest lower case. */
	public static String capitalizeFully(String s, char delimiter) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		boolean start = true;
		for (char c : s.toCharArray()) {
			if (c == delimiter) {
				start = true;
				sb.append(c);
			} else {
				// "HELLO world" with ' ' gives "Hello World"; the delimiter is copied and only
				// resets the start-of-word flag.
				sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
				start = false;
			}
		}
		return sb.toString();
	}

	public static String getIpAddressAsText(byte[] address) {
		try {
			// The address must be 4 or 16 bytes; any other length throws and gives null.
			return java.net.InetAddress.getByAddress(address).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/** DTMF digit as tone number: 0-9, '*' = 10, '#' = 11, A-D = 12-15; -1 for anything else. */
	public static int ConvertDtmfToInt(String digits) {
		if (digits == null || digits.length() == 0)
			return -1;
		// Only the first character counts, upper-cased so "a" maps like "A"; "12" gives 1.
		char c = Character.toUpperCase(digits.charAt(0));
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c == '*')
			return 10;
		if (c == '#')
			return 11;
		// Letters follow on from 12: 'B' gives 13, 'D' gives 15.
		if (c >= 'A' && c <= 'D')
			return 12 + (c - 'A');
		return -1;
	}

	// ============== Diagnostics

	public static String getFormattedStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The caller's stack frame, depth frames up from the method calling this one. */
	public static String getCallerStackStr(int depth) {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// Skips the fixed frames at the top of the stack plus depth more; an index past the end
		// gives "".
		int i = 3 + depth;
		return i < st.length ? st[i].toString() : "";
	}

	public static String getMainClassName() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// The last frame is the bottom of the current thread's stack, its entry point.
		return st.length > 0 ? st[st.length - 1].getClassName() : "";
	}
}
