/*
 * Fills the radio activity's track-info fields from the item and any fetched TrackInfo, then shows
 * dialog 2. Dialog 3 and the pending fetch state are cleared first.
 */
package com.mivorio.dev451595.app411771;

final class Radio203130TrackInfoCallback implements TrackInfoCallback {
   
   final Radio203130 radio;
   final AudioItem item;

   Radio203130TrackInfoCallback(
      Radio203130 radio,
      AudioItem audioItem) {
      
      this.radio = radio;
      item = audioItem;
   }
                     
   @Override
   public final void onTrackInfo(TrackInfo info) {
            
       radio.removeDialog(3);
       // Clearing infoTask and pendingItem marks the fetch finished; the scroll resets for the new
       // content.
       radio.infoTask = null; radio.pendingItem = null; radio.trackInfoScrollY = 0;
        
       radio.trackInfoTitle = item.title;
       // Without info, artist, album and year are blank, so only the item's title and description
       // show.
       if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
       }
       else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
       }
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       
       // showDialog(2) fills the dialog's views from these fields (onPrepareDialog).
       radio.showingTrackInfo = true;
       radio.showDialog(2); 
   }
}
