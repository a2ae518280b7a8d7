/*
 * Checks the playlist managers under Robolectric by calling onHandleIntent directly, so each
 * fetch, load or save finishes on the test thread before the call returns. Before each test, a
 * local HTTP server starts serving one fixed RSS feed, and a single receiver registers for the
 * result broadcasts of all four screens. LocalBroadcastManager posts deliveries to the main
 * looper, so lastBroadcast idles it before reading the newest captured intent. Each manager's
 * current playlist is static, so tests set or clear it before calling. After each test, the server
 * stops and the receiver is unregistered.
 */
package com.telbefen.insurence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The four playlist managers (LOAD, SAVE, EXPAND, CANCEL with status and broadcasts), the
 * playlist's play-order rules and the adapter's rows. The podcast feed of Audio499224's track
 * arrays (http://localhost:8089/podcast.xml) is served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Every extra key is this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID.
     */
    private static final String EXTRA = "com.telbefen.insurence.PlaylistManager.extra.";
    /**
     * Two items with enclosures plus channel metadata; the expand test expects these two episodes
     * first in the expanded playlist, followed by two more tracks.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Weekly</title>"
            + "<description>A weekly show</description><itunes:author>Ann</itunes:author><category>News</category>"
            + "<image><url>http://127.0.0.1/art.png</url><title>Logo</title></image>"
            + "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1/e1.mp3\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught in the test, oldest first; it is never cleared within a test, so
     * index 0 is the test's first broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Lets the expand-then-load test prove that the load read the saved file instead of fetching
     * again.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile int feedStatus = 200;
    /**
     * Runs inside the handler before the response is written, so a test can act while a fetch is
     * still waiting.
     */
    private volatile Runnable onFeedRequest;
    private HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // A filter without this category would not match broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // Four screens times five result names gives twenty actions on one receiver.
        for (String screen : new String[]{"Audio487106", "Audio487347", "Audio499224", "Audio499235"}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction("com.telbefen.insurence." + screen + ".PlaylistManager.broadcast." + name);
            }
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // A fixed port: if another process holds it, create throws and setUp fails; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/podcast.xml", exchange -> {
            // Counted before the hook runs, so a fetch that gets cancelled still counts.
            feedRequests.incrementAndGet();

            if (onFeedRequest != null) {
                onFeedRequest.run();
            }

            byte[] body = FEED.getBytes("UTF-8");
            // The body is sent even with a 404, so the error test shows that the status alone
            // makes expanding fail.
            exchange.sendResponseHeaders(feedStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 frees the port at once so the next test can bind it again.
        server.stop(0);
        // Without this, a receiver from an earlier test instance would keep collecting the next
        // test's broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    // the last broadcast's action name after ".broadcast.", with the status it carries
    private String lastBroadcast() {
        // Idling first delivers the broadcasts posted during the call; an empty list makes the
        // next line throw.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        String action = intent.getAction();
        // 11 is the length of ".broadcast.": an action ending in ".broadcast.ERROR" with STATUS
        // ERROR_EXPANDING gives "ERROR ERROR_EXPANDING".
        return action.substring(action.indexOf(".broadcast.") + 11) + ((status != null) ? " " + status : "");
    }

    private Intent expandIntent() {
        // Four parallel resource arrays describe the tracks; SAVE_AFTER_EXPANDING asks for the
        // result in feed.json so a later LOAD can read it.
        Intent intent = new Intent("com.telbefen.insurence.Audio499224.PlaylistManager.action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio499224_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio499224_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio499224_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio499224_track_types);
        intent.putExtra(EXTRA + "FILENAME", "feed.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Intent loadIntent(String screen, String fileName) {
        return new Intent("com.telbefen.insurence." + screen + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Playlist seed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.playlistId = "Audio499224/test";
        // Only the id is set, so tests can compare the current playlist with this object to see
        // that a failed expand left it in place.
        return expander.build();
    }

    private void writeFile(String fileName, String text) throws Exception {
        // getFileStreamPath points into the app's private files directory, the place the load
        // tests expect FILENAME to be found.
        OutputStream output = new FileOutputStream(context.getFileStreamPath(fileName));
        output.write(text.getBytes("UTF-8"));
        output.close();
    }

    // a saved playlist of one asset track, saved at the given time
    private void writePlaylistFile(String fileName, long savedAt) throws Exception {
        // The top-level lastModified is in milliseconds, and the load tests compare it with the
        // current time to judge the file's age.
        writeFile(fileName, "{\"lastModified\":" + savedAt + ",\"playlist\":{\"id\":\"p\",\"shuffleMode\":\"SEQUENTIAL\","
                + "\"repeatMode\":\"OFF\",\"currentIndex\":0,\"items\":[{\"title\":\"A\",\"uri\":\"a.wav\",\"type\":\"ASSET\"}]}}");
    }

    @Test
    public void expandFetchesTheFeedSavesItAndALoadWithinADayReadsTheFile() {
        // The managers' current playlist is static, so the seed set here is what the later EXPAND
        // works on.
        Audio499224_PlaylistManager.setCurrentPlaylist(seed());
        Audio499224_PlaylistManager manager = Robolectric.buildService(Audio499224_PlaylistManager.class).create().get();

        manager.onHandleIntent(expandIntent());

        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        // The order is EXPANDED first and SAVED last, so the save happens after the expand
        // reports.
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.SAVED, Audio499224_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist expanded = Audio499224_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio499224/test", expanded.id);
        // Four tracks: the two feed episodes take their uri from the enclosure and their
        // description from the item, then a live stream at 2 and an asset at 3.
        assertEquals(4, expanded.size());
        assertEquals("http://127.0.0.1/e1.mp3", expanded.getItem(0).uri);
        assertEquals("Second", expanded.getItem(1).description);
        assertTrue(expanded.getItem(0).isDownloadable());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertTrue(expanded.getItem(3).isAsset());
        assertEquals("Weekly|A weekly show|Ann|News|http://127.0.0.1/art.png", expanded.title + "|" + expanded.description
                + "|" + expanded.author + "|" + expanded.category + "|" + expanded.artwork);

        // Cleared so the loaded playlist can only come from feed.json.
        Audio499224_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(loadIntent("Audio499224", "feed.json"));

        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // The file was saved moments ago, well inside the one-day age that counts as fresh.
        assertEquals(PlaylistStatus.FRESH, Audio499224_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Audio499224_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, loaded.size());
        assertEquals("Episode 2", loaded.getItem(1).title);
        assertEquals("Ann", loaded.author);
        // One request in all: the expand fetched and the load did not.
        assertEquals(1, feedRequests.get());
    }

    @Test
    public void aFeedThatCannotBeReadIsAnExpandError() {
        feedStatus = 404;
        Playlist seed = seed();
        Audio499224_PlaylistManager.setCurrentPlaylist(seed);
        Audio499224_PlaylistManager manager = Robolectric.buildService(Audio499224_PlaylistManager.class).create().get();

        manager.onHandleIntent(expandIntent());

        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
        assertEquals("Audio499224/test", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The failed expand leaves the seed as the current playlist.
        assertEquals(seed, Audio499224_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelDuringTheFetchCancelsTheExpandAndLaterLoads() throws Exception {
        Playlist seed = seed();
        Audio499224_PlaylistManager.setCurrentPlaylist(seed);
        final Audio499224_PlaylistManager manager = Robolectric.buildService(Audio499224_PlaylistManager.class).create().get();
        final Intent cancel = new Intent("com.telbefen.insurence.Audio499224.PlaylistManager.action.CANCEL");
        // The CANCEL is delivered from the server thread while onHandleIntent is still waiting for
        // the feed, with start id 2.
        onFeedRequest = () -> manager.onStartCommand(cancel, 0, 2);
        // Written with the current time, so only the cancellation can stop the later load.
        writePlaylistFile("cancelled.json", System.currentTimeMillis());

        manager.onHandleIntent(expandIntent());

        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
        assertEquals(seed, Audio499224_PlaylistManager.getCurrentPlaylist());

        // The cancellation is expected to outlast the expand: this load on the same manager also
        // ends as cancelled, although its file is fresh.
        manager.onHandleIntent(loadIntent("Audio499224", "cancelled.json"));

        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
        assertEquals(seed, Audio499224_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void theMaximumAgeDecidesBetweenFreshAndStale() throws Exception {
        Audio487106_PlaylistManager manager = Robolectric.buildService(Audio487106_PlaylistManager.class).create().get();
        long now = System.currentTimeMillis();

        // 86400000 ms is one day, so the file is two days old; through loadIntent the expected
        // STALE shows that this manager's default age limit is below that.
        writePlaylistFile("old.json", now - 2 * 86400000L);
        manager.onHandleIntent(loadIntent("Audio487106", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        // A save time one hour in the future is also expected to be STALE rather than fresh.
        writePlaylistFile("future.json", now + 3600000L);
        manager.onHandleIntent(loadIntent("Audio487106", "future.json"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        // a maximum age of 0 takes a file of any age
        manager.onHandleIntent(Audio487106_PlaylistManager.createLoadIntent(context, "old.json"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Audio487106_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        assertEquals("a.wav", Audio487106_PlaylistManager.getCurrentPlaylist().getCurrentItem().uri);
    }

    @Test
    public void aMissingFileIsNotFoundAndABrokenOneALoadError() throws Exception {
        // Two different managers keep the not-found case and the parse-error case apart.
        Audio487347_PlaylistManager missing = Robolectric.buildService(Audio487347_PlaylistManager.class).create().get();
        missing.onHandleIntent(loadIntent("Audio487347", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio487347_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        Audio499235_PlaylistManager broken = Robolectric.buildService(Audio499235_PlaylistManager.class).create().get();
        // Truncated JSON is expected to give ERROR_LOADING, which is kept separate from NOT_FOUND.
        writeFile("broken.json", "{\"lastModified\":1,\"playl");
        broken.onHandleIntent(loadIntent("Audio499235", "broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndWithoutOneFails() throws Exception {
        Audio487347_PlaylistManager manager = Robolectric.buildService(Audio487347_PlaylistManager.class).create().get();
        Intent save = new Intent("com.telbefen.insurence.Audio487347.PlaylistManager.action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json");

        Audio487347_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE ends as an ERROR broadcast instead of PLAYLIST_SAVED.
        manager.onHandleIntent(save);
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved", "Saved");
        // Parallel arrays of uris, titles, descriptions and type names, matched by position.
        Playlist playlist = expander.addTracks(new String[]{"a.wav", "b.wav"}, new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        // The current index is expected to survive the save and load round trip, so the read
        // playlist's current item is B.
        playlist.setCurrentIndex(1);
        Audio487347_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(save);
        assertEquals("PLAYLIST_SAVED", lastBroadcast());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Loading takes two steps: load reads the file and sets lastModified, then readPlaylist
        // builds the playlist.
        loader.load(context, "saved.json");
        Playlist read = loader.readPlaylist(context);
        assertEquals("Saved", read.title);
        assertEquals("B", read.getCurrentItem().title);
        // The save stamps the file with the time it was written, so the stamp is less than a
        // minute old.
        assertTrue(System.currentTimeMillis() - loader.lastModified < 60000L);
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistExpander("rules", "Rules").addTracks(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();

        // Sequential order with repeat off: next on the last track and previous on the first both
        // stay put.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // shuffled: the current track comes first, then every other track once
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffling after choosing index 1 puts track 1 first; repeat is still ALL_TRACKS, so
        // three next calls visit all three tracks and wrap back to 1.
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();

        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }

        assertEquals(3, played.size());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in sequential order, next continues from the current index, going from 1 to 2.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void theAdapterShowsTheRowsAndReportsTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        Playlist playlist = new Playlist.PlaylistExpander("rows", "Rows").addTracks(new String[]{"a", "b"},
                new String[]{"A", "B"}, new String[]{"first", "second"}, new String[]{"asset", "asset"}).build();
        playlist.setCurrentIndex(1);

        // One local class implements both listener interfaces, so taps and menu requests land in a
        // single list in the order they happen.
        class Listener implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
            @Override
            public void onTrackSelected(int trackIndex) {
                calls.add("tap " + trackIndex);
            }

            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
                calls.add("menu " + trackIndex);
            }
        }

        Listener listener = new Listener();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new PlaylistAdapter(activity, listener, listener, playlist, R.layout.audio_list_row_audio499224));
        activity.setContentView(recyclerView);
        // Idling lets the RecyclerView lay out and bind both rows, so getChildAt returns them.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = recyclerView.getChildAt(1).findViewById(R.id.row_title);
        assertEquals("B", title.getText().toString());
        assertEquals("first", ((TextView) recyclerView.getChildAt(0).findViewById(R.id.row_description)).getText().toString());
        // Only the row of the current track (index 1) is activated.
        assertTrue(recyclerView.getChildAt(1).isActivated());
        assertFalse(recyclerView.getChildAt(0).isActivated());

        recyclerView.getChildAt(0).performClick();
        // Building the context menu for the long-pressed row is expected to call
        // onCreateTrackContextMenu with that row's index.
        recyclerView.getChildAt(1).performLongClick();
        // Exactly one call each, in order, with each row's own index.
        assertEquals("[tap 0, menu 1]", calls.toString());
    }
}
