/*
 * Reports a failed track-info look-up on the podcast screen. The progress dialog is removed first,
 * and then a long toast says the info could not be got.
 */
package com.mivorio.dev451595.app411771;

import android.widget.Toast;

final class Podcast34676ErrorTask implements Runnable
{
    final Podcast34676 podcast;

    Podcast34676ErrorTask(Podcast34676 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        this.podcast.removeDialog(Podcast34676.DIALOG_ID_GETTING_TRACK_INFO);
        // Closes the progress dialog and shows a long toast.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
