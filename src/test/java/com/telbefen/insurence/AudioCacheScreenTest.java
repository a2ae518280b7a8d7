/*
 * Drives a playlist screen end to end against a local feed server whose track responses stream
 * until a flag is set. downloadPlayAndDelete checks the cache entries of a live row and a track
 * row, then walks the track through a queued download, a cancel, download-and-play and a delete,
 * reading its state from the bound AudioCacheService. The release flag is shared between the test
 * thread and the server's handler threads, and it is set in finally so the handlers end before the
 * server stops.
 */
package com.telbefen.insurence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// On the screens, a long press on a row offers what the cache can do with its track, and
// each entry does it.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest
{
	private static final List<String> CACHE_ENTRIES = Arrays.asList("Download and play", "Add to downloads", "Cancel download", "Delete from downloads");
	/**
	 * The first two entries, which are the ones offered for a track with nothing cached.
	 */
	private static final List<String> NOT_CACHED = CACHE_ENTRIES.subList(0, 2);

	/**
	 * Written by the test thread and read by the server's handler threads, hence volatile.
	 */
	private volatile boolean release;

	@Test
	public void trackScreenRowIsDownloadedPlayedAndDeleted() throws Exception
	{
		// On this screen, row 2 is the track that is exercised and row 0 is a row with no cache
		// entries.
		downloadPlayAndDelete(Audio499235.class, 2, 0);
	}

	@Test
	public void podcastScreenRowIsDownloadedPlayedAndDeleted() throws Exception
	{
		downloadPlayAndDelete(Audio499224.class, 1, 2);
	}

	// the row's context-menu entries that the cache gives
	private static List<String> cacheEntries(Activity screen, int row)
	{
		List<String> entries = Host.longPress(screen, row);
		// Keeps only the cache entries, in menu order, so other entries on the menu do not affect
		// the comparison.
		entries.retainAll(CACHE_ENTRIES);
		return entries;
	}

	private void downloadPlayAndDelete(Class<? extends Activity> type, int row, int liveRow) throws Exception
	{
		// A fresh broadcast manager and mounted external storage for each run; registering null
		// clears the map held in memory under the shared name.
		Host.newBroadcastManager();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService.registerCacheMap("audio_cache.dat", null);

		// the feed, and each track a byte at a time until the test releases it
		HttpServer server = ScreenStartTest.serveFeed();
		// The "/" context catches every path that has no more specific context on the feed server,
		// so each track request lands here.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				while (!release)
				{
					out.write('x');
					out.flush();
					Thread.sleep(20);
				}
			}
			catch (Exception e)
			{
				// the download was cancelled
			}
			exchange.close();
		});
		try
		{
			Activity screen = Robolectric.buildActivity(type).setup().get();
			// Waits until the feed has filled more than three rows before reading them.
			Host.run(5000, () -> ScreenStartTest.rows(screen).size() > 3);
			AudioCacheService cache = (AudioCacheService) Host.bound(new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class));
			AudioItem track = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);

			// A live row offers no cache entries at all.
			assertEquals(Collections.emptyList(), cacheEntries(screen, liveRow));
			assertEquals(NOT_CACHED, cacheEntries(screen, row));

			Host.pick(screen, row, "Add to downloads");
			// The trickling response keeps the item in DOWNLOADING long enough to see the menu
			// reduced to the cancel entry.
			Host.run(5000, () -> cache.getItem(track.uri).state == CacheItem.Status.DOWNLOADING);
			assertEquals(Arrays.asList("Cancel download"), cacheEntries(screen, row));
			Host.pick(screen, row, "Cancel download");
			Host.run(5000, () -> cache.getItem(track.uri).state == CacheItem.Status.CANCELLED);
			assertEquals(NOT_CACHED, cacheEntries(screen, row));

			// once downloaded, the track plays from its file
			release = true;
			// With release set, the handler loop ends at once, so this download finishes.
			Host.pick(screen, row, "Download and play");
			File file = new File(cache.getFilePath(track.uri));
			// The shadow player needs a media entry for the downloaded file's path before it can
			// play it; here it is 60000 ms long.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
			Host.run(5000, () -> AudioServiceTest.text(screen, R.id.track_title).equals(track.title));
			assertEquals(track.title, AudioServiceTest.text(screen, R.id.track_title));
			assertTrue(file.exists());
			// no download entries now, and the playing row's playback entries
			List<String> entries = Host.longPress(screen, row);
			// Compares only the tail of the menu from Share onward, leaving out the entries before
			// it.
			assertEquals(Arrays.asList("Share", "Delete from downloads", "Pause", "Stop", "Restart from the beginning"), entries.subList(entries.indexOf("Share"), entries.size()));

			Host.pick(screen, row, "Delete from downloads");
			// Deletion happens in the background, so the test waits for it before checking the
			// file.
			Host.run(5000, () -> !cache.isDownloaded(track.uri));
			assertFalse(file.exists());
			assertEquals(NOT_CACHED, cacheEntries(screen, row));
		}
		finally
		{
			// Ends any handler still writing, also after a failed assertion, before the server
			// stops.
			release = true;
			server.stop(0);
		}
	}
}
