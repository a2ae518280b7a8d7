package com.telbefen.insurence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ServiceBinding
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	// Service lifecycle

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before the receivers and callbacks below, since they all send through it.
		// LocalBroadcastManager delivers only inside this process, on the main thread.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Register a notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			// The channel stays quiet: low importance, hidden on the lock screen, with no badge,
			// lights or vibration. Creating it again with the same id keeps the user's existing
			// settings.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already creates a map, so this only replaces a missing or EMPTY
		// one.
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
		{
			this.cacheMap = new AudioCacheMap(this.cacheMapListener);
		}

		// The map built by the field initializer has no status callback yet. Without this, status
		// changes would not be broadcast or mark the cache as unsaved.
		this.cacheMap.statusCallback = this.itemStatusCallback;

		// Register download receiver
		if (this.fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telbefen.insurence.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telbefen.insurence.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telbefen.insurence.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.telbefen.insurence.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telbefen.insurence.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.fileDownloaderReceiver = new FileDownloaderReceiver();

			if (this.fileDownloaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
			}
		}

		// Register saver receiver
		if (this.saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telbefen.insurence.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telbefen.insurence.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telbefen.insurence.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();

			if (this.saverReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFileName = "";
			}
		}

		// Register loader receiver

		if (this.loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telbefen.insurence.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telbefen.insurence.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.telbefen.insurence.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telbefen.insurence.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();

			if (this.loaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}

		// Register updater receiver
		if (this.updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telbefen.insurence.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.telbefen.insurence.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.telbefen.insurence.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();

			if (this.updaterReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	} // end onCreate()

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy()
	{
		if (this.fileDownloaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.saverReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}

		if (this.loaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}

		if (this.updaterReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// The receivers are already unregistered at this point, so the saver's SAVED, CANCELLED or
		// ERROR broadcast for this save never reaches this instance.
		this.saveIfChanged();

		if (this.cacheMap != null)
		{
			// The map may still be held in the static registry after this service is gone, so its
			// callbacks are cleared to stop it calling into a destroyed instance.
			this.cacheMap.statusCallback = null;
			this.cacheMap.cacheListener = null;
		}

		this.cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null action throws here, so callers must always set one of the ACTION_ constants.
		String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
			// NOTHING
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// If no file given, use the current file from the service
			if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
			{
				fileName = this.currentFileName;
			}

			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

			if (!onlyIfChanged || this.hasUnsavedChanges())
			{
				this.saveCache(fileName);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
			{
				fileName = this.currentFileName;
			}

			this.startLoader(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String urlString = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			this.download(urlString, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			// Delete takes the item key from EXTRA_FROM_URI, not from EXTRA_FILENAME.
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			this.deleteCached(fromUri);
		}

		// The service is not recreated after being killed unless start intents are still pending,
		// so onStartCommand never sees a null intent from a restart.
		return START_NOT_STICKY;
	} // end onStartCommand()

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	// Broadcast receivers

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If the file in the intent is the same as the one currently in cache, we can update it on the fly without any merging

			String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			// download() stamps each request with currentFileName, so a match means the result
			// belongs to the map in memory. Two empty names also match, which covers the default
			// unnamed cache.
			boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

			// Download started: mark the item as downloading and pass the DOWNLOADING message on
			if ("com.telbefen.insurence.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (isCurrent || cacheMap.isDownloaded(fromUrl))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						// Update status on the file in the map that is currently in memory
						cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
						addPendingFile(fromUrl);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(BROADCAST_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(EXTRA_FROM_URI, fromUrl);
						downloadingIntent.putExtra(EXTRA_TO_PATH, path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.telbefen.insurence.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (isCurrent || cacheMap.isDownloaded(fromUrl))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						// Update flag and status on the file in the map that is currently in memory
						cacheMap.setFlag(fromUrl, true);
						cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

						if (autoplay)
						{
							PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (autoplayPendingIntent != null)
							{
								try
								{
									autoplayPendingIntent.send();
								}
								catch (PendingIntent.CanceledException cex)
								{
									// Something went wrong, do nothing
								}
							}
						}

						// Running count here only applies to the download
						boolean running = isCurrent || isPending(fromUrl);

						if (pendingFiles != null)
						{
							pendingFiles.remove(fromUrl);

							if (pendingFiles.isEmpty())
							{
								pendingFiles = null;
							}
						}

						broadcastDownloaded(fromUrl, path);

						if (running)
						{
							activeDownloads--;

							// Clamp at zero so extra finish events cannot drive the count
							// negative. The final save and stopForeground happen once per batch,
							// when the last running download ends.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								// Save cache on its own if any changes are pending
								saveIfChanged();

								// Stop as foreground service
								stopForeground(true);
							}
						}
					}

					// If the file is not the one currently in cache, let AudioCacheUpdater record the download in that cache file

					if (!isCurrent)
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						if (fileName != null && fileName.length() > 0)
						{
							if (fromUrl != null && fromUrl.length() > 0)
							{
								if (path != null && path.length() > 0)
								{
									// Start AudioCacheUpdater to update that cache without affecting the current cache loaded in the service
									Intent updaterIntent = new Intent("com.telbefen.insurence.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

									if (intent != null)
									{
										updaterIntent.putExtras(intent.getExtras());
									}

									updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
									updaterIntent.putExtra(EXTRA_KEY, fromUrl);
									updaterIntent.putExtra(EXTRA_PATH, path);

									// On Android O and later, a service started this way must call
									// startForeground shortly after it starts.
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			}
			else if ("com.telbefen.insurence.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (isCurrent || cacheMap.isDownloaded(fromUrl))
					{
						long downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String title = "";
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						if (path != null)
						{
							String filename = path;
							int lastSlashPos = filename.lastIndexOf('/');

							if (lastSlashPos < 0)
							{
								lastSlashPos = filename.lastIndexOf('\\');
							}

							if (lastSlashPos >= 0)
							{
								filename = filename.substring(lastSlashPos + 1);
							}

							title = filename;
						}

						Notification notification = getNotificationBuilder()
								.setContentText(title)
								.setProgress((int) total,(int) downloaded, false)
								.build();

						// This is the same id passed to startForeground, so each progress update
						// replaces the foreground notification rather than adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.telbefen.insurence.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (isCurrent || cacheMap.isDownloaded(fromUrl))
					{
						cacheMap.setStatus(fromUrl, CacheItem.Status.CANCELLED);

						if (isCurrent || isPending(fromUrl))
						{
							if (pendingFiles != null)
							{
								pendingFiles.remove(fromUrl);

								if (pendingFiles.isEmpty())
								{
									pendingFiles = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								// Save cache on its own if any changes are pending
								saveIfChanged();

								// Stop as foreground service
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.telbefen.insurence.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (isCurrent || cacheMap.isDownloaded(fromUrl))
					{
						cacheMap.setStatus(fromUrl, CacheItem.Status.ERROR);

						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_FILE, fromUrl);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}

						if (isCurrent || isPending(fromUrl))
						{
							if (pendingFiles != null)
							{
								pendingFiles.remove(fromUrl);

								if (pendingFiles.isEmpty())
								{
									pendingFiles = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								// Save cache on its own if any changes are pending
								saveIfChanged();

								// Stop as foreground service
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	} // end FileDownloaderReceiver{}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.telbefen.insurence.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

					// If merge and delete, merge the loaded map with the current map and delete the caches file since it's done its job
					if (mergeAndDelete)
					{
						boolean successful = false;

						// Do not merge and delete the current filename
						if (filename.length() > 0 && !filename.equals(currentFileName))
						{
							// Only a map already held in the static registry under filename is
							// merged. If none is there, nothing is merged, deleted, marked or
							// broadcast.
							AudioCacheMap loadingMap = getCacheMap(filename);

							if (loadingMap != null)
							{
								if (loadingMap != null)
								{
									loadingMap.cacheListener = cacheMapListener;
									loadingMap.statusCallback = itemStatusCallback;

									// Merge the current map into the loaded map
									if (loadingMap != cacheMap && cacheMap != null)
									{
										// The current map's items go into the loaded map, and the
										// loaded map then becomes current under currentFileName.
										// The source file's name is removed from the registry
										// below, so it does not keep a second reference.
										loadingMap.mergeFrom(cacheMap);
									}

									// Now replace the current map with the loaded map
									cacheMap = loadingMap;

									// Register the merged map under the current filename
									registerCacheMap(currentFileName, cacheMap);
								}

								File file = getFileStreamPath(filename);

								String path = file.getAbsolutePath();

								if (file.exists())
								{
									// Delete the file in a background task
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onResult(boolean success)
										{

										}
									});

									task.execute(path);
								}

								// Mark the file so it will not be loaded over the current map later
								markNotFound(AudioCacheService.this, filename);

								// Remove map from the map of maps
								if (cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}

								successful = true;
							}
						}

						if (successful)
						{
							// Bumping the change time makes the merged result count as unsaved for
							// the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else
					{
						// A plain LOADED counts only for the current file. Results for a file the
						// service has since switched away from are dropped.
						if (filename.equals(currentFileName))
						{
							setCurrentFile(filename, true);

							// If finished loading next file, then clear next file
							if (filename.equals(nextFileName))
							{
								nextFileName = "";
							}

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.telbefen.insurence.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Results for anything other than the file being loaded are stale and are ignored.
				// The same rule applies to FILE_NOT_FOUND and ERROR below.
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);

					loadingFileName = "";
				}
			}
			else if ("com.telbefen.insurence.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// In merge mode a missing file is only recorded as not found, and no error is
				// broadcast. Merge-mode errors are also silent.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();

						loadingFileName = "";
					}
				}
			}
			else if ("com.telbefen.insurence.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				if (!mergeAndDelete && filename != null && filename.equals(loadingFileName))
				{
					broadcastError();

					loadingFileName = "";
				}
			}
		}
	} // end AudioCacheLoaderReceiver{}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.telbefen.insurence.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Only the save this service started is acknowledged. Whatever the outcome, a
				// queued nextFileName is loaded once the save ends.
				if (filename != null && filename.equals(savingFileName))
				{
					lastSaveTime = saveStartTime;

					// Trigger a broadcast to show what happened
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);

					savingFileName = "";

					if (nextFileName != null && nextFileName.length() > 0)
					{
						startLoader(nextFileName);

						nextFileName = "";
					}
				}
			}
			else if ("com.telbefen.insurence.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);

					savingFileName = "";

					if (nextFileName != null && nextFileName.length() > 0)
					{
						startLoader(nextFileName);

						nextFileName = "";
					}
				}
			}
			else if ("com.telbefen.insurence.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();

					savingFileName = "";

					if (nextFileName != null && nextFileName.length() > 0)
					{
						startLoader(nextFileName);

						nextFileName = "";
					}
				}
			}
		}
	} // end AudioCacheSaverReceiver{}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.telbefen.insurence.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Do nothing
							}
						}
					}

					// Running count here only applies to the download
					boolean running = isPending(key);

					if (running)
					{
						if (pendingFiles != null)
						{
							pendingFiles.remove(key);

							if (pendingFiles.isEmpty())
							{
								pendingFiles = null;
							}
						}
					}

					broadcastDownloaded(key, path);

					if (running)
					{
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Save cache on its own if any changes are pending
							saveIfChanged();

							// Stop as foreground service
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.telbefen.insurence.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingFiles != null)
						{
							pendingFiles.remove(key);

							if (pendingFiles.isEmpty())
							{
								pendingFiles = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Save cache on its own if any changes are pending
							saveIfChanged();

							// Stop as foreground service
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.telbefen.insurence.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingFiles != null)
						{
							pendingFiles.remove(key);

							if (pendingFiles.isEmpty())
							{
								pendingFiles = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Save cache on its own if any changes are pending
							saveIfChanged();

							// Stop as foreground service
							stopForeground(true);
						}
					}
				}
			}
		}
	} // end AudioCacheUpdaterReceiver{}

	// Static

	public static final String ACTION_START = "com.telbefen.insurence.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.telbefen.insurence.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.telbefen.insurence.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.telbefen.insurence.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.telbefen.insurence.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.telbefen.insurence.AudioCache.action.DELETE";

	public static final String BROADCAST_DOWNLOADING = "com.telbefen.insurence.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.telbefen.insurence.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.telbefen.insurence.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.telbefen.insurence.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.telbefen.insurence.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_LOADED = "com.telbefen.insurence.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.telbefen.insurence.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.telbefen.insurence.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.telbefen.insurence.AudioCache.broadcast.ERROR";

	public static final String EXTRA_FROM_URI = "com.telbefen.insurence.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.telbefen.insurence.extra.TO_PATH";
	public static final String EXTRA_FILENAME = "com.telbefen.insurence.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.telbefen.insurence.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.telbefen.insurence.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUTOPLAY = "com.telbefen.insurence.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT ="com.telbefen.insurence.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telbefen.insurence.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_STATUS = "com.telbefen.insurence.extra.STATUS";
	public static final String EXTRA_FILE = "com.telbefen.insurence.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.telbefen.insurence.extra.ERROR_MESSAGE";
	public static final String EXTRA_OVERWRITE = "com.telbefen.insurence.extra.OVERWRITE";
	public static final String EXTRA_KEY = "com.telbefen.insurence.extra.KEY";
	public static final String EXTRA_PATH = "com.telbefen.insurence.extra.PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.telbefen.insurence.extra.ACCEPT_HEADER";
	public static final String EXTRA_TIMESTAMP = "com.telbefen.insurence.extra.TIMESTAMP";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telbefen.insurence.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.telbefen.insurence.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.telbefen.insurence.extra.TOTAL_BYTES";
	

	// Map of maps kept in memory so they can be loaded and unloaded from memory after being unloaded/loaded from disk
	private static Map<String, AudioCacheMap> cacheMaps = null;

	public static void registerCacheMap(String id, AudioCacheMap cacheMap)
	{
		if (id == null || id.length() == 0)
		{
			return;
		}

		if (cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<>();
		}

		if (cacheMaps != null)
		{
			if (cacheMap != null)
			{
				cacheMaps.put(id, cacheMap);
			}
			else
			{
				// ConcurrentHashMap rejects null values, so a null map means unregister. Ids that
				// are null or empty are ignored.
				cacheMaps.remove(id);
			}
		}
	} // end registerCacheMap()

	public static AudioCacheMap getCacheMap(String filename)
	{
		// Returns null until the first registerCacheMap call, and also for an empty or null name.
		if (filename == null || filename.length() == 0 || cacheMaps == null)
		{
			return null;
		}

		return cacheMaps.get(filename);
	} // end getCacheMap()

	// Instance

	// Broadcasting
	LocalBroadcastManager broadcastManager;

	// Flags
	private int activeDownloads;
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	// Reference to the current filename (empty string means a default in memory cache with no filename)
	private String currentFileName = "";

	// Pending files (downloads)
	private Set<String> pendingFiles;

	// Listeners
	private StatusCallback listener;
	private AudioCacheMap.Listener cacheMapListener = new AudioCacheMap.Listener()
	{
		@Override
		public void onFileDeleted(String key, String path, boolean result)
		{
			if (result)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Map containing current list of items
	AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

	// Status callback
	private StatusCallback itemStatusCallback = new StatusCallback()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			// Every status change bumps lastChangeTime, which is what makes hasUnsavedChanges
			// true. status must be non-null, because name() is called on it.
			lastChangeTime = System.currentTimeMillis();

			Intent statusIntent = new Intent();
			statusIntent.setAction(BROADCAST_STATUS_CHANGE);
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra(EXTRA_STATUS, status.name());
			statusIntent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(statusIntent);

			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};

	// Filename to load after the current cache map has being saved, if empty it will not load anything after completing save
	private String nextFileName = "";
	private String savingFileName;
	private AudioCacheSaverReceiver saverReceiver;

	// Loader members
	private String loadingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The builder is built once and reused. setContentText and setProgress change the shared
		// builder, so a later notification keeps the progress bar from an earlier one unless it is
		// set again.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL)
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	private static final String NOTIFICATION_CHANNEL = "audio_cache";

	private void saveIfChanged()
	{
		if (this.hasUnsavedChanges())
		{
			this.startSaver(this.currentFileName, this.cacheMap);
		}
	} // end saveIfChanged()

	private void saveCache(String fileName)
	{
		this.startSaver(fileName, this.cacheMap);
	} // saveCache()

	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() == 0 || cacheMap == null)
		{
			return;
		}

		// Only one save per filename runs at a time, and repeat requests are dropped.
		// savingFileName is cleared only by the saver receiver.
		if (filename.equals(this.savingFileName))
		{
			return;
		}

		// Start a new foreground service for the audio cache saver
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);

		// The map is published under filename before the saver starts, so it can be fetched by
		// name with getCacheMap even after this.cacheMap is replaced.
		AudioCacheService.registerCacheMap(filename, cacheMap);

		saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

		this.savingFileName = filename;
		this.saveStartTime = System.currentTimeMillis();

		ContextCompat.startForegroundService(this, saveIntent);
	} // end startSaver()

	private void startLoader(String filename)
	{
		if (filename == null || filename.length() == 0)
		{
			return;
		}

		// Repeat loads of the file already loading are ignored. A queued nextFileName equal to
		// this one is cleared so it is not loaded twice.
		if (filename.equals(this.loadingFileName))
		{
			return;
		}

		// Start the audio cache loader service
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);

		loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

		this.loadingFileName = filename;

		this.startService(loadIntent);

		if (filename.equals(this.nextFileName))
		{
			this.nextFileName = "";
		}
	} // end startLoader()

	private boolean hasUnsavedChanges()
	{
		// Both times are wall-clock millis. A status change at 1000 and a save started at 1500 give
		// false once SAVED arrives, and a further change at 1600 gives true. SAVED sets
		// lastSaveTime to the time the save started, so a change made while the save was running
		// still counts as unsaved.
		return (this.lastChangeTime > this.lastSaveTime);
	} // end hasUnsavedChanges()

	// Notify errors but does not affect state of any item
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		this.broadcastManager.sendBroadcast(intent);
	} // end broadcastError()

	void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		this.broadcastManager.sendBroadcast(intent);
	} // end broadcastErrorMessage()

	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	} // end broadcastCancelled()

	void broadcastLoaded(String filename)
	{
		// Trigger a broadcast to show what happened
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	} // end broadcastLoaded()

	void broadcastDownloaded(String fromUri, String toPath)
	{
		// Trigger a broadcast to show what happened
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(intent);
	} // end broadcastDownloaded()

	void broadcastDeleted(String fromUri, String toPath)
	{
		// Trigger a broadcast to show what happened
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(intent);
	} // end broadcastDeleted()

	// Ensures that the loading errors do not repeat themselves
	static final String PREFS_NAME = "AudioCacheService";

	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() == 0)
		{
			return;
		}

		// Update shared prefs
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// The key is "notfound_" plus the filename, for example "notfound_a.cache".
				// apply() writes to disk asynchronously.
				editor.putBoolean("notfound_" + filename, true);

				editor.apply();
			}
		}
	} // end markNotFound()

	// Set the current file, starting the process of loading its audio cache map

	private void setCurrentFile(String filename, boolean merge)
	{
		// Look for a map in memory
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);

		// With no map in memory, a fresh map is registered under filename and the loader is
		// started to fill it. Otherwise the existing map is reused. Either way, if merge is set
		// the current items are first copied into it.
		if (map == null)
		{
			AudioCacheMap current = this.cacheMap;
			this.cacheMap = new AudioCacheMap(this.cacheMapListener);
			this.cacheMap.statusCallback = this.itemStatusCallback;

			if (merge && current != null)
			{
				this.cacheMap.mergeFrom(current);
			}

			AudioCacheService.registerCacheMap(filename, this.cacheMap);
			this.startLoader(filename);
		}
		else
		{
			map.cacheListener = this.cacheMapListener;
			map.statusCallback = this.itemStatusCallback;

			if (merge)
			{
				// Merge current into map we will be using next
				if (this.cacheMap != null && map != this.cacheMap)
				{
					map.mergeFrom(this.cacheMap);
				}
			}

			this.cacheMap = map;
		}

		// The name is updated last, after this.cacheMap already points at the map for this file.
		this.currentFileName = filename;
	} // end setCurrentFile()

	// Methods

	public boolean deleteCached(final String fromUri)
	{
		if (this.cacheMap == null || fromUri == null || fromUri.length() == 0 || !CachePolicy.isAllowed())
		{
			return false;
		}

		// Check the file is part of the cache
		if (!this.cacheMap.contains(fromUri))
		{
			return false;
		}

		// Get the path and make sure it exists
		final String fromPath = this.cacheMap.getPath(fromUri);

		if (fromPath == null || fromPath.length() == 0)
		{
			// An item with no path has nothing on disk, and this still counts as success.
			return true;
		}

		File file = new File(fromPath);
		if (!file.exists())
		{
			// Nothing to do, just change status back to ready
			this.cacheMap.setFlag(fromUri, false);
			this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
			return true;
		}

		// Attempt to delete the file as a new task so it does not block the main thread
		FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onResult(boolean success)
			{
				// The callback reads this.cacheMap when it runs, so if the file is switched in the
				// meantime, the new map is the one updated; after onDestroy there is none.
				if (success)
				{
					if (cacheMap != null)
					{
						cacheMap.setFlag(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					}

					broadcastDeleted(fromUri, fromPath);
				}
				else
				{
					broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fromPath));
				}
			}
		});

		// Delete the file and kick off the callback above
		task.execute(fromPath);

		return true;
	} // end deleteCached()

	public void loadCache(String filename)
	{
		if (filename.length() > 0)
		{
			boolean failsafe = false;
			if (filename.length() > 0)
			{
				SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

				if (prefs != null)
				{
					// Files marked by markNotFound are skipped for good, because the flag is
					// stored in SharedPreferences.
					failsafe = prefs.getBoolean("notfound_" + filename, failsafe);
				}
			}

			if (failsafe)
			{
				return;
			}

			// Loading the current file in merge mode is skipped, since it would merge the map into
			// itself and delete its own file.
			if (!filename.equals(this.currentFileName))
			{
				// Start the audio cache loader service to merge this file into the current cache
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);

				loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				loadIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);

				this.startService(loadIntent);
			}
		}
	} // end loadCache()

	public void switchFile(String newFileName)
	{
		if (newFileName.length() > 0)
		{
			if (this.cacheMap != null)
			{
				if (newFileName.equals(this.currentFileName))
				{
					// Nothing to do, we already have it loaded
					return;
				}

				// The unnamed default cache has nothing to save, so its items are merged into the
				// new file instead.
				if (this.currentFileName == null || this.currentFileName.length() <= 0)
				{
					// The current cache has no filename, so merge it into the new file
					this.setCurrentFile(newFileName, true);
					return;
				}

				// Save current cache file first, as long as it has a filename
				AudioCacheService.registerCacheMap(this.currentFileName, this.cacheMap);

				this.saveCache(this.currentFileName);
			}

			this.setCurrentFile(newFileName, false);
		}
	} // end switchFile()

	public void setItemFlag(String key, boolean flag)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setFlag(key, flag);
		}
	}

	public void setItemStatus(String key, CacheItem.Status status)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setStatus(key, status);
		}
	}

	public void setItemBytes(String key, int bytes)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setBytes(key, bytes);
		}
	}

	boolean isPending(String key)
	{
		// A null key or a missing set means not pending.
		return (this.pendingFiles != null && key != null && this.pendingFiles.contains(key));
	} // end isPending()

	void addPendingFile(String fromUri)
	{
		if (this.pendingFiles == null)
		{
			this.pendingFiles = new ArraySet<String>();
		}

		this.pendingFiles.add(fromUri);
	} // end addPendingFile()

	public boolean downloadSimple(String fromUri)
	{
		return this.download(fromUri, false, false,null);
	} // end downloadSimple()

	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// If already pending, ignore
		if (this.isPending(fromUri))
		{
			return true;
		}

		if (this.cacheMap == null || fromUri == null || fromUri.length() == 0)
		{
			return false;
		}

		// If not overwriting, use the cached file when the map contains it and it exists
		if (!overwrite && this.cacheMap.contains(fromUri))
		{
			String toPath = this.cacheMap.getPath(fromUri);

			File file = new File(toPath);

			if (file.exists())
			{
				this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);

				// Say early we have it
				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_FROM_URI, fromUri);
				doneIntent.putExtra(EXTRA_TO_PATH, toPath);
				broadcastManager.sendBroadcast(doneIntent);

				return true;
			}
		}

		// Attempt to do the download
		if (CachePolicy.isAllowed() && fromUri != null && fromUri.length() > 0)
		{
			// Set status to queued and let the system synchronize status
			this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

			// Ensure a directory exists first
			File cacheDirectory = new File(this.cacheMap.getDirectory());
			cacheDirectory.mkdirs();

			// Choose the path to download into
			String toPath = this.cacheMap.createPath(fromUri);
			// The path is stored in the map before the downloader starts, so EXTRA_TO_PATH reads
			// it back from the map.
			this.cacheMap.setPath(fromUri, toPath);

			// Start the downloader service
			Intent downloadIntent = new Intent(this, FileDownloader.class);

			downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadIntent.putExtra(EXTRA_TO_PATH, this.cacheMap.getPath(fromUri));
			downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
			downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
			downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

			if (autoplayIntent != null)
			{
				downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}

			// We have checked ourselves whether it exists, so tell the downloader not to overwrite
			downloadIntent.putExtra(EXTRA_OVERWRITE, false);

			// These are the mime types that mean we couldn't possibly be serving an audio response
			ArrayList<String> unacceptable = new ArrayList<>();
			// An HTML response usually means an error or login page, not audio, so it is rejected.
			unacceptable.add("text/html");

			downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

			final Notification notification = this.getNotificationBuilder()
					.setContentText("")
					.build();
			// Only a download that starts counts as active and puts the service in the foreground.
			// The count drops in the DOWNLOADED, CANCELLED and ERROR handlers of the receivers,
			// which clamp it at zero and then leave the foreground.
			this.activeDownloads++;

			this.startForeground(R.id.audio_download_notification, notification);

			this.startService(downloadIntent);

			// Marking the URI as pending is what lets the receivers decrement activeDownloads when
			// it finishes.
			this.addPendingFile(fromUri);

			return true;
		}

		// Notify of broken state
		return false;
	} // end download()

	public void cancelDownload(String fromUri)
	{
		if (this.cacheMap == null || fromUri == null || fromUri.length() == 0)
		{
			return;
		}

		// Only cancel if the item is queued or downloading
		CacheItem.Status status = this.cacheMap.getStatus(fromUri);

		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
		{
			Intent cancelIntent = new Intent("com.telbefen.insurence.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

			cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
			cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);

			this.startService(cancelIntent);
		}
	} // end cancelDownload()

	public CacheItem getItem(String fromUri)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getItem(fromUri);
		}

		// Callers always get an item back, even with no map.
		return CacheItem.createEmpty();
	}

	public boolean isDownloaded(String fromUri)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.isDownloaded(fromUri);
		}

		return false;
	}

	public boolean containsItem(String key)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.contains(key);
		}

		return false;
	}

	public String getFilePath(String fromUri)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getPath(fromUri);
		}

		return "";
	}
} // end AudioCacheService
