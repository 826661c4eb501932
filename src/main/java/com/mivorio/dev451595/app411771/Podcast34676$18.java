package com.mivorio.dev451595.app411771;

import android.widget.Toast;

final class Podcast34676$18 implements Runnable
{
    final Podcast34676 podcast;

    Podcast34676$18(Podcast34676 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        this.podcast.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
