package com.crashlytics.android;

import java.util.Date;

final class P implements Runnable {
    private v d;
    private Thread b;
    private Throwable c;
    private Date a;

    P(v owner, Date date, Thread thread, Throwable throwable) {
        this.d = owner;
        this.a = date;
        this.b = thread;
        this.c = throwable;
    }

    @Override public final void run() {
        if (!d.m.get()) {
            v.access$4100(d, a, b, c);
        }
    }
}
