package com.apptimize;

/** Build constants (a release build of the library). */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean debug = DEBUG;
    public static final boolean debugEnabled = DEBUG;
    public static final boolean checksEnabled = false;
    public static final boolean useStorageDirectory = false;
}
