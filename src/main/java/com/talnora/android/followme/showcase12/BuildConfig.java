package com.talnora.android.followme.showcase12;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
