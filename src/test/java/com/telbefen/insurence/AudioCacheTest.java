/*
 * Runs AudioCacheService under Robolectric against an HttpServer on a free loopback port with
 * three paths: a small audio body, an HTML answer, and a body that trickles until a latch opens.
 * Every broadcast the service sends is recorded by name in a list, and tests wait with waitFor
 * until the expected name appears. setUp clears the in-memory maps for both cache files before
 * each test. tearDown opens the latch before stopping the server so that no handler stays blocked.
 */
package com.telbefen.insurence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// AudioCacheService downloads through FileDownloader from a server on loopback, cancels,
// deletes, and saves, loads and merges its cache files.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * The bytes served as the track; after a download only their content is compared.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();

	private HttpServer server;
	private String base;
	/**
	 * Counted down once to end the slow handler; after that, await returns true at once for every
	 * later handler as well.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcast names in arrival order; ERROR entries also carry the file and the message.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		Host.newBroadcastManager();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering null drops any map left from an earlier test under each name.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap("Audio499224_cache.dat", null);

		// Port 0 lets the system pick a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		// Answers 200 with an HTML content type, which the service is expected to reject.
		server.createContext("/login.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// A length of 0 in sendResponseHeaders means a chunked body of unknown length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>log in</html>".getBytes());
			exchange.close();
		});
		// Sends a byte at a time until the test releases it
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			try
			{
				// await returns false after each 20 ms without a release, so one byte goes out
				// every 20 ms.
				while (!release.await(20, TimeUnit.MILLISECONDS))
				{
					out.write('x');
					out.flush();
				}
			}
			catch (Exception e)
			{
				// the client went away
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		// The service sends its broadcasts with CATEGORY_DEFAULT, and a filter without that
		// category would not match them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[]{AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
				AudioCacheService.BROADCAST_ERROR})
		{
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		startCacheService();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Keeps the text after the last dot of the action, so "a.b.DOWNLOADED" becomes
			// "DOWNLOADED".
			String name = intent.getAction().replaceAll(".*\\.", "");
			broadcasts.add(name.equals("ERROR") ? name + " " + intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " " + intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE) : name);
		}
	};

	@After
	public void tearDown()
	{
		// Opens the latch first so that a slow handler ends before the server stops.
		release.countDown();
		server.stop(0);
		controller.destroy();
	}

	private void startCacheService()
	{
		// create runs only onCreate; switchFile then selects the shared cache file.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.switchFile("audio_cache.dat");
	}

	// Runs the services the cache service started, and the main looper, until the condition holds.
	private void waitFor(BooleanSupplier condition) throws Exception
	{
		// Host.run stops when the condition holds or after 5000 ms; the assertion then reports the
		// broadcasts seen so far if it timed out.
		Host.run(5000, condition);
		assertTrue("broadcasts " + broadcasts, condition.getAsBoolean());
	}

	private void download(String url) throws Exception
	{
		// downloadSimple returns true when the request was accepted.
		assertTrue(service.downloadSimple(url));
		waitFor(() -> broadcasts.contains("DOWNLOADED"));
	}

	@Test
	public void downloadIsSavedLoadedBackAfterRestartAndAlreadyInCache() throws Exception
	{
		String url = base + "/ok.mp3";
		download(url);

		File file = new File(service.getFilePath(url));
		// The file lies in external storage, which setUp marks as mounted.
		assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertEquals(new String(AUDIO), new String(Files.readAllBytes(file.toPath())));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).state);
		waitFor(() -> broadcasts.contains("SAVED"));
		// The map is saved in the app's private files under the cache file name.
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// A new service, with no map left in memory, reads the saved file.
		controller.destroy();
		// Clearing the registered map forces the new service to read the saved file, so the item
		// is absent until LOADED arrives.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		startCacheService();
		assertFalse(service.containsItem(url));
		waitFor(() -> broadcasts.contains("LOADED"));
		assertTrue(service.isDownloaded(url));
		assertEquals(file.getPath(), service.getFilePath(url));

		// A second request for a downloaded uri yields ALREADY_IN_CACHE instead of a new download.
		service.downloadSimple(url);
		waitFor(() -> broadcasts.contains("ALREADY_IN_CACHE"));
		// no download started, so the service did not go to the foreground
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aChangeWhileSavingIsSavedNextTime() throws Exception
	{
		download(base + "/ok.mp3");

		// The save that the download started writes its file; a change comes before SAVED arrives.
		Intent save = shadowOf(app).getNextStartedService();
		AudioCacheSaver saver = (AudioCacheSaver) Host.service(save);
		saver.onStartCommand(save, 0, 1);
		// Waits on the real clock for the saver's worker to stop itself, so the change below comes
		// after its file was written.
		do
		{
			Thread.sleep(10);
		}
		while (!shadowOf(saver).isStoppedBySelf());
		// A change made after that write, which only a later save can put into the file.
		service.setItemStatus("http://x/b.mp3", CacheItem.Status.ERROR);
		waitFor(() -> broadcasts.contains("SAVED"));

		// Destroying the service saves again, and the file then holds the later change.
		controller.destroy();
		waitFor(() -> saved("audio_cache.dat").contains("http://x/b.mp3"));
	}

	@Test
	public void theDefaultCacheIsMergedIntoTheFileItSwitchesTo() throws Exception
	{
		// Writes a map with one entry to the shared file before the service reads it.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setStatus("http://x/a.mp3", CacheItem.Status.NONE);
		try (FileOutputStream out = app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE))
		{
			saved.write(out);
		}
		controller.destroy();
		// Clears the in-memory map so that switchFile has to read the file.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// An entry made before switchFile, while the service still holds its default map.
		service.setItemStatus("http://x/d.mp3", CacheItem.Status.QUEUED);

		service.switchFile("audio_cache.dat");
		// The earlier entry is there at once; the saved entry arrives with LOADED, and after that
		// both are present.
		assertTrue(service.containsItem("http://x/d.mp3"));
		waitFor(() -> broadcasts.contains("LOADED"));
		assertTrue(service.containsItem("http://x/a.mp3"));
		assertTrue(service.containsItem("http://x/d.mp3"));
	}

	private AudioCacheMap saved(String name)
	{
		try (FileInputStream in = app.openFileInput(name))
		{
			return AudioCacheMap.read(in);
		}
		catch (IOException e)
		{
			// A missing or unreadable file reads as an empty map, so a waiting condition keeps
			// polling instead of throwing.
			return new AudioCacheMap(null);
		}
	}

	@Test
	public void cancelEndsCancelledWithoutFile() throws Exception
	{
		String url = base + "/slow.mp3";
		service.downloadSimple(url);
		// The trickling body holds the download in DOWNLOADING.
		waitFor(() -> service.getItem(url).state == CacheItem.Status.DOWNLOADING);

		service.cancelDownload(url);
		waitFor(() -> service.getItem(url).state == CacheItem.Status.CANCELLED);
		assertFalse(new File(service.getFilePath(url)).exists());
		// The .part file is checked as well, so neither the partial file nor the final file
		// remains.
		assertFalse(new File(service.getFilePath(url) + ".part").exists());
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception
	{
		String url = base + "/login.mp3";
		service.downloadSimple(url);
		waitFor(() -> service.getItem(url).state == CacheItem.Status.ERROR);
		// The message carries the reported content type without its charset parameter.
		assertTrue(broadcasts.toString().contains("ERROR " + url + " Unacceptable type text/html"));
		assertFalse(service.isDownloaded(url));
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void deleteRemovesFile() throws Exception
	{
		String url = base + "/ok.mp3";
		download(url);
		File file = new File(service.getFilePath(url));
		assertTrue(file.exists());

		assertTrue(service.deleteCached(url));
		waitFor(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(url));
		// After deletion the item stays known, now with status READY.
		assertEquals(CacheItem.Status.READY, service.getItem(url).state);
	}

	@Test
	public void screenCacheIsMergedIntoSharedCacheAndDeleted() throws Exception
	{
		// The screen's file holds a download the shared cache only has queued.
		AudioCacheMap screenMap = new AudioCacheMap(null);
		// a.mp3 is flagged and downloaded in the screen's file but only queued in the shared
		// cache; after loading, the shared cache reports it as downloaded.
		screenMap.setFlag("http://x/a.mp3", true);
		screenMap.setStatus("http://x/a.mp3", CacheItem.Status.DOWNLOADED);
		screenMap.setStatus("http://x/b.mp3", CacheItem.Status.NONE);
		try (FileOutputStream out = app.openFileOutput("Audio499224_cache.dat", Context.MODE_PRIVATE))
		{
			screenMap.write(out);
		}
		service.setItemStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
		// c.mp3 exists only in the shared cache and keeps its ERROR status through the merge.
		service.setItemStatus("http://x/c.mp3", CacheItem.Status.ERROR);

		service.loadCache("Audio499224_cache.dat");
		waitFor(() -> broadcasts.contains("LOADED"));
		assertTrue(service.isDownloaded("http://x/a.mp3"));
		assertTrue(service.containsItem("http://x/b.mp3"));
		assertEquals(CacheItem.Status.ERROR, service.getItem("http://x/c.mp3").state);
		// The screen's own file is removed once it has been merged.
		waitFor(() -> !app.getFileStreamPath("Audio499224_cache.dat").exists());
	}

	@Test
	public void foregroundEndsWithTheLastRunningDownload() throws Exception
	{
		service.downloadSimple(base + "/ok.mp3");
		// The fast download ends while the slow one still runs, so the service stays in the
		// foreground.
		service.downloadSimple(base + "/slow.mp3");
		waitFor(() -> broadcasts.contains("DOWNLOADED"));
		assertFalse(shadowOf(service).isForegroundStopped());

		release.countDown();
		// Waits for a second DOWNLOADED after the first one.
		waitFor(() -> broadcasts.lastIndexOf("DOWNLOADED") > broadcasts.indexOf("DOWNLOADED"));
		// The foreground ends only with the last running download.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(service.isDownloaded(base + "/slow.mp3"));
	}
}
