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
 * access$4100 unless m is set; E lists the stored reports through access$3900 and hands them on
 * through a.
 */
final class v implements Thread.UncaughtExceptionHandler {
    static final String TAG = "Crashlytics";

    final AtomicBoolean m = new AtomicBoolean(false);
    final Thread.UncaughtExceptionHandler b;
    private final File dir;

    v(File dir, Thread.UncaughtExceptionHandler previous) {
        this.dir = dir;
        this.b = previous;
    }

    @Override public void uncaughtException(Thread thread, Throwable throwable) {
        new P(this, new Date(), thread, throwable).run();
        // The app is going down: what is thrown from here on is not recorded again.
        m.set(true);
        if (b != null) {
            b.uncaughtException(thread, throwable);
        } else {
            // What the runtime does when no handler is set.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace();
        }
    }

    static File[] access$3900(v owner, java.io.FilenameFilter filter) {
        return owner.dir.listFiles(filter);
    }

    static void access$4100(v owner, Date date, Thread thread, Throwable throwable) {
        File report = new File(owner.dir, "report-" + date.getTime() + f.EXTENSION);
        try (PrintWriter out = new PrintWriter(new FileWriter(report))) {
            out.println("time: " + date);
            out.println("thread: " + thread.getName());
            throwable.printStackTrace(out);
        } catch (IOException e) {
            Log.e(TAG, "Could not write crash report", e);
        }
    }

    void a(File[] reports) {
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
