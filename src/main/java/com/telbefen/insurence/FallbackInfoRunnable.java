package com.telbefen.insurence;

final class FallbackInfoRunnable implements Runnable {
   final Audio499235 owner;
   final AudioItem item;

   FallbackInfoRunnable(Audio499235 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Fills the same fields as InfoLoadCallback with null info. Here updateTrackList runs before the
    * fields are set rather than after.
    */
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.loadAlbumArt();
      this.owner.updateTrackList();
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      this.owner.resetAlbumArt();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio499235.INFO_DIALOG);
   }
}
