/*
 * Swaps the progress dialog for the track info dialog, filled only from what the AudioItem itself
 * holds. No tags and no station data are read here.
 */
package com.mivorio.dev451595.app411771;

/**
 * Shows only the item's title and description, with every other track-info field blanked.
 */
final class Podcast34676PendingInfoTask implements Runnable
{
    final Podcast34676 podcast;
    final AudioItem item;

    Podcast34676PendingInfoTask(Podcast34676 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.podcast.removeDialog(Podcast34676.DIALOG_ID_GETTING_TRACK_INFO);
        // clearTrackInfo runs before any field is assigned, so every field it resets is then
        // overwritten by the assignments below.
        this.podcast.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled in. The fields are then set and
        // the views refreshed before showing.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoViews();
        // The flag is set before showDialog, so it is already true by the time the dialog is
        // created.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast34676.DIALOG_ID_TRACK_INFO);
    }
}
