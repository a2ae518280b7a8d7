/*
 * Fetches "/7.html", resolved against the stream uri, on a background thread, reads the whole body
 * and parses it into StreamMetadata. The failure code is kept in a field so that onPostExecute, on
 * the main thread, can report it before handing the result on.
 */
package com.telbefen.insurence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the figures of a live stream from its server's status page, the SHOUTcast "7.html" at the
 * root of the stream's address. Its body holds one line of comma separated values: current
 * listeners, status, peak listeners, max listeners, unique listeners, bitrate and song title.
 * <p>
 * A stream that gives no figures ends in onError with the stream's uri and a code, then in
 * onMetadata with null, so the screen shows the track without a stream section.
 */
final class MetadataTask extends LoadTask<String, StreamMetadata> {

    // The server answered, but the page holds no figures.
    static final int ERROR_NO_FIGURES = -1;
    // The server could not be reached or read; it may answer another time.
    static final int ERROR_IO = -2;
    // The server has no status page: it answered with another HTTP status than OK.
    static final int ERROR_NO_STATUS_PAGE = -3;

    interface TrackCallback {

        void onMetadata(StreamMetadata metadata);

        // uri is the address of the stream whose status page failed.
        void onError(String uri, int code);
    }

    private final TrackCallback callback;
    private String uri;
    /**
     * Set only on the failure paths and read only when the result is null.
     */
    private int error;

    MetadataTask(final TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(final String... uris) {
        // Kept so that onError can name the stream.
        uri = uris[0];

        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();

            try {
                // A SHOUTcast server sends the page, not the stream, only to a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS_PAGE;
                    return null;
                }

                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }

                // The body is decoded as UTF-8 whatever charset the server declares.
                final StreamMetadata metadata = parse(out.toString("UTF-8"));

                if (metadata == null) {
                    error = ERROR_NO_FIGURES;
                }

                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Also covers a malformed uri, since MalformedURLException is an IOException.
            error = ERROR_IO;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata) {
        if (metadata == null) {
            // onError always comes before onMetadata(null), in that order.
            callback.onError(uri, error);
        }

        callback.onMetadata(metadata);
    }

    // The figures in the page's body, or null when the body is not the seven values; the song
    // title keeps any commas it has.
    static StreamMetadata parse(final String html) {
        final String lower = html.toLowerCase();
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>", start);

        if ((start < 0) || (end < 0)) {
            return null;
        }

        // A limit of 7 keeps later commas in the title. Example: "12,1,40,100,9,128,Song, Part 2"
        // gives "Song, Part 2" as the seventh value.
        final String[] values = html.substring(start + "<body>".length(), end).split(",", 7);

        if (values.length < 7) {
            return null;
        }

        try {
            // The numbers are trimmed but the title is not; any figure that is not an integer
            // makes the result null.
            return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
