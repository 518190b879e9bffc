package ru.branero.android.orange.calendar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
