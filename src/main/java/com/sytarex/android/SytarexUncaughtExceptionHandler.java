/*
 * Crash handler that logs an uncaught exception and appends a timestamped report to a crash file
 * on external storage. The report holds the thread and the stack traces. It then sets the file's
 * permissions and passes the exception to the handler that was installed before it. Any error
 * while writing the report is swallowed, so the chained handler still runs.
 */
package com.sytarex.android;

import android.util.Log;

import com.sytarex.utils.FileUtils;
import com.sytarex.utils.MoreCloseables;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class SytarexUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final static String CRASH_LOG = "/sdcard/sytarex/crash.txt";
    private final static String LOG_TAG = "SytarexUncaughtExceptionHandler";

    private final Thread.UncaughtExceptionHandler defHandler;

    public SytarexUncaughtExceptionHandler(Thread.UncaughtExceptionHandler def) {
        // May be null; in that case nothing else runs after the report is written.
        defHandler = def;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("UncaughtException-" + thread.getName(), ex.getMessage(), ex);
        PrintStream printer = null;
        try {
            // Opened in append mode, so reports from earlier crashes are kept.
            FileOutputStream out = new FileOutputStream(CRASH_LOG, true);
            printer = new PrintStream(out, false);
            printer.print("#====== ");
            printer.print(new Date().toGMTString());
            printer.println(" ======");
            printer.print("UncaughtException:");
            // The thread's name and id follow the header on one line; when thread is null, only
            // the label is written.
            if (thread != null) {
                printer.print(thread.getName());
                printer.print("(" + thread.getId() + ")");
            }
            printer.println();
            if (ex != null) {
                ex.printStackTrace(printer);
                Throwable cause = ex.getCause();
                if (cause != null) {
                    printer.println("Case trace:");
                    cause.printStackTrace(printer);
                }
            }
            out.close();
        } catch (Throwable e) {
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, printer);
        }
        // Runs after the stream is closed; mode 0775 is given in octal.
        FileUtils.setPermissions(CRASH_LOG, 0775, 0, 0);
        if (defHandler != null) {
            // Handing off lets the previous handler do its usual crash handling once the report is
            // saved.
            defHandler.uncaughtException(thread, ex);
        }
    }
}
