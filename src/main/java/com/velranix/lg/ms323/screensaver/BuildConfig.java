package com.velranix.lg.ms323.screensaver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
