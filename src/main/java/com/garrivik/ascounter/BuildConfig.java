package com.garrivik.ascounter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
