/*
 * Keeps one Settings instance, created when the nested Holder class is first initialized.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * The app's settings, one instance made on first use.
 */
public final class Settings {
    static final class Holder {
        static final Settings INSTANCE = new Settings();
    }
}
