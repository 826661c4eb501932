package com.mivorio.dev451595.app411771;

final class Radio203130PendingInfoTask implements Runnable {
   
   final Radio203130 radio;
   final AudioItem item;

   Radio203130PendingInfoTask(
      Radio203130 radio,
      AudioItem audioItem) {
      
      this.radio = radio;
      item = audioItem;
   }

   @Override
   public final void run() {
      
      // Same steps as the track-info callback with no info: the item's title and description
      // alone, without a fetch.
      radio.removeDialog(3);
      radio.infoTask = null; radio.pendingItem = null; radio.trackInfoScrollY = 0;

      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      // showDialog(2) fills the dialog's views from these fields (onPrepareDialog).
      radio.showingTrackInfo = true;
      // Shown only after all track fields are reset.
      radio.showDialog(2);
   }
}
