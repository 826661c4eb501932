package com.mivorio.dev451595.app411771;

/**
 * One entry of the audio cache index: where the file of a URL is kept, whether it is complete
 * (ready), its status and the saved play position in ms (progress).
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

        /** The status line's text; NONE, READY and STOPPED show nothing. */
        public String getLabel(android.content.Context context) {
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                default:
                    return "";
            }
        }
    }

    public String filename = "";
    public boolean ready;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.ready = ready;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
