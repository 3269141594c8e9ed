/*
 * Routes log records to the Android log and, depending on a destination bitmask, to a main log
 * file, a simplified log file, stdout and stderr, mirroring the android.util.Log call style. The
 * public level methods normalise the tag and message, append a caller suffix taken from the
 * thread's stack, and pass the record to println. println formats the record and posts each file
 * line to one background HandlerThread; printlnSync and printlnSimplified write on the calling
 * thread instead. All these paths share the static stream and writer pairs, the destination mask
 * and the last-record timers under the class monitor. They also share the rule that a file
 * reaching 2 MB is renamed to a ".01" backup before the next line. The class also captures logcat
 * output into a system log file and runs throughput benchmarks over several destination setups.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.IOFactory;
import com.lanvino.common.mdm.nomdm.DefaultIOFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

/**
 * Bria log class.
 * 
 * <p/>IMPORTANT:
 * <br/>Log.d(TAG, "Log message.");
 * <p/>May seem benign but it requires construction of a stack trace,
 * which is moderately expensive.
 * For most logging purposes, you can get by without one.
 */
public class Log 
{
	// Log tag
	private static final String LOG_TAG = "Log";

	// Tag for native logs
	private static final String NATIVE_LOG_TAG = "BriaStack";

	// Default tag for log records without a tag
	private static final String optDefaultTag = "Bria";
	
	// Log priorities
	public static final int ASSERT = android.util.Log.ASSERT;
	/**
	 * These aliases have the same values as the android.util.Log constants, so a priority passes
	 * unchanged to AndroidLog.println and matches the case labels that pick the priority name in
	 * file records.
	 */
	public static final int ERROR = android.util.Log.ERROR;
	public static final int WARN = android.util.Log.WARN;
	public static final int INFO = android.util.Log.INFO;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int VERBOSE = android.util.Log.VERBOSE;

	// *** Log destinations ***
	// Android stock logger
	public static final int ANDROIDLOG = (1);
	// Log file
	public static final int LOGFILE = (2);
	// simplified log file
	public static final int SIMPLIFIEDLOGFILE = (4);
	// Standard output stream
	public static final int STDOUT = (8);
	// Standard error stream
	public static final int STDERR = (16);
	// Remote TCP stream
	public static final int REMOTETCP = (32);
	// Native android log only, used for benchmarks
	public static final int TEST_NATIVELOG = (64);
	
    // *** Options ***

	// Log file lock
	private static final boolean optFileLock = false;
	
	// File format parameters
	private static final char optFieldSeparator = '\t';
	/**
	 * Every file line, including header and divider lines, ends with CR LF, and saveSystemLog_old
	 * uses the same ending for captured logcat lines.
	 */
	private static final String optFileEolStr = "\r\n";
	/**
	 * A divider record is therefore a blank line, and the append routines skip it when it would be
	 * the first line of a file that did not exist yet.
	 */
	private static final String optDividerLine = "";
	private static final String optHeaderPrefix = "# ";
	/**
	 * The header rule is '#' repeated 132 times by Utils.repeatString; it is written above and
	 * below the one-line build and device summary.
	 */
	private static final String optHeaderLine = Utils.repeatString("#", 132);

	// Auto-flush mode, default = true;
	private static boolean optFileFlush = true;
	// Auto-close mode, default = false;
	private static boolean optFileClose = false;
	// Logging enabled or disabled
	private static boolean optVerbose = true;
	// Bitmask of log destinations, default = ANDROIDLOG | LOGFILE
	private static int optDestination = (ANDROIDLOG | LOGFILE);
	// Remote TCP server host, default = "192.168.1.1"
	private static String optRemoteTcpHost = "192.168.1.1";
	// Remote TCP server port, default = 9999
	private static int optRemoteTcpPort = 9999;
	// Auto-trace method stack, default = true
	private static boolean optAutoTrace = true;
	// Auto-divider on long time intervals, default = true
	private static boolean optAutoDivider = true;
	// Auto-divider timeout in seconds, default = 300
	private static final int optAutoDivTimeSec = 300;

	/**
	 * Stripped from class names in caller info, e.g. "com.lanvino.ui.Main" is shown as "ui.Main".
	 */
	private static final String optTraceTrimStr = "com.lanvino.";

	// Max log rotation file size = 2MB
	private static final int optMaxFileSize = 2 * 1024 * 1024;

	// Files config
	private static final String optDefLogFileName = "Bria.log";
    /**
     * This is the default simplified file name when setFileName was never called; setFileName
     * derives a new one from the main name.
     */
    private static final String optSimplLogFileName = "BriaSimplified.log";    

	/**
	 * Lock file names are used only by createLockFile and createLockFile4Simplified.
	 */
	private static final String optLockFileName = "Bria.lock";
    private static final String optLockSimplFileName = "BriaSimplified.lock";
    
	/**
	 * The extension is appended to the whole path, so a main file "X.log" rotates to "X.log.01"
	 * and each rotation replaces the previous backup.
	 */
	private static final String optBackupFileExt = ".01";
	/**
	 * This is the target of the logcat capture in saveSystemLog, separate from the rotated
	 * application log.
	 */
	private static final String optSystemLogFilename = "System.log";

	// Command used to capture the system log
	private static final String optLogcatCommand = "logcat -d -v threadtime";
	
	// Custom priorities supported
	private static final boolean optPriorityExtend = true;

	// Thread name field supported
	private static final boolean optWithThreadName = true;

	// Timestamp field supported
	private static final boolean optWithTimestamp = true;

	// Priority field supported
	private static final boolean optWithPriority = true;

	
	// *** Local variables ***
	
	// Log file directory
	private static String logDirectory = null;
	// Log file name specified with setFileName()
	private static String logFileName = null;
	// System log file name
	private static String logSystemFileName = null;
	// Internal buffer size for log capture
	private static final int optLogReadBufferSize = 64 * 1024;
	// Simplified log file name specified with setFileName()
	private static String logSimplifiedFileName = null;

	/**
	 * Stream and writer for the main log file, opened lazily on the first write and reopened by
	 * rotation. They are both null while the file is closed, and closeFile clears them together.
	 */
	private static OutputStream fos = null;
	/**
	 * The append routines test only osw for null, so fos and osw must be set and cleared as a
	 * pair.
	 */
	private static OutputStreamWriter osw = null;

	// Timestamp of the last log record
	private static double lastLogTime = 0.0;
	/**
	 * lastLogTime_ is a timer separate from lastLogTime, so the simplified file gets its own
	 * header and divider decisions. A value of 0.0 in either one means no record has been written
	 * since the class was loaded.
	 */
	private static double lastLogTime_ = 0.0;	

	/**
	 * Stream and writer for the simplified file, managed like fos and osw but by
	 * appendLineToSimplifiedFile, doSimplifiedLogRotation and closeSimplifiedFile.
	 */
	private static OutputStream simplifiedFileStream = null;
	private static OutputStreamWriter simplifiedFileWriter = null;

	/**
	 * A single background thread with one looper runs posted file writes one at a time in the
	 * order they were posted, which keeps each record's header, divider and body lines together
	 * and in sequence.
	 */
	private static HandlerThread mFileWriteThread = new HandlerThread("log_write_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
	/**
	 * Created in the static block from the writer thread's looper; appendLineToFileAsync posts
	 * every Runnable here.
	 */
	private static Handler mFileWriteHandler;
	
	static{
		// The thread must be started before getLooper, which blocks until the looper is ready and
		// returns null for a thread that is not running.
		mFileWriteThread.start();
		mFileWriteHandler = new Handler(mFileWriteThread.getLooper());
	}
	
	/**
	 * Opens the main lock file in the log directory, truncating it. On any exception it prints the
	 * stack trace and returns null, which acquireLock and closeLockFile accept.
	 */
	private static FileOutputStream createLockFile() {

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(getDirectory() + File.separatorChar + optLockFileName);			
		} catch (Exception e) {		
			e.printStackTrace();
			
		}	
		
		return fout;
	}
	
	/**
	 * Same as createLockFile but for the simplified log's lock file name.
	 */
	private static FileOutputStream createLockFile4Simplified() {

		FileOutputStream fout = null;
		try {

			fout = new FileOutputStream(getDirectory() + File.separatorChar + optLockSimplFileName);			
		} catch (Exception e) {		
			e.printStackTrace();
			
		}	
		
		return fout;
	}

