package com.crashlytics.android;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Part of the crash reporter stand-in: REPORTS is the filter of the stored report files.
 */
final class f {
    static final String EXTENSION = ".crash";

    static final FilenameFilter REPORTS = new FilenameFilter() {
        @Override public boolean accept(File dir, String name) {
            return name.endsWith(EXTENSION);
        }
    };
}
