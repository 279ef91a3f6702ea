/*
 * Runnable that keeps a date, thread and throwable so that a report can be written later. When
 * run, it calls v.writeReport with them, but only while the owner's crashing flag is false.
 */
package com.crashlytics.android;

import java.util.Date;

final class P implements Runnable {
    private v owner;
    private Thread thread;
    private Throwable throwable;
    private Date date;

    P(v owner, Date date, Thread thread, Throwable throwable) {
        this.owner = owner;
        this.date = date;
        this.thread = thread;
        this.throwable = throwable;
    }

    @Override public final void run() {
        if (!owner.crashing.get()) {
            v.writeReport(owner, date, thread, throwable);
        }
    }
}
