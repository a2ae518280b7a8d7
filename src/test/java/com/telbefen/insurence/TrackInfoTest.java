/*
 * Checks the Track info dialog of both track screens, filled from a live stream's status page,
 * from file tags, or from the feed. serve starts the feed server and adds a status page with a
 * chosen code and body, counting each hit, and stopServer frees the fixed port after every test.
 * podcastScreen waits for the playlist to load, askInfo picks the row's context entry and waits
 * for the screen's showingTrackInfo flag, and text reads one dialog field, giving null when it is
 * hidden. The last test checks MetadataTask.parse directly: seven comma-separated fields inside a
 * body tag.
 */
package com.telbefen.insurence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The live row's stream URL, which the screens record in lastHtml or lastBadHtml after
     * fetching its status page.
     */
    static final String LIVE = "http://localhost:8089/live";

    private HttpServer server;
    /**
     * Lets a test prove that the status page was fetched only once.
     */
    private final AtomicInteger requests = new AtomicInteger();

    // the server of the screens' tracks on this machine: the podcast feed, and the live stream's
    // status page /7.html answering with the given code and body
    private void serve(final int code, final String body) throws Exception {
        server = ScreenStartTest.serveFeed();
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            // An empty body gives length 0, which HttpServer sends as a chunked response that ends
            // when the stream closes.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopServer() {
        // The feed server holds the fixed port 8089, so it must be stopped before the next test
        // binds it again.
        if (server != null) server.stop(0);
        server = null;
    }

    // starts the podcast screen and waits for its rows: Episode 2, Episode 1, Live radio, Chime
    private static ActivityController<Audio499224> podcastScreen() throws Exception {
        ActivityController<Audio499224> controller = Robolectric.buildActivity(Audio499224.class).setup();
        // Four rows: the feed's two episodes followed by the screen's Live radio and Chime.
        Host.run(5000, () -> ScreenStartTest.rows(controller.get()).size() == 4);
        return controller;
    }

    // runs the main looper until the condition holds, at most 5 s
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling and a 10 ms sleep, about five seconds, so work finishing on
        // background threads can post its results.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle and assert, so a timeout fails as an assertion rather than passing silently.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    // the row's context-menu entry Track info, and the dialog it shows
    private static Dialog askInfo(Audio499224 screen, int row) throws InterruptedException {
        // Cleared first so the wait tracks this request and not a dialog shown by an earlier one
        // on the same screen.
        screen.showingTrackInfo = false;
        Host.pick(screen, row, "Track info");
        await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog askInfo(Audio499235 screen, int row) throws InterruptedException {
        Host.pick(screen, row, "Track info");
        await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as null, so assertNull means the dialog hid that line.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamFiguresFillTheInfoDialog() throws Exception {
        // Fields in order: 12 current listeners, status 1, peak 40, maximum 100, 9 unique, bitrate
        // 128, and the song title, which keeps its comma.
        serve(200, "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        Audio499224 screen = podcastScreen().get();

        // Row 2 of the podcast screen is Live radio.
        Dialog dialog = askInfo(screen, 2);

        String nl = System.getProperty("line.separator");
        // The song title follows the row title after a blank line.
        assertEquals("Live radio" + nl + nl + "Band - Song, live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("The station's live stream", text(dialog, R.id.description_text));
        // A stream has no tags, so the artist line stays hidden.
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void fileTagsFillTheInfoDialog() throws Exception {
        String uri = "http://localhost:8089/1.mp3";
        // Tags are keyed by the track URI, which is the enclosure URL of Episode 1.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // A 404 status page, so no stream figures appear.
        serve(404, "");
        Audio499224 screen = podcastScreen().get();

        Dialog dialog = askInfo(screen, 1);

        // The tag title replaces the feed title, while the description still comes from the feed.
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("First", text(dialog, R.id.description_text));
    }

    @Test
    public void infoDialogSurvivesRotation() throws Exception {
        serve(404, "");
        ActivityController<Audio499224> controller = podcastScreen();
        askInfo(controller.get(), 1);

        // Recreating the activity, as a rotation does, must show the dialog again with the same
        // track.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No tags are set here, so the title is the feed title.
        assertEquals("Episode 1", text(dialog, R.id.title_text));
        assertEquals("First", text(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutFiguresShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // No body of seven fields, so parsing finds no figures and the dialog shows only title and
        // description.
        serve(200, "<html><body>This is not a status page</body></html>");
        Audio499224 screen = podcastScreen().get();

        Dialog dialog = askInfo(screen, 2);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The station's live stream", text(dialog, R.id.description_text));
        // The screen records the stream URL whose page had no figures.
        assertEquals(LIVE, screen.lastHtml);

        askInfo(screen, 2);
        // The second request is answered from that record, so the server was hit only once.
        assertEquals(1, requests.get());
    }

    @Test
    public void secondScreenShowsFileTagsThroughItsOwnCallback() throws Exception {
        // Audio499235's Episode one plays from this URI; only artist and year are tagged.
        String uri = "http://localhost:8089/episode1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio499235 screen = Robolectric.buildActivity(Audio499235.class).setup().get();

        Dialog dialog = askInfo(screen, 2);

        assertEquals("Episode one", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("The first episode", text(dialog, R.id.description_text));
        // Cleared once the tags arrive, so no fetch is still pending.
        assertNull(screen.fetchingItem);
    }

    @Test
    public void secondScreenShowsAssetTags() throws Exception {
        // Maps every file descriptor to one key, so the Chime asset, read through a descriptor,
        // finds the metadata added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the asset");
        ShadowMediaMetadataRetriever.addMetadata("the asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        Audio499235 screen = Robolectric.buildActivity(Audio499235.class).setup().get();

        Dialog dialog = askInfo(screen, 1);

        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Bells", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void secondScreenRemembersAStreamWithoutStatusPage() throws Exception {
        // A 404 for the status page, which the second screen records in lastBadHtml.
        serve(404, "<html><body>Not found</body></html>");
        Audio499235 screen = Robolectric.buildActivity(Audio499235.class).setup().get();

        // Row 0 of Audio499235 is Live radio.
        Dialog dialog = askInfo(screen, 0);

        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(LIVE, screen.lastBadHtml);
    }

    @Test
    public void statusPageParsing() {
        // Tags match regardless of case, and the text before the body tag is ignored.
        StreamMetadata metadata = MetadataTask.parse("<HTML><meta x></head><BODY>3,0,7,50,2,64,A, B</BODY></HTML>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        // Everything after the sixth comma is the song title, so "A, B" keeps its comma.
        assertEquals("A, B", metadata.getSongTitle());

        // A seventh field that is empty still parses, giving an empty song title.
        assertEquals("", MetadataTask.parse("<body>1,1,1,1,1,1,</body>").getSongTitle());
        // Six fields are too few, a non-number in a number field fails, and text without a body
        // tag fails, each giving null.
        assertNull(MetadataTask.parse("<body>1,1,1,1,1,1</body>"));
        assertNull(MetadataTask.parse("<body>1,x,1,1,1,1,t</body>"));
        assertNull(MetadataTask.parse("1,1,1,1,1,1,t"));
    }
}
