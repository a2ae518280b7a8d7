/*
 * Reads an asset track's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the asset's byte range, reads the tags through readTags and closes the descriptor.
 * onPostExecute hands the first four tags to the callbacks.
 */
package com.telbefen.insurence;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its opened descriptor, which it closes. An asset that
 * cannot be read gives no tags.
 */
final class ArtworkLoadTask extends LoadTask<AssetFileDescriptor, String[]> {

    private final StreamTaskCallbacks callbacks;

    ArtworkLoadTask(final StreamTaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected String[] doInBackground(final AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Offset and length select the track's bytes inside the asset file. A failure here is
            // only printed, and the tags are still read.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            return readTags(retriever);
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        // Indexes 0 to 3 are passed straight through, so the array must hold at least four
        // entries.
        callbacks.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
