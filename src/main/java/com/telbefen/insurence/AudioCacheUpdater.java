/*
 * Marks one downloaded key in a cache file. It takes the map AudioCacheService has registered for
 * that name, else reads the file, else starts an empty map. It then sets path, flag and status and
 * writes the whole map back to the file. The result broadcast (SAVED, CANCELLED or ERROR) carries
 * the key, the path and the autoplay flag and PendingIntent as received. Each start first enters
 * the foreground with the cache notification.
 */
package com.telbefen.insurence;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ACTION_SET_DOWNLOADED records a finished download (EXTRA_KEY stored at EXTRA_PATH) in the cache
 * file EXTRA_AUDIO_CACHE_FILENAME, which is not the one AudioCacheService works on. A map of that
 * file still held in memory is updated with it. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
	public static final String ACTION_SET_DOWNLOADED = "com.telbefen.insurence.AudioCacheUpdater.action.SET_DOWNLOADED";

	public static final String BROADCAST_SAVED = "com.telbefen.insurence.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.telbefen.insurence.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.telbefen.insurence.AudioCacheUpdater.broadcast.ERROR";

	private static final int NOTIFICATION_ID = 0x5a7f;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		this.startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents with any other action are dropped without a broadcast.
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			setDownloaded(intent);
		}
	}

	private void setDownloaded(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

		Intent result = new Intent(BROADCAST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_KEY, key);
		result.putExtra(AudioCacheService.EXTRA_PATH, path);
		// The autoplay extras are copied onto every outcome, including cancel and error.
		result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
		result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);

		// A download whose file is gone has nothing to record.
		if (!new File(path).exists())
		{
			result.setAction(BROADCAST_CANCELLED);
		}
		else
		{
			try
			{
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);

				// An in-memory map wins over the file, so the registered map gets the update and
				// the file is rewritten from it.
				if (map == null && this.getFileStreamPath(filename).exists())
				{
					try (FileInputStream in = this.openFileInput(filename))
					{
						map = AudioCacheMap.read(in);
					}
				}
				else if (map == null)
				{
					map = new AudioCacheMap(null);
				}

				// setPath deletes the file the item pointed to before, when that path differs from
				// the new one and still exists.
				map.setPath(key, path);
				map.setFlag(key, true);
				// The map's status callback fires only if the item was not already DOWNLOADED.
				map.setStatus(key, CacheItem.Status.DOWNLOADED);

				try (FileOutputStream out = this.openFileOutput(filename, MODE_PRIVATE))
				{
					map.write(out);
				}
			}
			catch (IOException e)
			{
				// A read or write failure turns the broadcast into ERROR. Changes already made to
				// a registered map stay in memory.
				result.setAction(BROADCAST_ERROR);
			}
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
} // end AudioCacheUpdater
