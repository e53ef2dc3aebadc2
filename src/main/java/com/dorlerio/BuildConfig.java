package com.dorlerio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
