package com.telbefen.insurence;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that file in the app's
 * files. Started in the foreground; the saves run one after the other.
 */
public class AudioCacheSaver extends Service
{
	public static final String BROADCAST_SAVED = "com.telbefen.insurence.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.telbefen.insurence.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.telbefen.insurence.AudioCacheSaver.broadcast.ERROR";

	private static final int NOTIFICATION_ID = 0x5a7e;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		// The channel is the one AudioCacheService registers.
		Notification notification = new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(this.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setOngoing(true)
				.build();

		this.startForeground(NOTIFICATION_ID, notification);

		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

		this.executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				save(filename);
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
			try (FileOutputStream out = this.openFileOutput(filename, MODE_PRIVATE))
			{
				map.write(out);
			}
			catch (IOException e)
			{
				action = BROADCAST_ERROR;
			}
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
} // end AudioCacheSaver
