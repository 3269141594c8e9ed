// Stand-in for the app's native crash reporter: writes a report of an uncaught crash into the
// dump folder it was set up with, then lets the previous handler end the process. The test
// crashes fail the way the native tests did (bad pointer, abort, runaway recursion).
package com.lanvino.common.suainterface.jni;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class NativeCrashHandler {

    private static File sDumpDir;

    private NativeCrashHandler() {
    }

    public static synchronized void setUpBreakpad(String dumpDirectory) {
        final boolean installed = sDumpDir != null;
        sDumpDir = new File(dumpDirectory);
        if (installed) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                writeReport(thread, error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    private static synchronized void writeReport(Thread thread, Throwable error) {
        if (sDumpDir == null || (!sDumpDir.isDirectory() && !sDumpDir.mkdirs())) {
            return;
        }
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(new File(sDumpDir, "crash-" + System.currentTimeMillis() + ".txt")));
            out.println("thread: " + thread.getName());
            error.printStackTrace(out);
        } catch (IOException ignored) {
            // no report can be written; the crash goes on to the previous handler
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static void testCrash1() {
        final Object nothing = null;
        nothing.hashCode();
    }

    public static void testCrash2() {
        throw new IllegalStateException("abort requested by crash test");
    }

    public static void testCrash3() {
        testCrash3();
    }
}
