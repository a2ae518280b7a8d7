/*
 * Posted as a Runnable, it swaps the outer activity's loading dialog for its track-info dialog,
 * filling the track fields from the item alone.
 */
package com.telbefen.insurence;

/**
 * Fallback that shows the info dialog with only title and description. The other fields are
 * blanked, so earlier values do not linger.
 */
final class Audio487106_FallbackInfoRunnable implements Runnable {

	final Audio499224 outer;

	final AudioItem item;

	Audio487106_FallbackInfoRunnable(Audio499224 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(Audio499224.DIALOG_GET_TRACK_INFO_ID);
		outer.loadAlbumArt();
		// The track list is refreshed before the fields change. The info-load callback refreshes
		// after them.
		outer.updateTrackList();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.resetAlbumArt();

		outer.showingTrackInfo = true;
		outer.showDialog(Audio499224.DIALOG_SHOW_TRACK_INFO_ID);
	}
}
