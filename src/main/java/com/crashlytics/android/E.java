/*
 * Runnable that passes v.listReports(owner, f.REPORTS) to owner.handOn when run.
 */
package com.crashlytics.android;

final class E implements Runnable {
    private v owner;

    E(v owner) {
        this.owner = owner;
    }

    @Override public final void run() {
        owner.handOn(v.listReports(owner, f.REPORTS));
    }
}
