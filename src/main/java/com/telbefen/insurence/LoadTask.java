/*
 * An AsyncTask with no progress type, plus a shared helper that reads four tags into a fixed array
 * and always releases the retriever.
 */
package com.telbefen.insurence;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info tasks. A screen keeps the running one in a single field, so cancelling
 * the progress dialog or leaving the screen can stop it whatever it reads.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    // Title, album, artist and year from the retriever; null where a tag is missing, and all null
    // when the retriever has no readable source. The retriever is released here.
    static String[] readTags(final MediaMetadataRetriever retriever) {
        final String[] tags = new String[4];

        try {
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs whether or not extraction failed, so the retriever is released on every
                // path.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return tags;
    }
}
