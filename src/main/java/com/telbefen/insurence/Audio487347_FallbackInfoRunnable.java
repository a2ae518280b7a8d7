/*
 * A Runnable that replaces the outer activity's loading dialog with its track-info dialog, filled
 * from the item's title and description only.
 */
package com.telbefen.insurence;

final class Audio487347_FallbackInfoRunnable implements Runnable
{	
	/**
	 * Fallback with no track details: artist, album, year and shoutcast are blanked, and only
	 * title and description come from the item.
	 */
	@Override
	public void run()
	{
		audio.removeDialog(Audio499224.DIALOG_GET_TRACK_INFO_ID);
		audio.loadAlbumArt();
		// The track list refreshes before the fields change. The info-load callback refreshes
		// after setting showingTrackInfo.
		audio.updateTrackList();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetAlbumArt();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio499224.DIALOG_SHOW_TRACK_INFO_ID);
	}

	Audio487347_FallbackInfoRunnable(Audio499224 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}
	
	final AudioItem item;
	final Audio499224 audio;
}
