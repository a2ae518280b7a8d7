/*
 * Receives the fetched TrackInfo for one item and turns it into the outer activity's track-info
 * fields, replacing the loading dialog with the track-info dialog.
 */
package com.telbefen.insurence;

final class Audio487106_InfoLoadCallback implements InfoCallback {

	final Audio499224 outer;
	
	final AudioItem item;

	Audio487106_InfoLoadCallback(Audio499224 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		// All track fields are filled before the dialog is shown, so the dialog shows this item.
		outer.removeDialog(Audio499224.DIALOG_GET_TRACK_INFO_ID);
		outer.loadAlbumArt();

		outer.trackInfoTitle = item.title;

		// A null info blanks artist, album and year, so values from an earlier track do not
		// linger.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared on both branches, so a value from an earlier stream never shows.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.resetAlbumArt();

		outer.showingTrackInfo = true;
		// updateTrackList runs after showingTrackInfo is set, whereas the fallback runnable
		// refreshes before it.
		outer.updateTrackList();
		outer.showDialog(Audio499224.DIALOG_SHOW_TRACK_INFO_ID);
	}
}
