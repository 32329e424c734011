package de.solralor.fun;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
