/*
 * Tracks per-uri download state. Each key maps to a CacheItem holding path, downloaded flag,
 * status and byte count, and the setters create the item on first use through obtain. setStatus
 * notifies the status callback, and setPath and mergeFrom delete a file an item stops pointing at,
 * reporting to the Listener. write and read turn the items into a JSON array and back.
 */
package com.telbefen.insurence;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one CacheItem per key (the uri of the remote file). The screens' cache tasks
 * call into it from a background thread, so the items are kept in a concurrent map.
 */
public class AudioCacheMap
{
	public interface Listener
	{
		void onFileDeleted(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public Listener cacheListener;
	public StatusCallback statusCallback;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(Listener listener)
	{
		this.cacheListener = listener;
	}

	// The downloads go to the app's folder on external storage.
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.telbefen.insurence/cache/audio").getAbsolutePath();
	}

	// Names the file after the last segment of the uri; a name already taken on disk or by another
	// item gets a number in front.
	public String createPath(String key)
	{
		// Example: a key whose last path segment is talk one.mp3 becomes talk_one.mp3 after the
		// replace below. A key with no path segment falls back to audio.
		String name = Uri.parse(key).getLastPathSegment();

		if (name == null || name.length() == 0)
		{
			name = "audio";
		}

		name = name.replaceAll("[^A-Za-z0-9._-]", "_");

		File file = new File(this.getDirectory(), name);

		// Tries name, then 1_name, 2_name and so on until neither a file on disk nor another key's
		// item uses the path. Example: with b.mp3 and 1_b.mp3 taken, the result is 2_b.mp3.
		for (int i = 1; file.exists() || this.isPathUsed(key, file.getAbsolutePath()); i++)
		{
			file = new File(this.getDirectory(), i + "_" + name);
		}

		return file.getAbsolutePath();
	}

	private boolean isPathUsed(String key, String path)
	{
		for (CacheItem item : this.items.values())
		{
			if (path.equals(item.path) && !key.equals(item.fileName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Stores an empty item on first use, so every setter below adds its key to the map.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = this.items.get(key);

		if (item == null)
		{
			item = new CacheItem(key);
			this.items.put(key, item);
		}

		return item;
	}

	public boolean contains(String key)
	{
		return key != null && this.items.containsKey(key);
	}

	/**
	 * Never returns null. A null or unknown key gives CacheItem.createEmpty(), which is not put in
	 * the map, so setting its fields does not change the cache.
	 */
	public CacheItem getItem(String key)
	{
		CacheItem item = (key != null) ? this.items.get(key) : null;

		return (item != null) ? item : CacheItem.createEmpty();
	}

	public boolean isDownloaded(String key)
	{
		return this.getItem(key).downloaded;
	}

	public CacheItem.Status getStatus(String key)
	{
		return this.getItem(key).state;
	}

	public String getPath(String key)
	{
		return this.getItem(key).path;
	}

	public void setFlag(String key, boolean downloaded)
	{
		this.obtain(key).downloaded = downloaded;
	}

	public void setBytes(String key, int bytes)
	{
		this.obtain(key).bytes = bytes;
	}

	// Only a real change is passed on to the status callback.
	public void setStatus(String key, CacheItem.Status status)
	{
		CacheItem item = this.obtain(key);

		if (item.state != status)
		{
			item.state = status;

			// The callback is read once into a local, so the null check and the call see the same
			// object.
			StatusCallback callback = this.statusCallback;

			if (callback != null)
			{
				callback.onStatusChanged(key, status);
			}
		}
	}

	// A file the item no longer points to is deleted.
	public void setPath(String key, String path)
	{
		CacheItem item = this.obtain(key);

		String oldPath = item.path;
		item.path = path;

		this.deleteReplaced(key, oldPath, path);
	}

	// Items of the other map replace those of this one, except that an item downloaded here is not
	// replaced by one that is not.
	public void mergeFrom(AudioCacheMap other)
	{
		for (CacheItem theirs : other.items.values())
		{
			CacheItem mine = this.items.get(theirs.fileName);

			// Example: mine downloaded and theirs not keeps mine. Mine not downloaded, or no mine
			// at all, takes theirs whatever its flag.
			if (mine != null && mine.downloaded && !theirs.downloaded)
			{
				continue;
			}

			CacheItem copy = new CacheItem(theirs.fileName);
			copy.path = theirs.path;
			copy.downloaded = theirs.downloaded;
			copy.state = theirs.state;
			copy.bytes = theirs.bytes;
			this.items.put(copy.fileName, copy);

			if (mine != null)
			{
				// The replaced item's file is deleted when the copy points to another path.
				this.deleteReplaced(mine.fileName, mine.path, copy.path);
			}
		}
	}

	private void deleteReplaced(final String key, final String oldPath, String newPath)
	{
		// Nothing is deleted for a null, empty or unchanged path, or a path with no file.
		if (oldPath == null || oldPath.length() == 0 || oldPath.equals(newPath) || !new File(oldPath).exists())
		{
			return;
		}

		// FileDeleteTask gets the old path and reports through onResult. cacheListener is read
		// only then, so a listener set afterwards still receives the result.
		new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onResult(boolean success)
			{
				Listener listener = cacheListener;

				if (listener != null)
				{
					listener.onFileDeleted(key, oldPath, success);
				}
			}
		}).execute(oldPath);
	}

	// The cache files (AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) hold the items as JSON.

	public void write(OutputStream out) throws IOException
	{
		try
		{
			JSONArray array = new JSONArray();

			for (CacheItem item : this.items.values())
			{
				JSONObject json = new JSONObject();
				json.put("key", item.fileName);
				json.put("path", item.path);
				json.put("downloaded", item.downloaded);
				json.put("status", item.state.name());
				json.put("bytes", item.bytes);
				array.put(json);
			}

			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	public static AudioCacheMap read(InputStream in) throws IOException
	{
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			text.append(line);
		}

		try
		{
			// Item fields are set directly, not through the setters, so no status callback or file
			// deletion runs while loading.
			AudioCacheMap map = new AudioCacheMap(null);
			JSONArray array = new JSONArray(text.toString());

			for (int i = 0; i < array.length(); i++)
			{
				JSONObject json = array.getJSONObject(i);
				CacheItem item = map.obtain(json.getString("key"));
				item.path = json.getString("path");
				item.downloaded = json.getBoolean("downloaded");
				// A status name not among CacheItem.Status makes valueOf throw
				// IllegalArgumentException, which is rethrown as IOException just like malformed
				// JSON.
				item.state = CacheItem.Status.valueOf(json.getString("status"));
				item.bytes = json.getInt("bytes");
			}

			return map;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}
} // end AudioCacheMap
