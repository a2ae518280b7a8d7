/*
 * Three static checks read the external storage state on every call. Playing cached files needs
 * the storage mounted, while downloading, deleting and auto-caching need it mounted writable.
 */
package com.telbefen.insurence;

import android.os.Environment;

/**
 * The cached files live on external storage (see AudioCacheMap.getDirectory()), so what the cache
 * may do follows the state of that storage.
 */
public class CachePolicy
{
	// Cached files can be played while the storage is mounted, even read-only.
	public static boolean isCachingEnabled()
	{
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	// Queued items are downloaded again on their own only where a download may write its file.
	public static boolean isAutoCachingEnabled()
	{
		return isAllowed();
	}

	// Downloads and deletes write to the cache folder, which needs the storage mounted writable.
	public static boolean isAllowed()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
} // end CachePolicy
