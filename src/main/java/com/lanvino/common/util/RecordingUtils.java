/*
 * Manages call recording WAV files kept in a per-app folder under external storage, and shows the
 * dialogs and toasts that list or delete them. Every path is built from the external storage root
 * plus the app folder name, and each file handle comes from the IO factory. Temporary recordings
 * are named by call id and later renamed to final names by call log id. Listing, viewing, bulk
 * deletion and the copy from another app's folder all start from getRecordingFiles, which treats a
 * missing or unreadable folder as null.
 */
package com.lanvino.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.mdm.Factories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public class RecordingUtils {
	private static final String LOG_TAG = RecordingUtils.class.getSimpleName();

	private static final String DEFAULT_STORAGE_DIR = "/sdcard";
	private static final String FILE_PREFIX_FINAL = "rec_";
	/**
	 * Starts with FILE_PREFIX_FINAL as well, so the listing filter also returns temp files;
	 * deleteFiles skips them by testing this longer prefix.
	 */
	private static final String FILE_PREFIX_TEMP = "rec_temp_";
	private static final String FILE_EXT = ".wav";
	/**
	 * Used on byte counts divided by 1024 with integer division, so 1,536,000 bytes becomes 1500
	 * and prints as "1,500 KB".
	 */
	private static final DecimalFormat sSizeFmt = new DecimalFormat("###,###,### KB");
	/**
	 * Temp files are only ever named for call ids 0 to MAX_CALLS - 1, which is the range
	 * deleteTempFiles clears.
	 */
	private static final int MAX_CALLS = 4;

	private static void showNotification(final Context context, final String msg) {
		final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private static long getTotalSizeBytes(final File[] files) {
		long sizeBytes = 0;
		for (final File file : files) {
			sizeBytes += file.length();
		}
		return sizeBytes;
	}

	/**
	 * Deletes each final recording and builds a user message from resource format strings; for 3
	 * deleted and 1 failed it returns the deleted line, a newline, then the failed line, which is
	 * left out when nothing failed.
	 */
	private static String deleteFiles(final File[] files) {
		Log.d(LOG_TAG, "deleteFiles()");
		int deletedCount = 0;
		int failedCount = 0;
		boolean success;
		for (final File file : files) {
			if (file.getName().startsWith(FILE_PREFIX_TEMP))
				continue;
			try {
				Log.d(LOG_TAG, "Deleting file: " + file.getPath());
				success = file.delete();
			} catch (final Exception e) {
				success = false;
				Log.e(LOG_TAG, "Unable to delete file: " + file.getName());
			}
			if (success)
				deletedCount++;
			else
				failedCount++;
		}
		final StringBuilder msg = new StringBuilder();
		msg.append(String.format(Utils.getResourceString("msgDeletedRecordings"), deletedCount));
		if (failedCount != 0) {
			msg.append("\n");
			msg.append(String.format(Utils.getResourceString("msgFailedToDeleteRecordings"), failedCount));
		}
		return msg.toString();
	}

	/**
	 * Copies with a single FileChannel.transferFrom call and reports success only if that one call
	 * moved exactly the source size. Exceptions are rethrown wrapped in RuntimeException when
	 * throwException is set, otherwise they give false.
	 */
	private static boolean copyFile(final String srcFilePath, final String destFilePath, final boolean preserveAttr, final boolean throwException) {
		boolean b = false;
		try {			
			final File fin = new File(srcFilePath);
			final File fout = new File(destFilePath);
			final long fileTime = fin.lastModified();
			final FileChannel fcin = new FileInputStream(fin).getChannel();
			final FileChannel fcout = new FileOutputStream(fout).getChannel();
			
			final long srcSizeBytes = fcin.size();			
			b = (fcout.transferFrom(fcin, 0, srcSizeBytes) == srcSizeBytes);
			
			fcin.close();
			fcout.close();
			
			// only the modification time is copied, not other attributes
			if (preserveAttr) fout.setLastModified(fileTime);
			
			if (!b && throwException) {
				Log.e(LOG_TAG, "Error copying file: " + srcFilePath + " to file: " + destFilePath);
			}
		} catch (final Exception e) {
			if (throwException) {
				throw new RuntimeException(e);
			}	
			b = false;
		}
		return b;
	}

	/**
	 * Exceptions are swallowed here, as in the two-argument overload, so failures only show up as
	 * false.
	 */
	private static boolean copyFile(final String srcFilePath, final String destFilePath, final boolean preserveTime) {
		return copyFile(srcFilePath, destFilePath, preserveTime, false);
	}

	private static boolean copyFile(final String srcFilePath, final String destFilePath) {
		return copyFile(srcFilePath, destFilePath, false, false);
	}

	/**
	 * Returns files named "rec_*.wav", or null when the path is not a directory or listing throws;
	 * listFiles can itself return null on an I/O error, so callers count null as zero files.
	 */
	public static File[] getRecordingFiles(final String recordingFolder) {
		final FilenameFilter wavFilter = new FilenameFilter() {
			@Override
			public boolean accept(final File f, final String name) {
				return name.startsWith(FILE_PREFIX_FINAL) && name.endsWith(FILE_EXT); 
			}
		};
		File[] files = null;
		final File folder = Factories.getIOFactory().newFile(recordingFolder);
		if (folder.isDirectory()) {
			try {
				files = folder.listFiles(wavFilter);
			} catch (final Exception e) {
				files = null;
			}
		}
		return files;		
	}
	
	public static File[] getRecordingFiles() {
		return getRecordingFiles(getRecordingFolder());
	}

	public static void showErrorOfStartingRecord(final Context context) {
		showNotification(context, Utils.getResourceString("tCannotStartRecording"));
	}

	public static String getExternalStoragePath() {
		// Falls back to DEFAULT_STORAGE_DIR only when the reported path is empty.
		String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (TextUtils.isEmpty(extPath)) {
			extPath = RecordingUtils.DEFAULT_STORAGE_DIR;
		}
		return extPath;
	}

	public static boolean isStorageAvailable() {
		final File extPath = Factories.getIOFactory().newFile(getExternalStoragePath());
		// Treats storage as available only when the root itself is writable, not merely present.
		return extPath.canWrite();
	}

	public static String getAppFolderName() {
		return Utils.getApplicationName(); 
	}

	/**
	 * For example an app folder name appName gives "<external root>/appName".
	 */
	public static String getRecordingFolder(final String appName) {
		return getExternalStoragePath() + File.separatorChar + appName;
	}

	public static String getRecordingFolder() {
		return getRecordingFolder(getAppFolderName());
	}

	public static String getAbsolutePath(final String fileName) {
		return getRecordingFolder() + File.separatorChar + fileName;
	}

	/**
	 * Succeeds if the folder already exists; mkdir creates just the last level, so the storage
	 * root must already exist.
	 */
	public static boolean createRecordingFolder() {
		boolean success;
		final File folder = Factories.getIOFactory().newFile(getRecordingFolder());
		try {
			success = folder.isDirectory(); 
			if (!success) {
				Log.d(LOG_TAG, "Creating folder: " + folder.getPath());
				success = folder.mkdir();
			}
		} catch (final Exception e) {
			success = false;
		}
		if (!success) {
			Log.e(LOG_TAG, "Unable to create folder: " + folder.getPath());
		}
		return success;		
	}

	/**
	 * Counts an already absent folder as success; otherwise File.delete, which only removes an
	 * empty directory, decides the result.
	 */
	public static boolean removeRecordingFolder() {
		boolean success;
		final File folder = Factories.getIOFactory().newFile(getRecordingFolder());
		try {
			success = !folder.isDirectory(); 
			if (!success) {
				Log.d(LOG_TAG, "Removing folder: " + folder.getPath());
				success = folder.delete();
			}
		} catch (final Exception e) {
			success = false;
		}
		if (!success) {
			Log.e(LOG_TAG, "Unable to remove folder: " + folder.getPath());
		}
		return success;		
	}

	/**
	 * Returns true only when the dialog was shown; with no recordings it shows a toast and returns
	 * false.
	 */
	public static boolean viewAll(final Context context) {
		boolean success = false;
		Log.d(LOG_TAG, "viewAll()");
		final File[] files = getRecordingFiles();
		final int fileCount = files != null ? files.length : 0;
		if (fileCount == 0) {
			showNotification(context, Utils.getResourceString("msgNoRecordingsAvailable"));
		} else {
			final String totalSizeKB = sSizeFmt.format(getTotalSizeBytes(files) / 1024);

			final StringBuilder msg = new StringBuilder();

			// Text is HTML because Html.fromHtml renders it, so line breaks must be <br> tags and
			// each file becomes a file: link.
			msg.append(getRecordingFolder() + ":<br>\n<br>\n");

			for (final File file : files) {
				// Name and size are joined by one space, and each line is ended with <br>.
				msg.append("<a href=\"file:" + file.getPath() + "\">" + file.getName() + "</a> ");
				msg.append(sSizeFmt.format(file.length() / 1024) + "<br>\n");
			}

			msg.append("<br>\n");
			msg.append(String.format(Utils.getResourceString("msgTotalRecordings"), fileCount, totalSizeKB));

			final String title = Utils.getResourceString("tViewRecordings");
			final View inflatedView = LayoutInflater.from(context).inflate(Utils.getResourceLayoutId("view_recordings"), null);
			
			final FrameLayout fl = new FrameLayout(context); 
			fl.addView(inflatedView);
			
			final TextView tv = (TextView)inflatedView.findViewById(Utils.getResourceId("tvViewRecordings"));
			tv.setTypeface(Typeface.MONOSPACE);
			tv.setText(Html.fromHtml(msg.toString()), TextView.BufferType.SPANNABLE);

			fl.removeView(inflatedView); // remove inflatedView from its parent to avoid IllegalStateException

			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title)
			.setView(inflatedView)
			.setCancelable(true)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			builder.create().show();
			success = true;
		}
		return success;
	}

	/**
	 * The dialog only asks for confirmation; true means it was shown, not that anything was
	 * deleted.
	 */
	public static boolean deleteAll(final Context context) {
		boolean success = false;
		Log.d(LOG_TAG, "deleteAll()");
		final File[] files = getRecordingFiles();
		final int fileCount = files != null ? files.length : 0;
		if (fileCount == 0) {
			showNotification(context, Utils.getResourceString("msgNoRecordingsAvailable"));
		} else {
			final String totalSizeKB = sSizeFmt.format(getTotalSizeBytes(files) / 1024);
			final String s1 = String.format(Utils.getResourceString("msgTotalRecordings"), fileCount, totalSizeKB);
			final String s2 = Utils.getResourceString("msgAreYouSureToDeleteAll");
			final String title = Utils.getResourceString("tDeleteRecordings");
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title)
			.setMessage(s1 + "\n\n" + s2)
			.setCancelable(true)
			.setPositiveButton(Utils.getResourceString("tYes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					// Lists the folder again at click time, so files added or removed while the
					// dialog was open are handled.
					final File[] files = getRecordingFiles();
					final int fileCount = files != null ? files.length : 0;
					if (fileCount != 0) {
						showNotification(Utils.getContext(), deleteFiles(files));
					}
					// Runs even when no files were left to delete.
					removeRecordingFolder();
				}
			})
			.setNegativeButton(Utils.getResourceString("tNo"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			builder.create().show();
			success = true;
		}
		return success;
	}

	/**
	 * For example call id 2 gives "rec_temp_2.wav".
	 */
	public static String getTempFileName(final int callId) {
		return FILE_PREFIX_TEMP + callId + FILE_EXT;
	}

	public static String getTempFileAbsolutePath(final int callId) {
		return getAbsolutePath(getTempFileName(callId));
	}

	/**
	 * For example call log id 57 gives "rec_57.wav".
	 */
	public static String getFileNameFromCallLogId(final int callLogId) {
		return FILE_PREFIX_FINAL + callLogId + FILE_EXT;
	}

	/**
	 * Moves the temp file of callId to newFileName inside the same recording folder; a missing
	 * temp file returns false without logging.
	 */
	public static boolean renameTempFile(final int callId, final String newFileName) {
		boolean success;
		if (TextUtils.isEmpty(newFileName)) {
			Log.e(LOG_TAG, "newFileName is empty");
			success = false;
		} else {
			try {
				final File srcFile = Factories.getIOFactory().newFile(getTempFileAbsolutePath(callId));
				final File destFile = Factories.getIOFactory().newFile(getAbsolutePath(newFileName));
				// isFile rejects both a missing path and a directory of that name.
				if (!srcFile.isFile()) {
					success = false;
				} else if (!srcFile.renameTo(destFile)) {
					Log.e(LOG_TAG, "Unable to rename recording file: " + srcFile.getName());
					success = false;
		        } else {
		        	success = true;
		        }
			} catch (final Exception e) {
				Log.e(LOG_TAG, "Unable to rename recording file", e);
				success = false;
			}
		}
		return success;
	}

	@Nullable
    public static File getFile(final String fileName) {
		if (!TextUtils.isEmpty(fileName)) {
			final String filePath = getAbsolutePath(fileName);
			final File file = Factories.getIOFactory().newFile(filePath);
			boolean success;
			try {
				success = file.isFile();
			} catch (final Exception e) {
				success = false;
			}
			if (!success) {
				return null;
			}

			return file;
		}
		return null;	
	}

	/**
	 * Same lookup as getFile, but reports only whether a regular file is there.
	 */
	public static boolean fileExists(final String fileName) {
		if (!TextUtils.isEmpty(fileName)) {
			final String filePath = getAbsolutePath(fileName);
			final File file = Factories.getIOFactory().newFile(filePath);
			boolean success;
			try {
				success = file.isFile();
			} catch (final Exception e) {
				success = false;
			}
			return success;
		} else {
			return false;
		}
	}

	/**
	 * Returns false for an empty name, a missing file or a directory, so a false result does not
	 * tell those cases apart.
	 */
	public static boolean deleteFile(final String fileName) {
		boolean success = false;
		if (!TextUtils.isEmpty(fileName)) {
			final String filePath = getAbsolutePath(fileName);
			final File file = Factories.getIOFactory().newFile(filePath);
			try {
				if (file.isFile()) {
					success = file.delete();
				}
			} catch (final Exception e) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Does nothing unless storage is writable, and tries to remove the folder only when some
	 * recordings were found; the message from deleteFiles is discarded.
	 */
	public static void deleteAllRecordings(final boolean removeFolder) {
		Log.d(LOG_TAG, "deleteAllRecordings()");
		if (isStorageAvailable()) {
			final File[] files = getRecordingFiles();
			final int fileCount = files != null ? files.length : 0;
			if (fileCount != 0) {
				Log.d(LOG_TAG, "Deleting " + fileCount + " recording files");
				deleteFiles(files);
				if (removeFolder) {
					removeRecordingFolder();
				}
			}
		}
	}

	public static void deleteAllRecordings() {
		deleteAllRecordings(true);
	}

	/**
	 * Tries call ids 0 through 3 whether or not a call used them; deleteFile quietly returns false
	 * for absent ones.
	 */
	public static void deleteTempFiles() {
		Log.d(LOG_TAG, "deleteTempFiles()");
		if (isStorageAvailable()) {
			for (int i = 0; i < MAX_CALLS; i++) {
				deleteFile(getTempFileName(i));
			}
		}
	}

	public static int getMaxCalls() {
		return MAX_CALLS;
	}

	/**
	 * Copies each recording from fromAppName's folder into this app's folder, keeping names and
	 * leaving the sources in place. The result starts true and is ANDed with each copy, so one
	 * failed copy gives false.
	 */
	public static boolean upgradeFromBria(final String fromAppName) {
		boolean success = true;
		Log.d(LOG_TAG, "upgradeFromBria()");
		if (!isStorageAvailable()) {
			success = false;
		} else {
			final String srcRecordingFolder = getRecordingFolder(fromAppName);
			final File[] srcFiles = getRecordingFiles(srcRecordingFolder);
			// Null comes from a missing or unreadable source folder; an empty array passes this
			// check and returns true after the folder is created.
			if (srcFiles == null) {
				// no recordings to account for
				success = false;
			} else {
				// copy all files in old location into new location
				createRecordingFolder();
				for (final File srcFile : srcFiles) {
					final String name = srcFile.getName();
					final String srcFilePath = srcFile.getAbsolutePath();
					final String destFilePath = getAbsolutePath(name);
					Log.d(LOG_TAG, "Copying file: " + srcFilePath + " to file: " + destFilePath);							
					success &= copyFile(srcFilePath, destFilePath);
				}
			}
		}
		return success;
	}
}
