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
        this.podcast.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
