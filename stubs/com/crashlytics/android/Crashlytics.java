package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash reporter: uncaught exceptions are written as reports into
 * the app's files dir (v, P), and the reports stored by earlier runs are handed on at start (E):
 * logged and deleted. Nothing is sent anywhere.
 */
public final class Crashlytics {

    public static void start(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof v) {
            // Started again by a new activity: the new reporter takes the old one's place.
            previous = ((v) previous).previous;
        }
        v reporter = new v(context.getFilesDir(), previous);
        Thread.setDefaultUncaughtExceptionHandler(reporter);
        new Thread(new E(reporter)).start();
    }
}
