/*
 * Receives the outcome of a MetadataTask for one AudioItem. A ShoutcastInfo goes to the screen's
 * showTrackInfo together with the item. An error runs Podcast34676ErrorTask at once, after
 * possibly recording the stream URL in lastBadHtml.
 */
package com.mivorio.dev451595.app411771;

/**
 * Shows metadata for the item on success; on failure reports that there is no info, and keeps the
 * stream's URL for selected codes, so the next look-up of that stream skips the fetch.
 */
final class Podcast34676ResultListener implements MetadataTask.ResultCallback
{
    final Podcast34676 podcast;
    final AudioItem item;

    Podcast34676ResultListener(Podcast34676 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        this.podcast.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String streamUrl, int code)
    {
        // Only ERROR_NOT_A_STATUS_PAGE and ERROR_NO_STATUS_PAGE keep the stream URL. Any other
        // code leaves lastBadHtml unchanged.
        if ((code == MetadataTask.ERROR_NOT_A_STATUS_PAGE) || (code == MetadataTask.ERROR_NO_STATUS_PAGE))
            this.podcast.lastBadHtml = streamUrl;
        // The error task is run in place rather than posted, on the thread that calls onError.
        new Podcast34676ErrorTask(this.podcast).run();
    }
}
