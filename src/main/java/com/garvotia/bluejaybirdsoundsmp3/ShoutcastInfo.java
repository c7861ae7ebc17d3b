/*
 * Carries the listener counts, on-air flag, bitrate and current title read from a SHOUTcast status
 * page, all as final fields. One shared EMPTY instance, with every number zero and an empty title,
 * stands for missing info, so callers test for it with == rather than by comparing fields.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * A live stream's status as its SHOUTcast v1 server's /7.html page gives it.
 */
final class ShoutcastInfo {

    /** The one "no stream info" value; callers compare with it by identity. */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is on the air. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * @param songTitle the title now playing, not null
     */
    ShoutcastInfo(int current, int online, int peak, int max, int unique, int bitrate, String songTitle) {
        this.currentListeners = current;
        this.online = online;
        this.peakListeners = peak;
        this.maxListeners = max;
        this.uniqueListeners = unique;
        this.bitrate = bitrate;
        // Stored as passed in, with no null check here, so getSongTitle's never-null promise
        // depends on callers passing a non-null title.
        this.songTitle = songTitle;
    }

    /** Returns the shared value that stands for "no stream info". */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Returns the title now playing; empty, never null, when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
