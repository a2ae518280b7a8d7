/*
 * An IntentService that writes the AudioCacheMap registered with AudioCacheService under the
 * requested name into the app's private file of that name, as JSON. Each start first moves the
 * service to the foreground with the shared cache notification, and requests then run one at a
 * time. The result goes out as a local broadcast: SAVED, CANCELLED or ERROR, each carrying the
 * file name.
 */
package com.telbefen.insurence;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that file in the app's
 * files. Started in the foreground; the saves run one after the other.
 */
public class AudioCacheSaver extends IntentService
{
	public static final String BROADCAST_SAVED = "com.telbefen.insurence.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.telbefen.insurence.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.telbefen.insurence.AudioCacheSaver.broadcast.ERROR";

	private static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// The foreground notification of the cache's workers; the channel is the one
	// AudioCacheService registers.
	static Notification foregroundNotification(Context context)
	{
		// Also used by AudioCacheUpdater. The notification is ongoing, so it cannot be swiped away
		// while the worker runs.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setOngoing(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// startForeground runs on every start, before the request is queued for onHandleIntent.
		this.startForeground(NOTIFICATION_ID, foregroundNotification(this));

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		save(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}

	private void save(String filename)
	{
		String action = BROADCAST_SAVED;
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);

		// Nothing registered under the name: there is nothing to save.
		if (map == null)
		{
			action = BROADCAST_CANCELLED;
		}
		else
		{
			// MODE_PRIVATE replaces the file's whole content, and try-with-resources closes the
			// stream even when write fails.
			try (FileOutputStream out = this.openFileOutput(filename, MODE_PRIVATE))
			{
				map.write(out);
			}
			catch (IOException e)
			{
				// A failed write sends ERROR, and the registered map stays in memory unchanged.
				action = BROADCAST_ERROR;
			}
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
} // end AudioCacheSaver
