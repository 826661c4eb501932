/*
 * Turns the tags from AssetInfoTask or RemoteInfoTask into the podcast screen's track info dialog
 * for one AudioItem.
 */
package com.mivorio.dev451595.app411771;

/**
 * Fills the track-info fields from the item and the optional TrackInfo, then swaps the progress
 * dialog for the track info dialog.
 */
final class Podcast34676TrackInfoCallback implements TrackInfoCallback
{
    final Podcast34676 podcast;
    final AudioItem item;

    Podcast34676TrackInfoCallback(Podcast34676 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.podcast.removeDialog(Podcast34676.DIALOG_ID_GETTING_TRACK_INFO);
        this.podcast.clearTrackInfo();
        // The title always comes from the item, not from the tags, so a null TrackInfo still
        // leaves a title.
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            // A tag that couldn't be read may be null in TrackInfo, and it is copied here as null.
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Without tags, the three fields get "" rather than staying as clearTrackInfo left
            // them.
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // There is no station data on this path, so the SHOUTcast field is always blank.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        // Fields are set and views refreshed before the dialog is prepared and shown.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(Podcast34676.DIALOG_ID_TRACK_INFO);
    }
}
