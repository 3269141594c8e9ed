package com.lanvino.common.util;

import net.hockeyapp.android.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.UUID;

/**
 * Native crash dumps (".dmp" files the native crash handler writes to Constants.FILES_PATH):
 * turns each into a crash report for the crash manager, or deletes them all.
 */
public class NativeCrashManager
{
	private static final String LOG_TAG = "NativeCrashManager";

	private static File[] dumpFiles() {
		if (Constants.FILES_PATH == null)
			return new File[0];
		File[] files = new File(Constants.FILES_PATH).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".dmp");
			}
		});
		return files == null ? new File[0] : files;
	}

	/**
	 * Each dump becomes a ".stacktrace" report (application, version, device and the dump's
	 * name and size) that the crash manager sends with the others; the dump is then removed.
	 */
	public static void handleDumpFiles(String appId) {
		for (File dump : dumpFiles()) {
			File report = new File(Constants.FILES_PATH, UUID.randomUUID().toString() + ".stacktrace");
			FileWriter w = null;
			try {
				w = new FileWriter(report);
				w.write("App: " + appId + "\n" + Utils.getHockeyAppCrashDescription() + "\n\nNative crash: " + dump.getName()
						+ " (" + dump.length() + " bytes)\n");
			} catch (IOException e) {
				Log.e(LOG_TAG, "Unable to write report for " + dump.getName() + ": " + e);
				continue;
			} finally {
				if (w != null) {
					try {
						w.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			Log.d(LOG_TAG, "Native crash dump " + dump.getName() + " reported");
			if (!dump.delete())
				Log.w(LOG_TAG, "Unable to delete " + dump);
		}
	}

	public static void deleteAllDumpFiles() {
		for (File dump : dumpFiles()) {
			if (!dump.delete())
				Log.w(LOG_TAG, "Unable to delete " + dump);
		}
	}
}
