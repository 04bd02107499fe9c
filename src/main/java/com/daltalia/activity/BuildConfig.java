package com.daltalia.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
