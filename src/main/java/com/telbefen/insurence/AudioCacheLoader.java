package com.telbefen.insurence;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files and registers the map it holds with
 * AudioCacheService under that name, where the LOADED receiver picks it up.
 */
public class AudioCacheLoader extends Service
{
	public static final String BROADCAST_LOADED = "com.telbefen.insurence.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.telbefen.insurence.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.telbefen.insurence.AudioCacheLoader.broadcast.ERROR";

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		this.executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				load(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME), intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
				stopSelf(startId);
			}
		});

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		this.executor.shutdown();
		super.onDestroy();
	}

	private void load(String filename, boolean mergeAndDelete)
	{
		String action = BROADCAST_LOADED;

		if (!this.getFileStreamPath(filename).exists())
		{
			action = BROADCAST_FILE_NOT_FOUND;
		}
		else
		{
			try (FileInputStream in = this.openFileInput(filename))
			{
				AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in));
			}
			catch (IOException e)
			{
				action = BROADCAST_ERROR;
			}
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
} // end AudioCacheLoader
