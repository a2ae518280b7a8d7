/*
 * Created for one item. Its success path passes the item and the fetched StreamMetadata on to the
 * outer activity's onTrackInfoLoaded.
 */
package com.telbefen.insurence;

/**
 * Metadata callback for one item; only the error path has any local effect.
 */
final class Audio487347_ShoutcastCallback implements MetadataTask.TrackCallback
{	
	Audio487347_ShoutcastCallback(Audio499224 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata info)
	{
		// The item stored at construction goes with the result, tying it to the track that started
		// the fetch.
		audio.onTrackInfoLoaded(item, info);
	}
	
	@Override
	public void onError(String uri, int error)
	{
		// Codes -3 and -1 keep the stream's uri in lastHtml; -2 and any other code change
		// nothing.
		switch (error)
		{
		case MetadataTask.ERROR_NO_STATUS_PAGE:
		case MetadataTask.ERROR_NO_FIGURES:
			audio.lastHtml = uri;
			break;

		case MetadataTask.ERROR_IO:
			break;
		}
	}
	
	final AudioItem item;
	final Audio499224 audio;
}
