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
      radio.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String streamUrl, int errorType) {

      // The failure toast; MetadataTask then hands over ShoutcastInfo.empty(), so the dialog shows
      // the title and description alone. Only ERROR_NOT_A_STATUS_PAGE and ERROR_NO_STATUS_PAGE
      // keep the stream's URL, so its status page is not asked for again.
      radio.runOnUiThread(new Radio203130ErrorTask(radio));
      switch (errorType) {

        case MetadataTask.ERROR_NOT_A_STATUS_PAGE:
        case MetadataTask.ERROR_NO_STATUS_PAGE: {

            // Any other error type leaves the previously kept lastBadHtml unchanged.
            radio.lastBadHtml = streamUrl;
            break;
        }
      }
   }
}
