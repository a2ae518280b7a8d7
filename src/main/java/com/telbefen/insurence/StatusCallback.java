/*
 * Callback that receives a cache entry's key together with its new CacheItem.Status.
 */
package com.telbefen.insurence;

public interface StatusCallback
{
	void onStatusChanged(String key, CacheItem.Status status);
}
