/*
 * Immutable value holding one reading of a stream server's figures; callers build it and read the
 * counts through package-private fields and the title through getSongTitle.
 */
package com.telbefen.insurence;

/**
 * The figures a stream server gives on its status page: whether the source is up, the listener
 * counts, the bitrate and the title of the song now playing.
 */
final class StreamMetadata {

    // Shared instance meaning "no figures"; the screens compare against it by reference.
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private and read only through getSongTitle; in the shared empty instance it is an empty
     * string, not null.
     */
    private final String songTitle;

    /**
     * All values are stored as given, with no range or null check.
     */
    StreamMetadata(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
            final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Returns the same instance on every call, so a test for "no figures" with == holds.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
