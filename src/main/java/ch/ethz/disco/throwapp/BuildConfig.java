package ch.ethz.disco.throwapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
