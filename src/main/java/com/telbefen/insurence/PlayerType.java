/*
 * STREAM, the only constant, is also PodcastPreferences' default.
 */
package com.telbefen.insurence;

// How a screen's tracks are played.
public enum PlayerType {
    STREAM
}
