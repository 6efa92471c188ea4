package com.torbedor.samples.mrzreader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
