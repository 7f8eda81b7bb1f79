package ru.bellato.sniper;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
