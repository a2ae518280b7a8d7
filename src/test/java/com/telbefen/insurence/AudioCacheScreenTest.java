package com.telbefen.insurence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;

// The screen binds the cache service; its context menu downloads a row's track and deletes it.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest
{
	private static final String EPISODE = "http://localhost:8089/episode1.mp3";

	private static RoboMenuItem menuItem(int group, int row)
	{
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	@Test
	public void rowIsDownloadedAndDeletedFromTheContextMenu() throws Exception
	{
		Host.newBroadcastManager();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/episode1.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[]{1, 2, 3});
			exchange.close();
		});
		server.start();
		try
		{
			Audio499235 screen = Robolectric.buildActivity(Audio499235.class).setup().get();
			Host.run(200);
			AudioCacheService cache = (AudioCacheService) Host.bound(new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class));

			assertTrue(screen.onContextItemSelected(menuItem(12, 2)));
			Host.run(5000, () -> cache.isDownloaded(EPISODE));
			File file = new File(cache.getFilePath(EPISODE));
			assertTrue(file.exists());
			// the binding switched the service to the shared cache file, where the download is saved
			File saved = RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat");
			Host.run(5000, saved::exists);
			assertTrue(saved.exists());

			assertTrue(screen.onContextItemSelected(menuItem(19, 2)));
			Host.run(5000, () -> !file.exists());
			assertFalse(cache.isDownloaded(EPISODE));
		}
		finally
		{
			server.stop(0);
		}
	}
}
