/*
 * An IntentService that handles one request at a time on its worker thread. It reads a JSON cache
 * file from the app's private files into an AudioCacheMap and registers it with AudioCacheService
 * under the file name. The outcome is sent as a local broadcast: LOADED, FILE_NOT_FOUND or ERROR.
 * Each broadcast echoes the file name and the merge-and-delete flag for the receiver to act on.
 */
package com.telbefen.insurence;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files and registers the map it holds with
 * AudioCacheService under that name, where the LOADED receiver picks it up.
 */
public class AudioCacheLoader extends IntentService
{
	public static final String BROADCAST_LOADED = "com.telbefen.insurence.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.telbefen.insurence.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.telbefen.insurence.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		load(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME), intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
	}

	private void load(String filename, boolean mergeAndDelete)
	{
		String action = BROADCAST_LOADED;

		// A missing file is reported as its own outcome, and nothing is registered.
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
				// registerCacheMap is skipped on a read or parse failure, so a map already
				// registered under the name is left as it was.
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
