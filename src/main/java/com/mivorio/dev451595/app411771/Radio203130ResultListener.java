package com.mivorio.dev451595.app411771;

final class Radio203130ResultListener implements MetadataTask.ResultCallback {
   
   final Radio203130 radio;
   final AudioItem item;

   Radio203130ResultListener(
      Radio203130 radio,
      AudioItem audioItem) {
      
      this.radio = radio;
      item = audioItem;
   }
   
   @Override
   public final void onResult(ShoutcastInfo info) {
      
      // Hands the parsed metadata to the radio together with the item it was requested for.
      Radio203130.access$3100(radio, item, info);
   }

   @Override
   public final void onError(String rawMetadata, int errorType) {

      // Only error types -3 and -1 keep the raw metadata
      switch (errorType) {

        case -3:
        case -1: {

            // Any other error type leaves the previously kept lastBadHtml unchanged.
            radio.lastBadHtml = rawMetadata;
            break;
        }
      }
   }
}
