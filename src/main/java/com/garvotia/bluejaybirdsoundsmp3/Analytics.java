/*
 * Holds one Analytics instance, which the JVM creates the first time Holder is touched.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Stand-in for the analytics service, which is not rebuilt: one instance that records nothing.
 */
public final class Analytics {
    static final class Holder {
        static final Analytics INSTANCE = new Analytics();
    }
}