	/**
	 * Blocks until an exclusive lock on the whole file is granted through the stream's channel;
	 * returns null for a null stream or when locking throws.
	 */
	private static FileLock acquireLock(FileOutputStream fos) { 
		FileLock l = null;
		if (fos != null) {
			try {				
				l = fos.getChannel().lock();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return l;		
	}

	/**
	 * Releases a lock from acquireLock, ignoring null and only printing any failure.
	 */
	private static void releaseLock(FileLock fl) {
		
		try {
			if (fl != null) {
				fl.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes a lock file stream; null is ignored and close failures are only printed.
	 */
	private static void closeLockFile(FileOutputStream fos) {
		if (fos != null) {
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Append a line to file internal local routine
	private static boolean appendLineToFile(String s) {

		// Appends one line to the main log file and returns true, or false after any exception. On
		// failure it closes the file so the next call starts with a fresh open. printlnSync calls
		// it while holding the class monitor, the same monitor the writer thread takes, so direct
		// and queued writes never touch fos and osw at once. The timer around the body reports a
		// write that took 0.1 s or more: a 0.15 s write logs "appendLineToFile() elapsedTime =
		// 0.150000 sec".
		try {
			double time = Utils.getTimer();		
			
			// Existence is checked before opening because opening in append mode creates the file,
			// and the result decides whether an empty line may be written.
			if (osw == null) {
				IOFactory ioFactory = Factories.getIOFactory();
				boolean isFileExists = ioFactory.newFile(getFilePath()).exists();
				fos = ioFactory.openOutputStream(
						Utils.getContext(), getFileName(), getFileCreationMode());

				osw = new OutputStreamWriter(fos);
                
				// A new file never starts with a blank divider line: when the file was absent and
				// s is empty, nothing is written, but any non-empty line, or any line for an
				// existing file, goes through.
				if (isFileExists || !s.equals("")) {
					boolean canWrite = true;
					// Rotate the log when it reaches the maximum size
					if (!Utils.isGoodDynamicsBuild() && ((FileOutputStream) fos).getChannel().size() >= optMaxFileSize) {
						// Rotation closes fos and osw and opens a fresh empty file, so this write
						// lands in the new file. The size check casts fos to FileOutputStream and
						// is skipped when isGoodDynamicsBuild is true, so those builds never
						// rotate. Example: at 2,097,152 bytes the file is rotated before the line
						// is written; at 2,097,151 it is not. When rotation returns false the line
						// is not written.
						canWrite = doLogRotation();
					}
					if (canWrite) {
						osw.write(s + optFileEolStr);
					}
				}
                
			} else {
				// For an already open file the size is checked again before every line, so
				// rotation happens on the first write at or past the limit.
				boolean canWrite = true;
				if (!Utils.isGoodDynamicsBuild() && ((FileOutputStream) fos).getChannel().size() >= optMaxFileSize) {
					canWrite = doLogRotation();
				}
				if (canWrite) {
					osw.write(s + optFileEolStr);
				}
			}           

			// Flushing each line keeps the file current for readers at the cost of speed;
			// benchmarkSuite turns this off to measure that cost.
			if (optFileFlush) {
				osw.flush();
			}

			// With auto-close on, the file is closed after every line, and the next call reopens
			// it and repeats the existence and size checks.
			if (optFileClose) {
				closeFile();
			}
			
			time = Utils.getTimer() - time;
			if(time >= 0.1) {
				String msg = String.format("appendLineToFile() elapsedTime = %.6f sec", time);
				AndroidLog.w(LOG_TAG, msg);
			}

			return true;
			
		} catch (Exception e) {			
			// The error goes only to the Android log, since writing it to this file would recurse
			// into the failing path.
			AndroidLog.e(LOG_TAG, "Unable to write to log file",e);
		}
		
		// Reached only after an exception; closing clears fos and osw so the next call reopens the
		// file instead of reusing a broken writer.
		closeFile();

		return false;
	}
	
	
	/**
	 * Append a line to the log file on the log writer thread.
	 * @param s line to append
	 */
	private static void appendLineToFileAsync(final String s){
		// The Runnable runs later on the writer thread with the line captured in s. Failures are
		// reported only to the Android log, since nothing is returned to the poster.
		mFileWriteHandler.post(new Runnable() {
			@Override
			public void run() {
				// Taking the class monitor makes a queued write wait while any static synchronized
				// method runs, such as closeFile, setFileName or a rotation triggered by
				// printlnSync, so fos and osw are never used while another thread swaps them.
				synchronized (Log.class) {
					try {
						double time = Utils.getTimer();		
						
						// The same lazy open as appendLineToFile, repeated here because the shared
						// state must be checked under the monitor at the moment the write runs,
						// not when it was queued.
						if (osw == null) {
							IOFactory ioFactory = Factories.getIOFactory();
							boolean isFileExists = ioFactory.newFile(getFilePath()).exists();
							fos = ioFactory.openOutputStream(
									Utils.getContext(), getFileName(), getFileCreationMode());

							osw = new OutputStreamWriter(fos);
			                
							// As in the direct path, a blank line is dropped when it would start a
							// new file.
							if (isFileExists || !s.equals("")) {
								boolean canWrite = true;
								// Rotate the log when it reaches the maximum size
								if (!Utils.isGoodDynamicsBuild() && ((FileOutputStream) fos).getChannel().size() >= optMaxFileSize) {
									// Rotation here runs on the writer thread and reopens fos and
									// osw for the line that follows.
									canWrite = doLogRotation();
								}
								if (canWrite) {
									osw.write(s + optFileEolStr);
								}
							}
			                
						} else {
							boolean canWrite = true;
							if (!Utils.isGoodDynamicsBuild() && ((FileOutputStream) fos).getChannel().size() >= optMaxFileSize) {
								canWrite = doLogRotation();
							}
							if (canWrite) {
								osw.write(s + optFileEolStr);
							}
						}           

						// Flushing on the writer thread makes each queued line visible before the
						// next Runnable runs.
						if (optFileFlush) {
							osw.flush();
						}

						if (optFileClose) {
							closeFile();
						}
						
						time = Utils.getTimer() - time;
						if(time >= 0.1) {
							String msg = String.format("appendLineToFile() elapsedTime = %.6f sec", time);
							AndroidLog.w(LOG_TAG, msg);
						}
				
					} catch (Exception e) {			
						AndroidLog.e(LOG_TAG, "Unable to write to log file",e);
						// Closing after a failure makes the next queued line reopen the file
						// rather than reuse the failed writer.
						closeFile();
					}
				}
			}
		});
	}
    
    // Append a line to file internal local routine
    private static boolean appendLineToSimplifiedFile(String s) {

        // Writes one line to the simplified file on the calling thread and returns true, or false
        // after an exception, after which the simplified file is closed. It follows
        // appendLineToFile step for step, but uses the simplified pair and doSimplifiedLogRotation
        // and skips the optFileClose step, so the simplified file stays open between lines.
        try {
            double time = Utils.getTimer();        
            
            if (simplifiedFileWriter == null) {
                IOFactory ioFactory = Factories.getIOFactory();
                // The existence check uses the full simplified path, while the open below passes
                // only the simplified file name with the application context.
                boolean isFileExists = ioFactory.newFile(getSimplifiedFilePath()).exists();
                
                simplifiedFileStream = ioFactory.openOutputStream(
                        Utils.getContext(), getSimplifiedFileName(), getFileCreationMode());

                simplifiedFileWriter = new OutputStreamWriter(simplifiedFileStream);
                
                // A blank divider line is not written as the first line of a newly created
                // simplified file.
                if (isFileExists || !s.equals("")) {
                    boolean canWrite = true;
                    // Rotate the log when it reaches the maximum size
                    if (!Utils.isGoodDynamicsBuild() && ((FileOutputStream) simplifiedFileStream).getChannel().size() >= optMaxFileSize) {
                        // Same 2,097,152-byte limit as the main file; the backup is the simplified
                        // path plus ".01".
                        canWrite = doSimplifiedLogRotation();
                    }
                    if (canWrite) {
                        simplifiedFileWriter.write(s + optFileEolStr);
                    }
                }
                
            } else {
                boolean canWrite = true;
                if (!Utils.isGoodDynamicsBuild() && ((FileOutputStream) simplifiedFileStream).getChannel().size() >= optMaxFileSize) {
                    canWrite = doSimplifiedLogRotation();
                }
                if (canWrite) {
                    simplifiedFileWriter.write(s + optFileEolStr);
                }
            }        

            // The simplified writer is flushed per line under the same optFileFlush switch as the
            // main file.
            if (optFileFlush) {
                simplifiedFileWriter.flush();
            }
            
            time = Utils.getTimer() - time;
            if(time >= 0.1) {
                String msg = String.format("appendLineToSimplifiedFile() elapsedTime = %.6f sec", time);
                AndroidLog.w(LOG_TAG, msg);
            }

            return true;
            
        } catch (Exception e) {            
            AndroidLog.e(LOG_TAG, "Unable to write to log file",e);
        }
        
        // Only reached after an exception; it resets simplifiedFileStream and simplifiedFileWriter
        // so the next line reopens the file.
        closeSimplifiedFile();
        
        return false;
    }
    
    /**
     * Rotates the main log: it closes the current file, deletes any old backup, renames the main
     * file to the backup name, then opens a new empty main file and stores it in fos and osw. It
     * returns true only if the new file was opened; on an exception both fields stay null.
     * Example: "X.log" at 2 MB becomes "X.log.01", replacing the older backup, and writing
     * continues in an empty "X.log".
     */
    private static boolean doLogRotation() {
        
        // A failed close is only logged; rotation still goes ahead because closeFile has already
        // nulled fos and osw.
        if(!closeFile()) {
            AndroidLog.e(LOG_TAG, "Unable to close file");
        }
        
        boolean res = false;
        
        try {

            IOFactory f = Factories.getIOFactory();
            File mainFile = f.newFile(getFilePath());
            File oldFile = f.newFile(getBackupFilePath());

            // The old backup is deleted first so the rename has a free target name.
            if (oldFile.isFile()) {
                oldFile.delete();
            }

            // If the rename fails, both files are deleted so the reopened main file starts empty
            // and no stale backup is left; that data is lost.
            if (mainFile.isFile() && !mainFile.renameTo(oldFile)) {
                // Failed to rename - try to delete
                AndroidLog.e(LOG_TAG, "Unable to rename file (logrotate)");
                mainFile.delete();
                oldFile.delete();
            }

            // The file is reopened with the same factory, name and creation mode as the lazy open
            // in the append routines.
            fos = f.openOutputStream(
                    Utils.getContext(), getFileName(), getFileCreationMode());
            osw = new OutputStreamWriter(fos);
            
            res = true;
        } 
        catch (Exception e) {            
            AndroidLog.e(LOG_TAG, "Unable to logrotate",e);
            // Nulling both fields makes the next append attempt a fresh lazy open instead of using
            // a closed writer.
            fos = null;
            osw = null;
            res = false;
        }
        return res;
    }

    /**
     * Same rotation as doLogRotation but for the simplified file and its backup path, storing the
     * new pair in simplifiedFileStream and simplifiedFileWriter.
     */
    private static boolean doSimplifiedLogRotation() {
        
        if(!closeSimplifiedFile()) {
            AndroidLog.e(LOG_TAG, "Unable to close file");
        }
        
        boolean res = false;
        
        try {

        IOFactory f = Factories.getIOFactory();
        File mainFile = f.newFile(getSimplifiedFilePath());
        File oldFile = f.newFile(getBackupSimplifiedFilePath());

        if (oldFile.isFile()) {
            oldFile.delete();
        }

        // A failed rename deletes both simplified files, so the new simplified file starts empty.
        if (mainFile.isFile() && !mainFile.renameTo(oldFile)) {
            // Failed to rename - try to delete
            AndroidLog.e(LOG_TAG, "Unable to rename file (logrotate)");
            mainFile.delete();
            oldFile.delete();
        }

        // The simplified file is reopened by name with the shared creation mode, and the pair is
        // replaced only when the open succeeds.
        simplifiedFileStream = f.openOutputStream(
                Utils.getContext(), getSimplifiedFileName(), getFileCreationMode());
        simplifiedFileWriter = new OutputStreamWriter(simplifiedFileStream);
            
        res = true;
    } catch (Exception e) {            
        AndroidLog.e(LOG_TAG, "Unable to logrotate",e);
        simplifiedFileStream = null;
        simplifiedFileWriter = null;
        res = false;
    }
    return res;
}

	// Return stack trace of caller used when logging
	private static String getCallerStackStr(int levelUp) {
		String callerStr;
		
		if (optAutoTrace) {
			// levelUp 0 is what the public level methods pass; debugWithCaller passes 1 so the
			// frame is taken one level further up its own call chain.
			int skipFrameCount = 4 + levelUp;
			StackTraceElement[] stackFrameArray = Thread.currentThread().getStackTrace();
	
			// A stack too short to hold the wanted index yields "\t[Unknown]" instead of an
			// out-of-bounds read.
			if (stackFrameArray.length > skipFrameCount) {
				StackTraceElement frame = stackFrameArray[skipFrameCount];
				String className = frame.getClassName();
				
				StringBuilder sb = new StringBuilder(80);
				
				sb.append(optFieldSeparator);
				sb.append('[');
				
				// Only a class name that starts with optTraceTrimStr is shortened; any other class
				// name appears in full.
				if (className.startsWith(optTraceTrimStr)) {
					// Trim "com.lanvino." prefix if it matches
					sb.append(className.substring(optTraceTrimStr.length()));
				} else {
					sb.append(className);
				}

				sb.append('.');				
				sb.append(frame.getMethodName());	
				
				int lineNum = frame.getLineNumber();
				// A line number of -1 means the frame carries none, so the ":line" part is left
				// out and the suffix reads like "\t[ui.Main.onCreate]".
				if (lineNum != -1) {
					sb.append(':');
					sb.append(lineNum);					
				}
								
				sb.append(']');
				
				callerStr = sb.toString();
			} else {
				// If not found at least add stub
				callerStr = optFieldSeparator + "[Unknown]";
			}
		} else {
			// An empty suffix leaves the message unchanged when auto-trace is off.
			callerStr = "";
		}
		
		return callerStr;
	}

	// Return stack trace of exception
	private static String getExceptionStackStr(Throwable th) {
		// Turns a throwable into a newline plus android.util.Log's stack trace text, or "" for
		// null, so the result can be appended to a message either way.
		if (th == null) {
			return "";
		} else {
			return "\n" + android.util.Log.getStackTraceString(th);
		}
	}

	// Call debug() function with appended caller info
	private static int debugWithCaller(String msg) {
		// Always logs at DEBUG under the default tag through the queued println, with a caller
		// suffix taken one frame further up than the level methods use.
		return println(DEBUG, optDefaultTag, msg + getCallerStackStr(1)); 
	}

	// *** Public methods ***

	/**
	 * Close the log file of the active file destination
	 */
	public synchronized static void disable() {
		// Only one file is closed: the main file when LOGFILE is set, otherwise the simplified
		// file. With both bits set, the simplified file stays open. The destination mask itself is
		// unchanged, so the next write reopens the file.
		if(isDestination(Log.LOGFILE)){
			closeFile();
		} else if ((isDestination(Log.SIMPLIFIEDLOGFILE))) {
		    closeSimplifiedFile();
		}
	}

	/**
	 * Is verbose logging flag set
	 */
	public synchronized static boolean isVerbose() {
		return optVerbose;
	}

	/**
	 * Set verbose logging flag
	 */
	public synchronized static void setVerbose(boolean enable) {
		// The flag is stored, but output is gated by AndroidLog.isLoggingEnabled in the println
		// methods. The flag therefore changes output only through setEnabled, which is called only
		// after Utils is initialized and when logs may be disabled or isGoodDynamicsBuild is true.
		optVerbose = enable;

		if (Utils.isInitialized()) {
			if (Utils.canDisableLogs() || Utils.isGoodDynamicsBuild()) {
				AndroidLog.setEnabled(enable);
			}
		}
	}

	/**
	 * Get current log destination configuration value
	 */
	public synchronized static int getDestination() {
		return optDestination;
	}

	/**
	 * Get current log destination configuration as text string
	 */
	public synchronized static String getDestinationStr() {
		// Lists the set destination bits in fixed order, joined by ", ". Example: a mask of 3
		// gives "ANDROIDLOG, LOGFILE", and 0 gives "".
		String s = "";
		
		if (isDestination(Log.ANDROIDLOG)) {
			s += (s.length() != 0 ? ", " : "") + "ANDROIDLOG";
		}
		if (isDestination(Log.LOGFILE)) {
			s += (s.length() != 0 ? ", " : "") + "LOGFILE";
		}
        if (isDestination(Log.SIMPLIFIEDLOGFILE)) {
            s += (s.length() != 0 ? ", " : "") + "SIMPLIFIEDLOGFILE";
        }
		if (isDestination(Log.STDOUT)) {
			s += (s.length() != 0 ? ", " : "") + "STDOUT";
		}
		if (isDestination(Log.STDERR)) {
			s += (s.length() != 0 ? ", " : "") + "STDERR";
		}
		if (isDestination(Log.REMOTETCP)) {
			s += (s.length() != 0 ? ", " : "") + "REMOTETCP";
		}
		if (isDestination(Log.TEST_NATIVELOG)) {
			s += (s.length() != 0 ? ", " : "") + "TEST_NATIVELOG";
		}
		
		return s;
	}
	
	/**
	 * Is log destination enabled
	 */
	public synchronized static boolean isDestination(int destination) {
		// True when any bit of the argument is set in the mask, not all of them. That is why
		// isDestination(~ANDROIDLOG) asks whether any destination other than the Android log is
		// on: a mask of 1 gives 1 & ~1 = 0, so false.
		return ((optDestination & destination) != 0);
	}

	/**
	 * Set one log destination, discarding previous
	 */
	public synchronized static void setDestination(int destination) {
		// Replaces the whole mask, then closes each file writer whose bit is now clear. Writers
		// are never opened here; a newly enabled file is opened lazily by its next write.
		optDestination = destination;
		if(!isDestination(Log.LOGFILE)){
			closeFile();
		}
		if (!isDestination(Log.SIMPLIFIEDLOGFILE)) {
		    closeSimplifiedFile();
		}
	}

	/**
	 * Add log destination to current set
	 */
	public synchronized static void addDestination(int destination) {
		// Only sets bits; a file destination added here opens on its next write.
		optDestination |= destination;
	}
	
	/**
	 * Remove log destination from current set
	 */
	public synchronized static void removeDestination(int destination) {
		// Clears the given bits, then closes every file writer whose destination is no longer set,
		// so a removed file is released right away.
		optDestination &= ~destination;
		if(!isDestination(Log.LOGFILE)){
			closeFile();
		} 
		if (!isDestination(Log.SIMPLIFIEDLOGFILE)) {
		    closeSimplifiedFile();           
		}
	}
	
	/**
	 * Get current log directory
	 */
	public synchronized static String getDirectory() {
		// Taken from Utils.getFilesDirectory on first use and cached. Nothing in this class resets
		// it, so later changes to the files directory are not seen.
		if (logDirectory == null) {
			logDirectory = Utils.getFilesDirectory();
		}
		
		return logDirectory;
	}

	/**
	 * Get full current log file path
	 */
	public synchronized static String getFilePath() {
		// When isGoodDynamicsBuild is true the path is the bare file name with no directory, as
		// passed to the IOFactory.
		if (Utils.isGoodDynamicsBuild()) {				
			return getFileName();
		}
	
		return getDirectory() + File.separatorChar + getFileName();
	}

    /**
     * Get simplified full current log file path
     */
	public synchronized static String getSimplifiedFilePath() {
		if (Utils.isGoodDynamicsBuild()) {				
			return getSimplifiedFileName();
		}
	    // Same rule as getFilePath: the bare name when isGoodDynamicsBuild is true, otherwise the
	    // log directory joined with the simplified name.
	    return getDirectory() + File.separatorChar + getSimplifiedFileName();
	}

	
	/**
	 * Get current log file name
	 */
	public synchronized static String getFileName() {
		// The default applies until setFileName stores another name; the value is cached in
		// logFileName.
		if (logFileName == null) {
			logFileName = optDefLogFileName;
		}
		
		return logFileName;
	}

    /**
     * Get current simplified log file name
     */
    public synchronized static String getSimplifiedFileName() {
        if (logSimplifiedFileName == null) {
            logSimplifiedFileName = optSimplLogFileName;
        }
        
        return logSimplifiedFileName;
    }
	
	/**
	 * Get current rotated log backup file path
	 */
	public synchronized static String getBackupFilePath() {
		// Backup path is the current main path plus ".01", matching the name doLogRotation renames
		// to and deleteFile removes.
		return getFilePath() + optBackupFileExt;
	}
	
    /**
     * Get current simplified rotated log backup file path
     */
	public synchronized static String getBackupSimplifiedFilePath() {
        // Simplified backup path, matching the target of doSimplifiedLogRotation.
        return getSimplifiedFilePath() + optBackupFileExt;
	}
	
    /**
	 * Get current rotated log backup file name
	 */
	public synchronized static String getBackupFileName() {
		// Name only, without directory, as getFileList reports it.
		return getFileName() + optBackupFileExt;
	}

	/**
	 * Get current system log file name
	 */
	public synchronized static String getSystemFileName() {
		if (logSystemFileName == null) {
			logSystemFileName = optSystemLogFilename;
		}
		
		return logSystemFileName;
	}

	/**
	 * Get current system log file path
	 */
	public synchronized static String getSystemFilePath() {
		// Unlike getFilePath, this always joins the log directory, whatever isGoodDynamicsBuild
		// returns, because logcat writes the file directly.
		return getDirectory() + File.separatorChar + getSystemFileName();
	}
	
	/**
	 * Specify log file to be used for logging
	 */
	public synchronized static void setFileName(String s) {
		// Both files are closed before their names change so the next write opens the new files
		// instead of continuing the old ones.
		closeFile();
		logFileName = s;
		
		closeSimplifiedFile();        
        // Derivation of the simplified name: "Test.log" gives "TestSimplified.log", while a name
        // without that ending just gets the suffix, so "Test.txt" gives "Test.txtSimplified".
        if (s.endsWith(".log")) {
            // split takes a regular expression, so the dot is escaped to split on literal dots.
            String[] parsedName = s.split("\\.");
            logSimplifiedFileName = parsedName[0] + "Simplified" + "." + parsedName[1];
        } else {
            logSimplifiedFileName = s + "Simplified";
        }
	}

	/**
	 * Disconnect from log file
	 */
	public synchronized static boolean closeFile() {
		// Flushes, then closes the writer and its stream, and returns false if either step failed.
		// The fields are nulled even after a failure, so the next write always attempts a fresh
		// open. With no file open it returns true and does nothing.
		boolean res = true;
		
		if (osw != null) {
			// flushFile acts only while LOGFILE is set; OutputStreamWriter.close also flushes, so
			// buffered text is written either way unless close fails.
			res &= flushFile();
			
			try {
				osw.close();
                fos.close();
            } catch (Exception e) {
                AndroidLog.e(LOG_TAG, "Unable to close log file", e);
                res = false;
            }
			
			osw = null;
            fos = null;
		}
		
		return res;
	}

    /**
     * Disconnect from simplified log file
     */
    public synchronized static boolean closeSimplifiedFile() {
        // Closes the simplified writer and stream like closeFile, nulling both even on failure;
        // true when nothing was open.
        boolean res = true;

        if (simplifiedFileWriter != null) {
            res &= flushSimplifiedFile();

            try {
                simplifiedFileWriter.close();
                simplifiedFileStream.close();
            } catch (Exception e) {
                AndroidLog.e(LOG_TAG, "Unable to close log file", e);
                res = false;
            }

            simplifiedFileWriter = null;
            simplifiedFileStream = null;
        }

        return res;
    }
    
	/**
	 * Flush output stream
	 */
	public static synchronized boolean flushFile() {
		// Flushes only when LOGFILE is set and a writer is open; otherwise it returns true without
		// doing anything.
		boolean res = true;
		
		if (isDestination(Log.LOGFILE) && (osw != null)) {			
			try {
				osw.flush();				
			} catch (Exception e) {
				AndroidLog.e(LOG_TAG, "Unable to flush log file", e);
				res = false;
			}
		}

		return res;
	}

	/**
	 * Flush simplified output stream
	 */
	public static synchronized boolean flushSimplifiedFile() {
	    // Flushes the simplified writer only when SIMPLIFIEDLOGFILE is set and a writer is open,
	    // otherwise returns true.
	    boolean res = true;

	    if (isDestination(Log.SIMPLIFIEDLOGFILE) && (simplifiedFileWriter != null)) {            
	        try {
	            simplifiedFileWriter.flush();               
	        } catch (Exception e) {
	            AndroidLog.e(LOG_TAG, "Unable to flush simplified log file", e);
	            res = false;
	        }
	    }

	    return res;
	}
		
	/**
	 * Delete log file(s)
	 */
	public static synchronized boolean deleteFile() {
		// Closes both files, then deletes the main file, its backup, the system log, the
		// simplified file and its backup. The result is false if the main file was absent or any
		// existing file failed to delete. Absent extra files do not affect it. Example: only the
		// main file exists and is deleted, so the result is true; no main file at all gives false
		// even if the other deletes succeed.
		boolean res = true;
		File fd;
		
		closeFile();
		closeSimplifiedFile();
		
		fd = Factories.getIOFactory().newFile(getFilePath());
		if (fd.isFile()) {
			res &= fd.delete();
		} else {
			res = false;
		}
		
		fd = Factories.getIOFactory().newFile(getFilePath() + optBackupFileExt);
		if (fd.isFile()) {
			res &= fd.delete();
		}
		
		fd = Factories.getIOFactory().newFile(getSystemFilePath());
		if (fd.isFile()) {
			res &= fd.delete();
		}
		
        fd = Factories.getIOFactory().newFile(getSimplifiedFilePath());
        if (fd.isFile()) {
            res &= fd.delete();
        }
        
        fd = Factories.getIOFactory().newFile(getSimplifiedFilePath() + optBackupFileExt);
        if (fd.isFile()) {
            res &= fd.delete();
        }
        
		if (res) {
			AndroidLog.d(LOG_TAG, "Deleted log file");
		}
		
		return res;
	}

	/** 
	 * Get list of existing log files
	 */
	public static synchronized List<String> getFileList() {
		// Returns file names, not paths, for the main log, its backup and the system log, in that
		// order, each only if it exists. Simplified files are not listed. The system log is
		// checked with a DefaultIOFactory, since saveSystemLog writes it through logcat rather
		// than through the configured factory.
		ArrayList<String> res = new ArrayList<String>(5);

		if (Factories.getIOFactory().newFile(getFilePath()).isFile()) {
			res.add(getFileName());
		}
		
		if (Factories.getIOFactory().newFile(getBackupFilePath()).isFile()) {
			res.add(getBackupFileName());
		}
		
		if ((new DefaultIOFactory()).newFile(getSystemFilePath()).isFile()) {
			res.add(getSystemFileName());
		}		
		
		return res;
	}

	/**
	 * Change method tracing setting
	 */
	public synchronized static void autoTrace(boolean on) {
		optAutoTrace = on;
	}

	/**
	 * Change auto-divider setting
	 */
	public synchronized static void autoDivider(boolean on) {
		optAutoDivider = on;
	}

	/**
	 * Real log output function
	 */
	public synchronized static int printlnSync(int priority, String tag, String msg) {
		
		// When Android logging is disabled, the record goes nowhere and 0 is returned.
		if (!AndroidLog.isLoggingEnabled()) {
			return 0;
		}
		
		boolean res = true;
		
		// A tag of exactly "-" is replaced by an empty tag in all outputs.
		if ((tag.length() != 0) && tag.equals("-")) {
			tag = "";
		}
		
		// The Android log is written before the initialization check, so records reach it even
		// before Utils is initialized.
		if (isDestination(Log.ANDROIDLOG)) {
			// Default log to standard Android logs
			AndroidLog.println(priority, tag, msg, null);
		}
		
		// File and stream destinations need Utils for timers, timestamps and the context. Before
		// initialization the call returns 0, even though the Android log was written.
		if (!Utils.isInitialized()) {
			return  0;
		}

		// Write the data to log for any destination other than the Android log
		if (isDestination(~Log.ANDROIDLOG)) {		
			// Record body shared by file, stdout and stderr: priority name, thread name, tag and
			// message separated by tabs, e.g. "Debug\tmain\tUI\thello". A priority outside the six
			// cases adds no name but still adds the tab.
			StringBuilder s = new StringBuilder();
	
			if (optWithPriority) {
				switch (priority) {
				case ASSERT:
					s.append("Assert");
					break;
				case DEBUG:
					s.append("Debug");
					break;
				case ERROR:
					s.append("Error");
					break;
				case INFO:
					s.append("Info");
					break;
				case VERBOSE:
					s.append("Verbose");
					break;
				case WARN:
					s.append("Warn");
					break;
				}
				s.append(optFieldSeparator);
			}       
	
			if (optWithThreadName) {
				s.append(Thread.currentThread().getName());
				s.append(optFieldSeparator);
			}
	
			s.append(tag);
			s.append(optFieldSeparator);
			s.append(msg);
	
			// Only the main file gets timestamps, headers and dividers; stdout and stderr receive
			// the bare body.
			if (isDestination(Log.LOGFILE)) {
	
				boolean needDivider = false;
				boolean headerTime = false;
				double time = 0.0;			
	
				if (optAutoDivider) {
					time = Utils.getTimer();				
	
					// The first file record since the class was loaded gets a header and a
					// divider. Later, a gap of more than 300 s adds a divider. Example: last
					// record at 1000.0 s and this one at 1301.0 s gives a gap of 301, so a divider
					// is added; at 1300.0 s the gap is exactly 300, so none is added.
					if (lastLogTime == 0.0) {
						headerTime = true;
						needDivider = true;
					} else if (time - lastLogTime > optAutoDivTimeSec) {
						needDivider = true;
					}
				}				
	
				// The capacity is only a size hint for the body plus timestamp and separators; the
				// builder grows as needed.
				StringBuilder sFile = new StringBuilder(s.length() + 16 + 10);
	
				// The file record is the timestamp, a tab, then the shared body.
				if (optWithTimestamp) {
					sFile.append(Utils.getTimestamp());
					sFile.append(optFieldSeparator);
				}       
	
				sFile.append(s);
					
				// On the first record the file receives, in order, a blank line, the header rule,
				// "# " plus the summary, the header rule, another blank line, and then the record.
				// The first blank line is dropped if the file is being created.
				if (headerTime) {
					if (needDivider) {
						// Insert new divider record
						res &= appendLineToFile(optDividerLine);					
					}
					
					// Insert new header records		
					String appInfoStr = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
						Utils.getProjectName(),
						Utils.getFullVersion(),
						Utils.isDebug() ? "debug" : "release",
						Utils.getBuildDate(),
						Utils.getBuildJobName(),
						Utils.getBuildPlatform(),
						Utils.getDeviceModel(),	
						Utils.getDevice().getFirmwareVersion(),
						Utils.getDevice().getScreen().getScreenWidthInPixels(),
						Utils.getDevice().getScreen().getScreenHeightInPixels(),
						Utils.getDevice().getScreen().getScreenDensityDpi(),
						Utils.isDisplayResolutionSupported()
					);
					// The header lines go through the same append path, so each is size-checked,
					// and their success is folded into res.
					res &= appendLineToFile(optHeaderLine);
					res &= appendLineToFile(optHeaderPrefix + appInfoStr);
					res &= appendLineToFile(optHeaderLine);
				}	
			
				if (needDivider) {
					// Insert new divider record
					res &= appendLineToFile(optDividerLine);
				}
				
				// The record itself is written last, after any header or divider, so it follows
				// them in the file.
				res &= appendLineToFile(sFile.toString());			

				// The timer is updated even when a write failed, so the next divider decision
				// measures from this attempt.
				if (optAutoDivider) {
					lastLogTime = time;
				}				        		
			}
				
			if (isDestination(Log.STDOUT)) {
				System.out.println(s);
			}
			if (isDestination(Log.STDERR)) {
				System.err.println(s);
			}
		}

		// Returns 1 only if every file write in this call succeeded; with no file destination set,
		// res stays true and 1 is returned.
		return res ? 1 : 0;
	}

	/**
	 * Queues file output on the writer thread and returns 1 whenever it gets this far, so a failed
	 * file write is not reported here. The lines reach the file after this method returns.
	 * printlnSync does the same work synchronously and returns 0 if any file write failed.
	 */
	public synchronized static int println(int priority, String tag, String msg) {
	
		if (!AndroidLog.isLoggingEnabled()) {
			return 0;
		}
		
		// Same "-" tag rule as printlnSync.
		if ((tag.length() != 0) && tag.equals("-")) {
			tag = "";
		}
		
		// The Android log is written on the calling thread right away; only file lines are
		// deferred.
		if (isDestination(Log.ANDROIDLOG)) {
			// Default log to standard Android logs
			AndroidLog.println(priority, tag, msg, null);
		}
		
		// Before Utils is initialized only the Android log is written and 0 is returned.
		if (!Utils.isInitialized()) {
			return  0;
		}
		
		// Write the data to log for any destination other than the Android log
		if (isDestination(~Log.ANDROIDLOG)) {		
			// Builds the same tab-separated body as printlnSync so queued and direct file records
			// look alike.
			StringBuilder s = new StringBuilder();
	
			if (optWithPriority) {
				switch (priority) {
				case ASSERT:
					s.append("Assert");
					break;
				case DEBUG:
					s.append("Debug");
					break;
				case ERROR:
					s.append("Error");
					break;
				case INFO:
					s.append("Info");
					break;
				case VERBOSE:
					s.append("Verbose");
					break;
				case WARN:
					s.append("Warn");
					break;
				}
				s.append(optFieldSeparator);
			}       
	
			if (optWithThreadName) {
				s.append(Thread.currentThread().getName());
				s.append(optFieldSeparator);
			}
	
			s.append(tag);
			s.append(optFieldSeparator);
			s.append(msg);
	
			if (isDestination(Log.LOGFILE)) {
	
				boolean needDivider = false;
				boolean headerTime = false;
				double time = 0.0;			
	
				if (optAutoDivider) {
					time = Utils.getTimer();				
	
					if (lastLogTime == 0.0) {
						// Same rule as printlnSync: the first record after loading gets the header,
						// and a gap of more than 300 seconds gets a divider.
						headerTime = true;
						needDivider = true;
					} else if (time - lastLogTime > optAutoDivTimeSec) {
						needDivider = true;
					}
				}				
	
				// The timestamp is taken here on the calling thread, so it records when the call
				// was made, not when the writer thread runs.
				StringBuilder sFile = new StringBuilder(s.length() + 16 + 10);
	
				if (optWithTimestamp) {
					sFile.append(Utils.getTimestamp());
					sFile.append(optFieldSeparator);
				}       
	
				sFile.append(s);
					
				// Each header and divider line is posted separately; because this method holds the
				// class monitor while posting them, lines from concurrent println calls cannot
				// interleave within a record.
				if (headerTime) {
					if (needDivider) {
						// Insert new divider record
						appendLineToFileAsync(optDividerLine);
					}
					
					// Insert new header records		
					String appInfoStr = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
						Utils.getProjectName(),
						Utils.getFullVersion(),
						Utils.isDebug() ? "debug" : "release",
						Utils.getBuildDate(),
						Utils.getBuildJobName(),
						Utils.getBuildPlatform(),
						Utils.getDeviceModel(),	
						Utils.getDevice().getFirmwareVersion(),
						Utils.getDevice().getScreen().getScreenWidthInPixels(),
						Utils.getDevice().getScreen().getScreenHeightInPixels(),
						Utils.getDevice().getScreen().getScreenDensityDpi(),
						Utils.isDisplayResolutionSupported()
					);
					// The summary line is formatted on the calling thread, so the Utils device and
					// build lookups run here rather than on the writer thread.
					appendLineToFileAsync(optHeaderLine);
					appendLineToFileAsync(optHeaderPrefix + appInfoStr);
					appendLineToFileAsync(optHeaderLine);
				}	
			
				if (needDivider) {
					// Insert new divider record
					appendLineToFileAsync(optDividerLine);
				}
				
				// The record is queued after its header and divider, and the single writer thread
				// keeps that order in the file.
				appendLineToFileAsync(sFile.toString());			

				if (optAutoDivider) {
					// lastLogTime advances when the record is queued, so divider gaps are measured
					// between calls, not between file writes.
					lastLogTime = time;
				}				        		
			}
				
			// Console output happens right away, so it can appear before the queued file line is
			// written.
			if (isDestination(Log.STDOUT)) {
				System.out.println(s);
			}
			if (isDestination(Log.STDERR)) {
				System.err.println(s);
			}
		}

		// A failure of a queued write is reported only through the Android log, not in this return
		// value.
		return 1;
	}
	
	 
	 /**
     * Write simplified messages into file. 
     */
    public synchronized static int printlnSimplified(int priority, String tag, String msg) {
    
    	// Writes a shorter record to the simplified file on the calling thread and returns 1 on
    	// success and 0 otherwise. It does not write to the Android log.
    	if (!AndroidLog.isLoggingEnabled()) {
	    	return 0;
		}
    	
    	// Without the SIMPLIFIEDLOGFILE bit nothing is formatted and 0 is returned.
    	if (!isDestination(Log.SIMPLIFIEDLOGFILE)) {
    	    // No need to look further
            return 0;
        }
    	
        boolean res = true;
        
        if ((tag.length() != 0) && tag.equals("-")) {
            tag = "";
        }
                   
        StringBuilder s = new StringBuilder();
    
        // Priorities become one-letter codes, so a record reads like "[D]\t[Tag]\tmessage" after
        // the timestamp. An unknown priority adds no code but keeps the tab.
        switch (priority) {
        case ASSERT:
            s.append("[A]");
            break;
        case DEBUG:
            s.append("[D]");
            break;
        case ERROR:
            s.append("[E]");
            break;
        case INFO:
            s.append("[I]");
            break;
        case VERBOSE:
            s.append("[V]");
            break;
        case WARN:
            s.append("[W]");
            break;
        }
        
        s.append(optFieldSeparator);
        s.append("[" + tag + "]");
        s.append(optFieldSeparator);
        s.append(msg);
    
        boolean needDivider = false;
        boolean headerTime = false;
        double time = 0.0; 
    
        if (optAutoDivider) {
            time = Utils.getTimer();             
    
            // lastLogTime_ gives the simplified file its own first-record header and 300-second
            // divider rule, independent of the main file.
            if (lastLogTime_ == 0.0) {
                headerTime = true;
                needDivider = true;
            } else if (time - lastLogTime_ > optAutoDivTimeSec) {
                needDivider = true;
            }
        }                
    
        StringBuilder sFile = new StringBuilder(s.length() + 16 + 10);
    
        if (optWithTimestamp) {
            sFile.append(Utils.getTimestamp());
            sFile.append(optFieldSeparator);
        }       
    
        sFile.append(s);
            
        // Same header sequence as the main file, written to the simplified file with success
        // folded into res.
        if (headerTime) {
            if (needDivider) {
                // Insert new divider record
                res &= appendLineToSimplifiedFile(optDividerLine);                    
            }
            
            // Insert new header records        
            String appInfoStr = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
                Utils.getProjectName(),
                Utils.getFullVersion(),
                Utils.isDebug() ? "debug" : "release",
                Utils.getBuildDate(),
                Utils.getBuildJobName(),
                Utils.getBuildPlatform(),
                Utils.getDeviceModel(),    
                Utils.getDevice().getFirmwareVersion(),
                Utils.getDevice().getScreen().getScreenWidthInPixels(),
                Utils.getDevice().getScreen().getScreenHeightInPixels(),
                Utils.getDevice().getScreen().getScreenDensityDpi(),
                Utils.isDisplayResolutionSupported()
            );
            res &= appendLineToSimplifiedFile(optHeaderLine);
            res &= appendLineToSimplifiedFile(optHeaderPrefix + appInfoStr);
            res &= appendLineToSimplifiedFile(optHeaderLine);
        }    
    
        if (needDivider) {
            // Insert new divider record
            res &= appendLineToSimplifiedFile(optDividerLine);
        }
        
        // The record comes after any header or divider lines.
        res &= appendLineToSimplifiedFile(sFile.toString());
            
        if (optAutoDivider) {
            // The simplified timer is updated even when a write failed.
            lastLogTime_ = time;
        }                            
                
        return res ? 1 : 0;
    }

	
	/**
	 * Call system logcat application and save output into log file
	 * @param maxLines Optional limit on number of lines from the end to write
	 * @return result True if system log was successfully saved
	 */
	public synchronized static boolean saveSystemLog(int maxLines) {
		// Captures the system log by running logcat with -d, which dumps the buffer and exits, "-v
		// threadtime" formatting and "-f" to write the system log file. It blocks while holding
		// the class monitor until logcat exits, so other logging calls wait. It returns true only
		// on exit code 0.
		AndroidLog.d(LOG_TAG, "saveSystemLog() executing logcat");
			
		String fullFilePath = getSystemFilePath();
        
        // Deleting first keeps a previous capture from surviving, since logcat -f writes to the
        // file; a failed delete is ignored.
        try {
            (new File(fullFilePath)).delete();
    	} catch (Exception e) {
    	    // do nothing
    	}   
		
		String logcatCmd = optLogcatCommand;
		
		// Save output to file
		logcatCmd += " -f " + fullFilePath;
		
		// 0 means no limit. Example: maxLines 200 builds "logcat -d -v threadtime -f <path> -t
		// 200", which keeps only the last 200 lines.
		if (maxLines != 0) {		
			// Limit output lines
			logcatCmd += " -t " + maxLines;
		}
		
		try {
			Process proc = Runtime.getRuntime().exec(logcatCmd);
	
			// Runtime.exec throws on failure rather than returning null, so errors normally reach
			// the catch block below.
			if (proc == null) {
				AndroidLog.e(LOG_TAG, "Unable to get System log - exec failed");
				return false;
			}
	
			// The file is complete only after the process exits, so the method waits here before
			// reporting.
			int procResult = proc.waitFor();
			if (procResult == 0) {

				long logSize = 0;
				try {
					// The size is only logged; a zero or unreadable size does not change the
					// result.
					logSize = (new File(fullFilePath)).length();
				} catch (Exception e) {
					// do nothing
				}
				
				AndroidLog.d(LOG_TAG, "saveSystemLog() success, log size: " + logSize);
				return true;
							
			}
			
			AndroidLog.d(LOG_TAG, "saveSystemLog() failed");
			return false;			    
			
		} catch (Exception e) {
			AndroidLog.e(LOG_TAG, "Unable to get System log",e);
			return false;
		}
	}
	
	/**
	 * Call system logcat application and save output into log file
	 * @return result True if system log was successfully saved
	 */	
	public synchronized static boolean saveSystemLog() {
		// A limit of 0 captures the full logcat dump.
		return saveSystemLog(0);
	}
	
	public synchronized static boolean saveSystemLog_old() {
		// Captures logcat by reading its standard output through a 64 KiB buffer. Each line is
		// written with CR LF to the system log file, opened through Context.openFileOutput with
		// Utils' private mode. It returns true when logcat exits with code 0 after all output was
		// copied.
		AndroidLog.d(LOG_TAG, "saveSystemLog_old() executing logcat");
			
        String logFileName = getSystemFileName();
		String logFilePath = getSystemFilePath();
        // The previous file is removed by name through the Context before writing a new one.
        Utils.getContext().deleteFile(logFileName);
		
		// Save output to file
		OutputStream fos = null;
		OutputStreamWriter osw = null;
		
		try {
            Process proc = Runtime.getRuntime().exec(optLogcatCommand);
    
            if (proc == null) {
                AndroidLog.e(LOG_TAG, "Unable to get System log - exec failed");
                return false;
            }
    	    
    	    fos = Utils.getContext().openFileOutput(logFileName, Utils.getCreatePrivateFileMode());
    	    osw = new OutputStreamWriter(fos);

            // Reading the process's stdout is what drains logcat here, since the command has no -f
            // option.
            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()),
                    optLogReadBufferSize);
    
            String logLine;
            
            // logcat -d ends its output after the dump, so readLine returns null and the loop
            // ends.
            while ((logLine = br.readLine()) != null) {
                osw.write(logLine);
                osw.write(optFileEolStr);
            }
            osw.flush();
            osw.close();
    		fos.close();
    		
            // The exit code is read only after all output was copied and the file was closed.
            int procResult = proc.waitFor();
            if (procResult == 0) {
                long logSize = 0;
                try {
                    logSize = (new File(logFilePath)).length();
                } catch (Exception e) {
                    // do nothing
                }
                
                AndroidLog.d(LOG_TAG, "saveSystemLog_old() success, log size: " + logSize);
                return true;
                            
            }
            
            AndroidLog.d(LOG_TAG, "saveSystemLog_old() failed");
            return false;               
            
		} catch (Exception e) {
			AndroidLog.e(LOG_TAG, "Unable to get System log",e);
		}
		
		return false;
	}
	
	// *** Methods for reading system log file ***
	
	public synchronized static ArrayList<String> getSystemLogAsArray(int maxLines) {
		// Captures a fresh system log on each call, then loads it as lines. It returns null when
		// the capture fails, while the string variant returns "" in that case.
		String fileName = getSystemFilePath();
	
		if (saveSystemLog(maxLines)) {
			return Utils.loadTextFileToArray(fileName);
		}
			
		return null;
	}
	
	/**
	 * No line limit.
	 */
	public synchronized static ArrayList<String> getSystemLogAsArray() {
		return getSystemLogAsArray(0);
	}
	
	public synchronized static String getSystemLogAsString(int maxLines) {
		String fileName = getSystemFilePath();
		
		// Loads the whole captured file as one string after a successful capture.
		if (saveSystemLog(maxLines)) {
			return Utils.loadTextFile(fileName);
		}

		return "";
	}
	
	/**
	 * No line limit.
	 */
	public synchronized static String getSystemLogAsString() {
		return getSystemLogAsString(0);
	}
	
	// *** Public methods mimicking android.util.Log API ***
	
	public static int wtf(String tag, String msg) {
		// There is no separate assert-level handling; each wtf variant logs at ERROR through the
		// matching e method.
		return e(tag, msg);
    }

    public static int wtf(String msg) {
    	return e(msg);
    }
    
    public static int wtf(String tag, String msg, Throwable tr) {
    	return e(tag, msg, tr);
    }
	
	// ERROR
    
	public static int e(String tag, String msg) {

		// A null tag is logged as "null" and an empty tag as the default tag; a null message
		// becomes "null". The caller suffix is then appended before the record is queued through
		// println.
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = optDefaultTag;			
		}	
				
		return println(Log.ERROR, tag, 
			(msg != null ? msg : "null") + getCallerStackStr(0));
    }
    
    /**
     * The default tag is used, and the caller suffix is appended as in the tagged form.
     */
    public static int e(String msg) {
		return println(Log.ERROR, optDefaultTag, 
			(msg != null ? msg : "null") + getCallerStackStr(0));
    }

    /**
     * An empty message becomes "Exception". The throwable's stack trace is printed by
     * printStackTrace, not added to the log record. A null th causes a NullPointerException after
     * the record is already logged.
     */
    public static int e(String tag, String msg, Throwable th) {

		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = optDefaultTag;			
		}

    	if (msg == null) {
    		msg = "null";
    	} else if (msg.length() == 0) {
    		msg = "Exception";
    	}
    	// The record is queued before the stack trace is printed, so the trace may appear first on
    	// standard error.
    	int s = (println(Log.ERROR, tag, msg + getCallerStackStr(0)));
		th.printStackTrace();
    	return s;
    }
	
