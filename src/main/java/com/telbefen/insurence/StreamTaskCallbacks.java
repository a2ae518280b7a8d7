/*
 * Single callback that receives the four tags of a track once they have been read.
 */
package com.telbefen.insurence;

/**
 * Receives the tags that ArtworkLoadTask or StreamInfoTask read; a tag the track lacks is null.
 */
interface StreamTaskCallbacks {

    void onInfoLoaded(String title, String album, String artist, String year);
}
