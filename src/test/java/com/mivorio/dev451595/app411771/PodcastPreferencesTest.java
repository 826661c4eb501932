/*
 * Opens the podcast settings screen and checks its toolbar title and up button. It then checks
 * that the play-mode list shows its chosen entry as the summary and that
 * PodcastPreferences.getDefaultPlayMode reads the value the screen stores.
 */
package com.mivorio.dev451595.app411771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void defaultPlayModeShowsItsChoiceAndIsWhatPlayersRead() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals("Settings", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // With nothing stored, both the summary and what the players read are Stream.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        playMode.setValue("DOWNLOAD");
        // Idling lets any work the value change posted finish before the summary and stored mode
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }
}