	// WARNING
    
	public static int w(String tag, String msg) {
		
		// Same tag and message rules as e, at WARN priority.
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = optDefaultTag;			
		}		
		
		return println(Log.WARN, tag, 
			(msg != null ? msg : "null") + getCallerStackStr(0));
    }
    
    public static int w(String msg) {
		return println(Log.WARN, optDefaultTag, 
			(msg != null ? msg : "null") + getCallerStackStr(0));
    }

    /**
     * Same as the throwable form of e but at WARN; th must not be null.
     */
    public static int w(String tag, String msg, Throwable th) {

		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = optDefaultTag;			
		}

    	if (msg == null) {
    		msg = "null";
    	} else if (msg.length() == 0) {
    		msg = "Exception";
    	}
    	
    	    	
    	int s = (println(Log.WARN, tag, msg + getCallerStackStr(0)));
    	th.printStackTrace();
    	return s;
    }

	// INFO
    
	public static int i(String tag, String msg) {
		
		// Same rules as e, at INFO priority.
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = optDefaultTag;			
		}		
		
		return println(Log.INFO, tag, 
			(msg != null ? msg : "null") + getCallerStackStr(0));
    }
    
    public static int i(String msg) {
		return println(Log.INFO, optDefaultTag, 
			(msg != null ? msg : "null") + getCallerStackStr(0));
    }

    /**
     * INFO form with a throwable; the stack trace goes to printStackTrace, not to the log record.
     */
    public static int i(String tag, String msg, Throwable th) {

		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = optDefaultTag;			
		}

    	if (msg == null) {
    		msg = "null";
    	} else if (msg.length() == 0) {
    		msg = "Exception";
    	}
    	int s = (println(Log.INFO, tag, msg + getCallerStackStr(0)));
    	th.printStackTrace();
    	return s;
    }
    
	// DEBUG
    
	public static int d(String tag, String msg) {

		// Same rules as e, at DEBUG priority; this is the method runBenchmark times in its
		// non-native loop.
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = optDefaultTag;			
		}		
		
		return println(Log.DEBUG, tag, 
			(msg != null ? msg : "null") + getCallerStackStr(0));
    }
    
    public static int d(String msg) {
		return println(Log.DEBUG, optDefaultTag, 
			(msg != null ? msg : "null") + getCallerStackStr(0));
    }

    /**
     * DEBUG form with a throwable, same rules as e.
     */
    public static int d(String tag, String msg, Throwable th) {

		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = optDefaultTag;			
		}

    	if (msg == null) {
    		msg = "null";
    	} else if (msg.length() == 0) {
    		msg = "Exception";
    	}
    	int s = (println(Log.DEBUG, tag, msg + getCallerStackStr(0)));
    	th.printStackTrace();
		return s;
    }
	
    // VERBOSE
    
	public static int v(String tag, String msg) {

		// Same rules as e, at VERBOSE priority.
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = optDefaultTag;			
		}		
		
		return println(Log.VERBOSE, tag, 
			(msg != null ? msg : "null") + getCallerStackStr(0));
    }
    
    public static int v(String msg) {
		return println(Log.VERBOSE, optDefaultTag, 
			(msg != null ? msg : "null") + getCallerStackStr(0));
    }

    /**
     * VERBOSE form with a throwable, same rules as e.
     */
    public static int v(String tag, String msg, Throwable th) {

		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = optDefaultTag;			
		}

    	if (msg == null) {
    		msg = "null";
    	} else if (msg.length() == 0) {
    		msg = "Exception";
    	}
    	int s = (println(Log.VERBOSE, tag, msg + getCallerStackStr(0)));
    	th.printStackTrace();
		return s;
    }

	// *** External common static methods ***

    // Prints a debug "Alive" message with caller info.
    public static void alive() {
    	// Logs "Alive" with the caller suffix at DEBUG under the default tag.
    	println(Log.DEBUG, optDefaultTag, 
    			"Alive" + getCallerStackStr(0));
    }
    
    // Prints a debug "Alive" message with caller info under the given tag.
    public static void alive(String tag) {
    	// The tag goes to println without the null and empty checks the level methods apply, so
    	// "-" becomes empty and null fails in println.
    	println(Log.DEBUG, tag, 
    			"Alive" + getCallerStackStr(0));
    }
    
	public static void trace(String tag) {
  	  // The stack comes from a new Throwable; index 0 is this method, so the loop starts at 1 and
  	  // lists the caller and every frame above it, one per line.
  	  final StackTraceElement[] stackTraceArr = new Throwable().getStackTrace();
  	  final StringBuilder sb = new StringBuilder();
  	  
  	  sb.append("Method stacktrace: ");
  	  
  	  for (int i = 1; i < stackTraceArr.length; i++) {
  		  sb.append("\n").append(stackTraceArr[i].toString());
  	  }
  	  
  	  // d adds its own caller suffix, so the record ends with the frame that called d, which is
  	  // this method.
  	  Log.d(tag, sb.toString());

    }

	/**
	 * Logs at ERROR through e and does not throw, so execution continues after a failed check.
	 */
	public static void fail(String tag, String msg) {
    	Log.e(tag, msg);
    }
    
	public static void fail(String tag, String msg, Throwable th) {
    	Log.e(tag, msg, th);
    }
    
    /**
     * A false condition logs "Assertion failed: " plus the message at ERROR; a true condition logs
     * nothing. Nothing is thrown either way.
     */
    public static void assertTrue(boolean cond, String tag, String msg) {
		if (!cond) {
			Log.fail(tag, "Assertion failed: " + msg);
		}
    }

    public static void assertTrue(boolean cond, String tag, String msg, Throwable th) {
		if (!cond) {
			Log.fail(tag, "Assertion failed: " + msg, th);
		}
    }

    /**
     * Inverts the condition and delegates, so a true value logs the failure message.
     */
    public static void assertFalse(boolean comdd, String tag, String msg) {
    	assertTrue(!comdd, tag, msg);
    }
    
    public static void assertFalse(boolean comdd, String tag, String msg, Throwable th) {
    	assertTrue(!comdd, tag, msg, th);
    }

    /**
     * Logs a failure when obj is not null.
     */
    public static void assertNull(Object obj, String tag, String msg) {
    	assertTrue(obj == null, tag, msg);
    }

    public static void assertNull(Object obj, String tag, String msg, Throwable th) {
    	assertTrue(obj == null, tag, msg, th);
    }

    /**
     * Logs a failure when obj is null.
     */
    public static void assertNotNull(Object obj, String tag, String msg) {
    	assertTrue(obj != null, tag, msg);
    }

    public static void assertNotNull(Object obj, String tag, String msg, Throwable th) {
    	assertTrue(obj != null, tag, msg, th);
    }
    
	/**
	 * Logs each array element as its own DEBUG record and returns the sum of println results. That
	 * sum is the number of records accepted: 0 for an empty array, and 0 as well when logging is
	 * disabled. Null elements are logged as "null".
	 */
	public static int d(String tag, String[] msgArr) {
		int s = 0;
		
		int length = msgArr.length;
		for (int i = 0; i < length; i++) {
			s += d(tag, msgArr[i]);
		}

		return s;
	}

	public static int d(String[] msgArr) {
		return d(optDefaultTag, msgArr);
	}

	/**
	 * Native log, for native source code only
	 */
	public static void logNative(int nativePriorityLevel, String msg) {

		// Maps native levels to priorities: 0 and 1 become ERROR, 2 WARN, 3 INFO, 4 DEBUG, and any
		// other value, including negatives and 5, VERBOSE. Records use NATIVE_LOG_TAG and carry no
		// caller suffix.
		int priority;

		if (msg == null) {
			msg = "null";
		}		
		
		switch (nativePriorityLevel) {
		
		// FATAL
		case 0:
		// ERROR
		case 1:
			priority = Log.ERROR;
			break;
			
		// WARNING
		case 2:
			priority = Log.WARN;
			break;
			
		// INFO
		case 3:
			priority = Log.INFO;
			break;
			
		// DEBUG
		case 4:
			priority = Log.DEBUG;
			break;
			
		// VERBOSE
		default:
			priority = Log.VERBOSE;
			break;
			
		}
		println(priority, NATIVE_LOG_TAG, msg);
		
		// The destination is checked before the filter so filtering is skipped when no simplified
		// file is wanted. Simplified records use LOG_TAG, not the native tag.
		if (isDestination(Log.SIMPLIFIEDLOGFILE) && SimplifiedLogFilter.filterPasses(msg)) {
		    printlnSimplified(priority, LOG_TAG, msg);
		}
	}
	
	public synchronized static void sysInfo() {
		// Each line is a separate DEBUG record through the queued println, with the caller suffix
		// from debugWithCaller.
		debugWithCaller("*** System information dump start ***");
		debugWithCaller("Operating system:   " + System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));
		debugWithCaller("Firmware version:   " + Utils.getDevice().getFirmwareVersion());
		debugWithCaller("Device model:       " + Utils.getDeviceModel());
		debugWithCaller("Java JRE version:   " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
		debugWithCaller("Java VM version:    " + System.getProperty("java.vm.version") + " " + System.getProperty("java.vm.name"));
		debugWithCaller("Java main class:    " + Utils.getMainClassName());
		debugWithCaller("Java class path:    " + System.getProperty("java.class.path"));
		debugWithCaller("Java library path:  " + System.getProperty("java.library.path"));
		debugWithCaller("Java home path:     " + System.getProperty("java.home"));
		debugWithCaller("User name:          " + System.getProperty("user.name"));
		debugWithCaller("User home path:     " + System.getProperty("user.home"));
		debugWithCaller("Environment path:   " + System.getenv("PATH"));
		debugWithCaller("Current directory:  " + System.getProperty("user.dir"));
		debugWithCaller("Data storage total: " + Utils.getFormattedNum(Utils.getDataStorageTotal()) + " bytes");
		debugWithCaller("Data storage used:  " + Utils.getFormattedNum(Utils.getDataStorageUsed()) + " bytes");
		debugWithCaller("Data storage free:  " + Utils.getFormattedNum(Utils.getDataStorageFree()) + " bytes");
		debugWithCaller("Ext. storage total: " + Utils.getFormattedNum(Utils.getExternalStorageTotal()) + " bytes");
		debugWithCaller("Ext. storage used:  " + Utils.getFormattedNum(Utils.getExternalStorageUsed()) + " bytes");
		debugWithCaller("Ext. storage free:  " + Utils.getFormattedNum(Utils.getExternalStorageFree()) + " bytes");
		debugWithCaller("Java RT heap size:  " + Utils.getFormattedNum(Runtime.getRuntime().totalMemory()) + " bytes");
		debugWithCaller("Java RT used heap:  " + Utils.getFormattedNum(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + " bytes");
		debugWithCaller("Java RT free heap:  " + Utils.getFormattedNum(Runtime.getRuntime().freeMemory()) + " bytes");
		debugWithCaller("Java RT max heap:   " + Utils.getFormattedNum(Runtime.getRuntime().maxMemory()) + " bytes");

	    debugWithCaller("Active threads:     " + Thread.activeCount());
	
		// Check timer precision (measured)
		double timerPrecisionSec = Utils.getTimerPrecision(); 	
		// The measured precision is in seconds and is shown in microseconds, so 0.000001 s prints
		// "1.0 microseconds (measured)".
		debugWithCaller("Timer precision:    " + String.format("%.1f microseconds (measured)", timerPrecisionSec * 1000000.0));
		
		debugWithCaller("*** System information dump end ***");
	}

	public synchronized static void cfgInfo() {
		// Reports the current destinations and the file path plus the fixed and switchable
		// options, each as one DEBUG record.
		debugWithCaller("*** Log configuration dump start ***");
		debugWithCaller("Destination:        " + getDestinationStr());
		debugWithCaller("Log file path:      " + getFilePath());
		debugWithCaller("Timestamp field:    " + (optWithTimestamp ? "Yes" : "No"));
		debugWithCaller("Priority field:     " + (optWithPriority ? "Yes" : "No"));
		debugWithCaller("Thread field:       " + (optWithThreadName ? "Yes" : "No"));
		debugWithCaller("Auto-trace field:   " + (optAutoTrace ? "Yes" : "No"));
		debugWithCaller("Auto-divider:       " + (optAutoDivider ? "Yes" : "No") + (optAutoDivider ? " (" + optAutoDivTimeSec + " seconds)" : ""));
		debugWithCaller("File flush:         " + (optFileFlush ? "Yes" : "No"));
		// optFileLock is a constant, so this line always reports "No".
		debugWithCaller("File lock:          " + (optFileLock ? "Yes" : "No"));
		debugWithCaller("*** Log configuration dump end ***");
	}
	
	/**
	 * Run line-by-line logging benchmark for configuration
	 */
	private static int runBenchmark(boolean isNativeLog, double logDurationSec) {
		// Logs batches of five lines until logDurationSec has passed and returns lines per second,
		// rounded. Time is checked only between batches, so the real elapsed time is measured and
		// used. Example: 12,345 lines in 0.5 s gives 24,690.
		int numLines = 0;
		double timeStart = Utils.getTimer();
		double timeEnd = timeStart + logDurationSec;

		final String benchmarkTag = "BriaTest";

		// The native path calls android.util.Log directly, bypassing this class, as a baseline for
		// comparison.
		if (isNativeLog) {
			
			while (Utils.getTimer() < timeEnd) {
				android.util.Log.d(benchmarkTag, "Test Message ABCDEFGHIJKLMNOPQRSTUVWXYZ 0001");
				android.util.Log.d(benchmarkTag, "Test Message ABCDEFGHIJKLMNOPQRSTUVWXYZ 0002");
				android.util.Log.d(benchmarkTag, "Test Message ABCDEFGHIJKLMNOPQRSTUVWXYZ 0003");
				android.util.Log.d(benchmarkTag, "Test Message ABCDEFGHIJKLMNOPQRSTUVWXYZ 0004");
				android.util.Log.d(benchmarkTag, "Test Message ABCDEFGHIJKLMNOPQRSTUVWXYZ 0005");
				numLines += 5;
			}
			
		} else {

			while (Utils.getTimer() < timeEnd) {
				d(benchmarkTag, "Test Message ABCDEFGHIJKLMNOPQRSTUVWXYZ 0001");
				d(benchmarkTag, "Test Message ABCDEFGHIJKLMNOPQRSTUVWXYZ 0002");
				d(benchmarkTag, "Test Message ABCDEFGHIJKLMNOPQRSTUVWXYZ 0003");
				d(benchmarkTag, "Test Message ABCDEFGHIJKLMNOPQRSTUVWXYZ 0004");
				d(benchmarkTag, "Test Message ABCDEFGHIJKLMNOPQRSTUVWXYZ 0005");
				numLines += 5;
			}
			
		}
		
		double timeSpent = Utils.getTimer() - timeStart;

		// Calculate logs transfer rate, logs/second
		return (int) Math.round((double) numLines / timeSpent);
	}
	
	/**
	 * Single test suite run
	 */
	public synchronized static String benchmarkCase(String desc, int destination) {
		// Runs five rounds, each a 0.5 s pause followed by a 0.5 s timed run, under the given
		// destination. It restores the previous file name and destination, logs each round and the
		// average, and returns the average line.
		int ITERATIONS = 5;
		double EPISODE_TIME = 0.5;
		double PAUSE_TIME = 0.5;
		String SUITE_LOG_FILENAME = "BriaBenchmark.log";
		// The array holds up to 10 results, more than the 5 rounds used.
		int[] caseResult = new int[10];
		int caseResSum = 0;
		
		debugWithCaller("*** Benchmark start [" + desc + "] ***");

		// Store globals and set new
		int saveDestination = getDestination();
		// The current name is saved so it can be restored after the benchmark file is deleted.
		String saveLogFile = getFileName();
		
		// The file-name swap depends on the destination passed in, which is also the one in force
		// at cleanup.
		if ((destination & Log.LOGFILE) != 0) {
			setFileName(SUITE_LOG_FILENAME);
		}
		// setDestination also closes any file writer whose destination is not in the test mask.
		setDestination(destination);

		// TEST_NATIVELOG switches every log call in this case, including the round banner, to
		// android.util.Log.
		boolean isNativeLog = isDestination(Log.TEST_NATIVELOG);
		
		// Run benchmarks
		for (int i = 0; i < ITERATIONS; i++) {
			
			if (isNativeLog) {
				android.util.Log.d("BriaTest", "Test #" + (i + 1) + "[" + desc + "]");
			} else {
				d("BriaTest", "Test #" + (i + 1) + "[" + desc + "]");
			}

			// Pausing before each timed run lets writes left from the previous round settle so
			// they are not counted.
			Utils.sleep((long) (PAUSE_TIME * 1000.0));			

			int result = runBenchmark(isNativeLog, EPISODE_TIME);
			
			caseResult[i] = result;
			caseResSum += result;
		}

		// Average of the five rates, rounded. Example: 100, 200, 300, 400 and 500 sum to 1500,
		// giving 300.
		int caseResAvg = (int) Math.round((double) caseResSum / (double) ITERATIONS);

		// Cleanup
		if (isDestination(Log.LOGFILE)) {
			// deleteFile removes the benchmark file and its backup, and also the system log and
			// the simplified files, before the saved name is restored.
			deleteFile();
			setFileName(saveLogFile);
		}

		// Results are logged after the original destination is restored, so they go to the normal
		// outputs.
		setDestination(saveDestination);
		
		// Output benchmarks, logs rate and time
		for (int i = 0; i < ITERATIONS; i++) {
			// Each round's rate is logged as a separate DEBUG record.
			debugWithCaller(String.format("Test #%d: %d events/second [%s]", 
					i + 1, caseResult[i], desc));
		}
		
		String avgStr = String.format("Average: %d events/second [%s]", 
				caseResAvg, desc);
		debugWithCaller(avgStr);
		
		debugWithCaller("*** Benchmark end [" + desc + "] ***");

		return avgStr;
	}
	
	/**
	 * Multiple tests configurations
	 */
	public synchronized static void benchmarkSuite() {
		// Runs seven benchmark cases, switching flush, close and auto-trace between them, then
		// logs every case's average line. The three switches are saved first and restored at the
		// end. All cases except the native one keep ANDROIDLOG on, and the file cases add LOGFILE.
		ArrayList<String> results = new ArrayList<String>(7);

		// Store globals and set new
		boolean saveFileFlush = optFileFlush;
		boolean saveFileClose = optFileClose;
		boolean saveAutoTrace = optAutoTrace;
		// Starting with flush, close and trace off gives the cheapest configuration; later cases
		// turn one option on at a time.
		optFileFlush = false;
		optFileClose = false;
		optAutoTrace = false;

		// Run benchmarks
		results.add(benchmarkCase("NativeLog", Log.TEST_NATIVELOG));
		
		results.add(benchmarkCase("BriaLogClass NoLogFile NoTrace", Log.ANDROIDLOG));

		optAutoTrace = true;
		results.add(benchmarkCase("BriaLogClass NoLogFile Trace", Log.ANDROIDLOG));
		
		optAutoTrace = false;
		results.add(benchmarkCase("BriaLogClass LogFile NoTrace NoFlush NoClose", Log.ANDROIDLOG | Log.LOGFILE));

		optAutoTrace = true;
		results.add(benchmarkCase("BriaLogClass LogFile Trace NoFlush NoClose", Log.ANDROIDLOG | Log.LOGFILE));

		optFileFlush = true;
		results.add(benchmarkCase("BriaLogClass LogFile Trace Flush NoClose", Log.ANDROIDLOG | Log.LOGFILE));

		optFileFlush = false;
		optFileClose = true;
		results.add(benchmarkCase("BriaLogClass LogFile Trace NoFlush Close", Log.ANDROIDLOG | Log.LOGFILE));

		// The summary lines are logged while the benchmark options are still in force, before the
		// originals are restored.
		for (String s : results) {
			debugWithCaller(s);
		}
		
		// Restore globals
		optFileFlush = saveFileFlush;
		// The saved values are restored only after all cases finish.
		optFileClose = saveFileClose;
		optAutoTrace = saveAutoTrace;
	}
	
	/**
	 * Returns the same mode as getFileCreationMode: append, plus Utils' private create mode unless
	 * isGoodDynamicsBuild is true.
	 */
	private static int getOptCreateFileMode() {	
		if(Utils.isGoodDynamicsBuild()) {			
			return Context.MODE_APPEND;			
		}		
		return Context.MODE_APPEND | Utils.getCreatePrivateFileMode();
	}
	
	/**
	 * Append mode makes each reopen, after a close or rotation, continue the existing file instead
	 * of truncating it; the private create mode from Utils is added unless isGoodDynamicsBuild is
	 * true.
	 */
	private static int getFileCreationMode() {
		if(Utils.isGoodDynamicsBuild()) {
			return Context.MODE_APPEND;
		}
		return Context.MODE_APPEND | Utils.getCreatePrivateFileMode();
	}

}
