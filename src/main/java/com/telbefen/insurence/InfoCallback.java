/*
 * A callback type through which a track's TrackInfo is delivered.
 */
package com.telbefen.insurence;

/**
 * Receives the tags of a track; info is null when there are none.
 */
interface InfoCallback {

    void onTrackInfo(TrackInfo info);
}
