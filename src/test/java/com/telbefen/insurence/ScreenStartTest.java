/*
 * Starts each screen under Robolectric and checks the titles its playlist adapter shows, against a
 * local HTTP server that serves a fixed podcast feed. rows reads the RecyclerView's adapter and is
 * shared with TrackInfoTest, as is serveFeed. The podcast tests wait for the adapter to fill, then
 * compare the leading rows; rows that follow them are not checked here. The server binds a fixed
 * port that the feed's own enclosure URLs use, so every test stops it in finally to free the port
 * for the next one.
 */
package com.telbefen.insurence;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Each screen starts and lists the rows of its own playlist.
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    /**
     * Items are listed newest first; the screen is expected to keep that order, Episode 2 above
     * Episode 1.
     */
    static final String FEED = "<rss><channel><title>Weekly</title><description>A show</description>"
            + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://localhost:8089/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://localhost:8089/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    static List<String> rows(Activity activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // An empty list while no adapter is set, so waiting callers can poll before the screen has
        // loaded.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    static HttpHandler feed(String xml) {
        return exchange -> {
            byte[] body = xml.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response once the whole body is written.
            exchange.close();
        };
    }

    // serves the podcast feed of Audio499224's track arrays on this machine
    static HttpServer serveFeed() throws Exception {
        // Port 8089 is fixed because the feed's enclosure URLs and TrackInfoTest's stream URL
        // point at it; a second server on it fails to bind until the first is stopped.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/podcast.xml", feed(FEED));
        server.start();
        return server;
    }

    @Test
    public void trackScreenListsItsArrays() throws Exception {
        Activity activity = Robolectric.buildActivity(Audio499235.class).setup().get();
        Host.run(200);
        assertEquals(Arrays.asList("Live radio", "Chime", "Episode one"), rows(activity));
    }

    @Test
    public void podcastScreenListsTheFeedsEpisodes() throws Exception {
        HttpServer server = serveFeed();
        try {
            Activity activity = Robolectric.buildActivity(Audio499224.class).setup().get();
            // Waits up to 5000 ms for the last episode, so both feed items are in before the
            // check.
            Host.run(5000, () -> rows(activity).contains("Episode 1"));
            List<String> rows = rows(activity);
            // Only the first two rows come from the feed; the screen's other rows follow them.
            assertEquals(Arrays.asList("Episode 2", "Episode 1"), rows.subList(0, 2));
        } finally {
            server.stop(0);
        }
    }

    // Refresh reads the feed again, and the rows follow its changes.
    @Test
    public void refreshFollowsAChangedFeed() throws Exception {
        HttpServer server = serveFeed();
        try {
            Activity activity = Robolectric.buildActivity(Audio499224.class).setup().get();
            Host.run(5000, () -> rows(activity).contains("Episode 1"));
            // HttpServer refuses a second context on a path that already has one, so the old
            // handler must be removed first.
            server.removeContext("/podcast.xml");
            server.createContext("/podcast.xml", feed(FEED.replace("Episode 2", "Episode 3")));

            shadowOf(activity).clickMenuItem(R.id.refresh);
            Host.run(5000, () -> rows(activity).contains("Episode 3"));
            // Episode 3 replaces Episode 2 in place, so feed order still holds after the refresh.
            assertEquals(Arrays.asList("Episode 3", "Episode 1"), rows(activity).subList(0, 2));
        } finally {
            server.stop(0);
        }
    }
}
