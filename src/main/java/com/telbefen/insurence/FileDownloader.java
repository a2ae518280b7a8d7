/*
 * Start commands queue Download runnables on one single-thread executor, so downloads run strictly
 * one after another. Cancels only set the volatile cancelled flag of matching queued or running
 * downloads. Each Download writes to a ".part" file and renames it on success. It broadcasts
 * DOWNLOADING, throttled PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. It then leaves the
 * list, and the service stops once the list is empty.
 */
package com.telbefen.insurence;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request after the other, and tells
 * AudioCacheService how it goes through local broadcasts that echo the request's extras.
 * ACTION_CANCEL stops the downloads of a uri requested before the cancel's EXTRA_TIMESTAMP.
 */
public class FileDownloader extends Service
{
	public static final String ACTION_CANCEL = "com.telbefen.insurence.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.telbefen.insurence.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.telbefen.insurence.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.telbefen.insurence.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.telbefen.insurence.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.telbefen.insurence.FileDownloader.broadcast.ERROR";

	/**
	 * Minimum gap between two PROGRESS broadcasts of one download.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Copy-on-write because the executor thread removes entries while start commands iterate the
	 * list to cancel.
	 */
	private final List<Download> downloads = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because stopIfIdle also runs on the executor thread.
	 */
	private volatile int lastStartId;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		this.lastStartId = startId;

		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// Without a timestamp every download of the uri matches. Example: with a cancel at
			// 150, a download requested at 100 is cancelled and one requested at 200 is kept.
			long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, Long.MAX_VALUE);

			for (Download download : this.downloads)
			{
				// fromUri is never null here, since Download stores String.valueOf of the extra.
				if (download.fromUri.equals(fromUri) && download.timestamp <= timestamp)
				{
					download.cancelled = true;
				}
			}

			// A cancel with nothing in the list stops the service at once; otherwise the last
			// download's finally stops it.
			this.stopIfIdle();
		}
		else
		{
			Download download = new Download(intent);
			// Added to the list before it is queued, so a cancel arriving while it waits finds it.
			this.downloads.add(download);
			this.executor.execute(download);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		for (Download download : this.downloads)
		{
			download.cancelled = true;
		}

		// shutdown lets queued downloads still run; each sees its cancelled flag and broadcasts
		// CANCELLED.
		this.executor.shutdown();

		super.onDestroy();
	}

	private void stopIfIdle()
	{
		if (this.downloads.isEmpty())
		{
			// stopSelf with a start id stops only if no newer start has arrived, so a request
			// received meanwhile keeps the service alive.
			this.stopSelf(this.lastStartId);
		}
	}

	private class Download implements Runnable
	{
		final Intent request;
		final String fromUri;
		final long timestamp;
		volatile boolean cancelled;

		Download(Intent request)
		{
			this.request = request;
			this.fromUri = String.valueOf(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
			// A missing timestamp gives 0, which any cancel with a timestamp of 0 or more matches.
			this.timestamp = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
		}

		@Override
		public void run()
		{
			try
			{
				this.download();
			}
			finally
			{
				// In finally, so even a runtime exception removes the entry and lets the service
				// stop.
				downloads.remove(this);
				stopIfIdle();
			}
		}

		private void download()
		{
			String toPath = this.request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
			boolean overwrite = this.request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);

			// A download cancelled while queued ends here without opening a connection.
			if (this.cancelled)
			{
				this.broadcast(BROADCAST_CANCELLED);
				return;
			}

			File target = new File(toPath);

			// An existing file counts as downloaded unless overwrite is set.
			if (!overwrite && target.exists())
			{
				this.broadcast(BROADCAST_DOWNLOADED);
				return;
			}

			this.broadcast(BROADCAST_DOWNLOADING);

			// The file gets its name only once complete, so a partial download is never taken for
			// a cached file.
			File partial = new File(toPath + ".part");
			HttpURLConnection connection = null;

			try
			{
				connection = (HttpURLConnection) new URL(this.fromUri).openConnection();
				// A timeout raises an IOException, which is reported as ERROR.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);

				String accept = this.request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);

				if (accept != null)
				{
					connection.setRequestProperty("Accept", accept);
				}

				int code = connection.getResponseCode();

				// Any status outside 200–299 is reported as ERROR with the code, message and uri.
				if (code < 200 || code >= 300)
				{
					this.error("HTTP " + code + " " + connection.getResponseMessage() + ": " + this.fromUri);
					return;
				}

				String contentType = connection.getContentType();
				ArrayList<String> unacceptable = this.request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);

				if (contentType != null && unacceptable != null)
				{
					// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so
					// only lowercase entries in the list can match.
					String mimeType = contentType.split(";")[0].trim().toLowerCase();

					if (unacceptable.contains(mimeType))
					{
						this.error("Unacceptable type " + mimeType + ": " + this.fromUri);
						return;
					}
				}

				// An unknown length of -1 is reported as a total of 0.
				long total = Math.max(connection.getContentLengthLong(), 0);
				long done = 0;
				long lastProgress = 0;

				target.getParentFile().mkdirs();

				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
				{
					byte[] buffer = new byte[16384];

					// The flag is checked between reads, so a cancel takes effect after the
					// current buffer is written.
					for (int n = in.read(buffer); n >= 0 && !this.cancelled; n = in.read(buffer))
					{
						out.write(buffer, 0, n);
						done += n;

						long now = System.currentTimeMillis();

						// lastProgress starts at 0, so the first buffer always triggers a
						// broadcast and later ones come at least 500 ms apart. The final byte
						// count may go unreported before DOWNLOADED.
						if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
						{
							lastProgress = now;

							Intent progress = this.result(BROADCAST_PROGRESS);
							progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
							progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
							LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(progress);
						}
					}
				}

				if (this.cancelled)
				{
					partial.delete();
					this.broadcast(BROADCAST_CANCELLED);
				}
				else if (partial.renameTo(target))
				{
					this.broadcast(BROADCAST_DOWNLOADED);
				}
				else
				{
					partial.delete();
					this.error("Unable to write " + toPath);
				}
			}
			catch (IOException | ClassCastException e)
			{
				partial.delete();
				this.error(e.toString());
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}

		// Every broadcast carries the request's extras: the uri, the path, the cache file name, the
		// timestamp and the autoplay extras.
		private Intent result(String action)
		{
			Intent intent = new Intent(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// All of the request's extras are copied, so receivers can match the broadcast to
			// their request.
			intent.putExtras(this.request);

			return intent;
		}

		private void broadcast(String action)
		{
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(this.result(action));
		}

		private void error(String message)
		{
			Intent intent = this.result(BROADCAST_ERROR);
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}
	}
} // end FileDownloader
