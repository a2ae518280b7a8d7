/*
 * Fills the owner's track-info fields from a loaded TrackInfo, then shows the info dialog. When
 * info is null, artist, album and year are set to empty strings; title and description come from
 * the item in every case.
 */
package com.telbefen.insurence;

final class InfoLoadCallback implements InfoCallback {
   final Audio499235 owner;
   final AudioItem item;

   InfoLoadCallback(Audio499235 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.loadAlbumArt();
      this.owner.infoTitle = this.item.title;
      if(info != null) {
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
         this.owner.infoYear = info.year;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }

      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      this.owner.resetAlbumArt();
      this.owner.showingTrackInfo = true;
      this.owner.updateTrackList();
      // The fields are set before showDialog so the info dialog is built from the new values.
      this.owner.showDialog(Audio499235.INFO_DIALOG);
   }
}
