/*
 * InfoCallback for one item. The fetched TrackInfo fills artist, album and year, while title and
 * description always come from the stored item. The loading dialog gives way to the track-info
 * dialog.
 */
package com.telbefen.insurence;

final class Audio487347_InfoLoadCallback implements InfoCallback
{
	Audio487347_InfoLoadCallback(Audio499224 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Removes dialog 3, fills every track-info field, then shows dialog 2.
	 */
	@Override
	public void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(Audio499224.DIALOG_GET_TRACK_INFO_ID);
		audio.loadAlbumArt();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track never carry
		// over.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetAlbumArt();
		audio.showingTrackInfo = true;
		// The list refresh comes after showingTrackInfo is set to true and before the dialog is
		// shown.
		audio.updateTrackList();
		audio.showDialog(Audio499224.DIALOG_SHOW_TRACK_INFO_ID);
	}

	final AudioItem item;
	final Audio499224 audio;
}
