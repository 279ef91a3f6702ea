package com.crashlytics.android;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Part of the crash reporter stand-in: the uncaught-exception handler. P writes a report through
 * writeReport unless crashing is set; E lists the stored reports through listReports and hands
 * them on through handOn.
 */
final class v implements Thread.UncaughtExceptionHandler {
    static final String TAG = "Crashlytics";

    final AtomicBoolean crashing = new AtomicBoolean(false);
    final Thread.UncaughtExceptionHandler previous;
    private final File dir;

    v(File dir, Thread.UncaughtExceptionHandler previous) {
        this.dir = dir;
        this.previous = previous;
    }

    @Override public void uncaughtException(Thread thread, Throwable throwable) {
        new P(this, new Date(), thread, throwable).run();
        // The app is going down: what is thrown from here on is not recorded again.
        crashing.set(true);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        } else {
            // What the runtime does when no handler is set.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace();
        }
    }

    static File[] listReports(v owner, java.io.FilenameFilter filter) {
        return owner.dir.listFiles(filter);
    }

    static void writeReport(v owner, Date date, Thread thread, Throwable throwable) {
        File report = new File(owner.dir, "report-" + date.getTime() + f.EXTENSION);
        try (PrintWriter out = new PrintWriter(new FileWriter(report))) {
            out.println("time: " + date);
            out.println("thread: " + thread.getName());
            throwable.printStackTrace(out);
        } catch (IOException e) {
            Log.e(TAG, "Could not write crash report", e);
        }
    }

    void handOn(File[] reports) {
        if (reports == null) {
            return;
        }
        for (File report : reports) {
            String text;
            try {
                text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
            } catch (IOException e) {
                Log.e(TAG, "Could not read crash report " + report, e);
                continue;
            }
            Log.i(TAG, "Crash report " + report.getName() + ":\n" + text);
            report.delete();
        }
    }
}
