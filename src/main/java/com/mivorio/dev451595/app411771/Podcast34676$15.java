package com.mivorio.dev451595.app411771;

/**
 * Shows metadata for the item on success; on failure keeps the stream's URL, so the next look-up
 * of the same stream skips the fetch, and reports that there is no info.
 */
final class Podcast34676$15 implements MetadataListener
{
    final Podcast34676 podcast;
    final AudioItem item;

    Podcast34676$15(Podcast34676 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void infoAvailable(ShoutcastInfo info)
    {
        this.podcast.showTrackInfo(this.item, info);
    }

    @Override
    public final void infoError()
    {
        // lastBadHtml is compared with stream URLs (isDifferentFromLastHtml), so the URL is kept.
        this.podcast.lastBadHtml = this.item.url;
        this.podcast.clearTrackInfo();
        new Podcast34676$18(this.podcast).run();
    }
}
