/*
 * Reads the tags on a background thread and hands them to the callbacks on completion.
 */
package com.telbefen.insurence;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream, from its uri (a file or
 * a remote address). A track that cannot be read gives no tags.
 */
final class StreamInfoTask extends LoadTask<String, String[]> {

    private final StreamTaskCallbacks callbacks;

    StreamInfoTask(final StreamTaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected String[] doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // An empty header map goes with the request; a failure to open is only printed, and
            // readTags then runs on a retriever that has no source.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        // readTags has to return at least four entries in the order title, album, artist, year,
        // matching the parameters of onInfoLoaded.
        callbacks.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
