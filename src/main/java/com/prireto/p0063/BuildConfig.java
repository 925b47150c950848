package com.prireto.p0063;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
