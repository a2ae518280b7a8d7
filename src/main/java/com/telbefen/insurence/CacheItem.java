/*
 * A mutable record for one cached file: its key, storage path, downloaded flag, status and byte
 * count, all held in public fields.
 */
package com.telbefen.insurence;

/**
 * One entry of an AudioCacheMap. fileName is the entry's key, the uri of the remote file, as
 * AudioCacheService names it; path is where the download is stored.
 */
public class CacheItem
{
	// The download statuses (NONE, READY and the download steps) and the playback states the
	// screens record share one enum.
	public enum Status
	{
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	public String fileName;
	public String path = "";
	public boolean downloaded;
	public Status state = Status.NONE;
	public int bytes;

	CacheItem(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * The entry starts with state NONE, path "" and downloaded false, like any new entry.
	 */
	public static CacheItem createEmpty()
	{
		return new CacheItem("");
	}
} // end CacheItem
