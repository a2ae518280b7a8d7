package com.telbefen.insurence;

final class ShoutcastCallback implements MetadataTask.TrackCallback {
   final Audio499235 owner;
   final AudioItem item;

   ShoutcastCallback(Audio499235 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String uri, int code) {
      // Only codes -3 and -1 store the uri on the owner. All other codes drop it.
      if(code == MetadataTask.ERROR_NO_STATUS_PAGE || code == MetadataTask.ERROR_NO_FIGURES) {
         this.owner.lastBadHtml = uri;
      }

   }
}
