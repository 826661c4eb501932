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
      
      // Same steps as the track-info callback with no info, except access$5400 runs before the
      // fields are set rather than after.
      radio.removeDialog(3);
      Radio203130.access$5200(radio);

      Radio203130.access$5400(radio);
      radio.trackTitle = item.title;
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
      radio.trackShoutcast = "";
      radio.trackDescription = item.description;

      Radio203130.access$5000(radio);
      radio.showingTrackInfo = true;
      // Shown only after all track fields are reset.
      radio.showDialog(2);
   }
}
