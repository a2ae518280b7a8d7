package com.telbefen.insurence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    // a status-page server on loopback answering /7.html with the given code and body
    private String serve(final int code, final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        server = null;
    }

    // starts a screen (its services are bound for real, robolectric.bindRealServices)
    private static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup();
    }

    // runs the main looper until the condition holds, at most 5 s
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    // what the track-info context menu entry does: remember the item, show progress dialog 3
    private static Dialog askInfo(Audio499224 screen, AudioItem item) throws InterruptedException {
        screen.showingTrackInfo = false;
        screen.trackInfoItem = item;
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamFiguresFillTheInfoDialog() throws Exception {
        String uri = serve(200, "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        Audio499224 screen = start(Audio499224.class).get();

        Dialog dialog = askInfo(screen, new AudioItem("Radio", "Our station", uri, AudioItem.Type.LIVE_STREAM));

        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Band - Song, live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Our station", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void fileTagsFillTheInfoDialog() throws Exception {
        String uri = "http://127.0.0.1:1/episode.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio499224 screen = start(Audio499224.class).get();

        Dialog dialog = askInfo(screen, new AudioItem("Episode", "First one", uri, AudioItem.Type.REMOTE_FILE));

        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("First one", text(dialog, R.id.description_text));
    }

    @Test
    public void infoDialogSurvivesRotation() throws Exception {
        ActivityController<Audio499224> controller = start(Audio499224.class);
        askInfo(controller.get(), new AudioItem("Episode", "First one", "/nowhere.mp3", AudioItem.Type.REMOTE_FILE));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Episode", text(dialog, R.id.title_text));
        assertEquals("First one", text(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutFiguresShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        String uri = serve(200, "<html><body>This is not a status page</body></html>");
        Audio499224 screen = start(Audio499224.class).get();
        AudioItem item = new AudioItem("Radio", "Our station", uri, AudioItem.Type.LIVE_STREAM);

        Dialog dialog = askInfo(screen, item);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("Our station", text(dialog, R.id.description_text));
        assertEquals(uri, screen.lastHtml);

        askInfo(screen, item);
        assertEquals(1, requests.get());
    }

    // the second screen's context menu entry "track info" on the given row
    private static Dialog askInfo(Audio499235 screen, int row) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void secondScreenShowsFileTagsThroughItsOwnCallback() throws Exception {
        String uri = "http://localhost:8089/episode1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio499235 screen = start(Audio499235.class).get();

        Dialog dialog = askInfo(screen, 2);

        assertEquals("Episode one", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("The first episode", text(dialog, R.id.description_text));
        assertNull(screen.fetchingItem);
    }

    @Test
    public void secondScreenShowsAssetTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "the asset");
        ShadowMediaMetadataRetriever.addMetadata("the asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        Audio499235 screen = start(Audio499235.class).get();

        Dialog dialog = askInfo(screen, 1);

        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Bells", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void secondScreenRemembersAStreamWithoutStatusPage() throws Exception {
        String uri = serve(404, "<html><body>Not found</body></html>");
        Audio499235 screen = start(Audio499235.class).get();

        screen.fetchingItem = new AudioItem("Radio", "Our station", uri, AudioItem.Type.LIVE_STREAM);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);

        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(uri, screen.lastBadHtml);
    }

    @Test
    public void statusPageParsing() {
        StreamMetadata metadata = MetadataTask.parse("<HTML><meta x></head><BODY>3,0,7,50,2,64,A, B</BODY></HTML>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B", metadata.getSongTitle());

        assertEquals("", MetadataTask.parse("<body>1,1,1,1,1,1,</body>").getSongTitle());
        assertNull(MetadataTask.parse("<body>1,1,1,1,1,1</body>"));
        assertNull(MetadataTask.parse("<body>1,x,1,1,1,1,t</body>"));
        assertNull(MetadataTask.parse("1,1,1,1,1,1,t"));
    }

    // runs a MetadataTask on the uri and returns what reached the callback
    private static List<Object> fetch(String uri) throws InterruptedException {
        List<Object> calls = new ArrayList<>();
        new MetadataTask(new MetadataTask.TrackCallback() {
            @Override
            public void onMetadata(StreamMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String html, int code) {
                calls.add(html);
                calls.add(code);
            }
        }).execute(uri);
        await(() -> calls.contains(null));
        return calls;
    }

    @Test
    public void errorCodes() throws Exception {
        String noFigures = serve(200, "<html><body>Icecast</body></html>");
        assertEquals(Arrays.asList(noFigures, MetadataTask.ERROR_NO_FIGURES, null), fetch(noFigures));
        stopServer();

        String noPage = serve(404, "");
        assertEquals(Arrays.asList(noPage, MetadataTask.ERROR_NO_STATUS_PAGE, null), fetch(noPage));
        stopServer();

        // the server is gone: nothing answers on that port
        assertEquals(Arrays.asList(noPage, MetadataTask.ERROR_IO, null), fetch(noPage));
    }
}
