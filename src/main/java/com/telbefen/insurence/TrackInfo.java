/*
 * Immutable holder of three tag strings, set once in the constructor and read through
 * package-private fields; no null check is made.
 */
package com.telbefen.insurence;

/**
 * Artist, album and year read from a track's tags.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
