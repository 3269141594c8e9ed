package net.hockeyapp.android;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for the HockeySDK crash reporter (not served; its server is not reachable). It keeps
 * uncaught exceptions as ".stacktrace" files in Constants.FILES_PATH; execute hands them on by
 * writing them to the Android log and removing them when the listener allows automatic upload.
 */
public class CrashManager
{
	private static final String TAG = "CrashManager";
	static final String SUFFIX = ".stacktrace";

	private static String sAppId;

	public static void initialize(Context context, String appId, final CrashManagerListener listener) {
		sAppId = appId;
		Constants.loadFromContext(context);
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				saveReport(ex, listener);
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
	}

	static void saveReport(Throwable ex, CrashManagerListener listener) {
		if (Constants.FILES_PATH == null)
			return;
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		String description = listener != null ? listener.getDescription() : null;
		writeReport(trace.toString() + (description != null ? "\n" + description : ""));
	}

	/** Stores one crash report; returns its file, null when it could not be written. */
	static File writeReport(String body) {
		if (Constants.FILES_PATH == null)
			return null;
		File f = new File(Constants.FILES_PATH, UUID.randomUUID().toString() + SUFFIX);
		FileWriter w = null;
		try {
			w = new FileWriter(f);
			w.write("App: " + sAppId + "\nAndroid: " + Build.VERSION.RELEASE + "\nManufacturer: " + Build.MANUFACTURER
					+ "\nModel: " + Build.MODEL + "\nDate: " + new Date() + "\n\n" + body);
			return f;
		} catch (IOException e) {
			android.util.Log.e(TAG, "Unable to write crash report: " + e);
			return null;
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	private static File[] reports() {
		if (Constants.FILES_PATH == null)
			return new File[0];
		File[] files = new File(Constants.FILES_PATH).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(SUFFIX);
			}
		});
		return files == null ? new File[0] : files;
	}

	/** Number of stored crash reports. */
	public static int hasStackTraces(WeakReference<Context> weakContext) {
		Context c = weakContext != null ? weakContext.get() : null;
		if (Constants.FILES_PATH == null && c != null)
			Constants.loadFromContext(c);
		return reports().length;
	}

	/**
	 * Hands the stored reports on (to the Android log) and removes them, when the listener
	 * allows automatic upload; otherwise they stay for a later run.
	 */
	public static void execute(Context context, CrashManagerListener listener) {
		if (Constants.FILES_PATH == null)
			Constants.loadFromContext(context);
		if (listener == null || !listener.shouldAutoUploadCrashes())
			return;
		for (File f : reports()) {
			android.util.Log.e(TAG, "Crash report " + f.getName() + ":\n" + read(f));
			if (!f.delete())
				android.util.Log.w(TAG, "Unable to delete " + f);
		}
	}

	private static String read(File f) {
		StringBuilder sb = new StringBuilder();
		java.io.BufferedReader r = null;
		try {
			r = new java.io.BufferedReader(new java.io.FileReader(f));
			String line;
			while ((line = r.readLine()) != null)
				sb.append(line).append('\n');
		} catch (IOException e) {
			sb.append(e);
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return sb.toString();
	}
}
