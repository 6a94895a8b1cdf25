package com.ralladex.PhotoViva;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
