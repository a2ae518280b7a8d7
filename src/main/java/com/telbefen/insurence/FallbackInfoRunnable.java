package com.telbefen.insurence;

final class FallbackInfoRunnable implements Runnable {
   final Audio499235 owner;
   final AudioItem item;

   FallbackInfoRunnable(Audio499235 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Fills the same fields as InfoLoadCallback with null info. Here access$5500 runs before the
    * fields are set rather than after.
    */
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio499235.access$5300(this.owner);
      Audio499235.access$5500(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      Audio499235.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
