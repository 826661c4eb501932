/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up arrow, plus a
 * static helper that reads the default play mode from the default SharedPreferences.
 */
package com.mivorio.dev451595.app411771;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Gives STREAM when nothing is stored; valueOf throws on any stored text that is not a
     * PlayMode name, so the list preference's values must be those names.
     */
    static public PlayMode getDefaultPlayMode(Context context) {

        PlayMode result = PlayMode.STREAM;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            String value = sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            result = PlayMode.valueOf(value);
        }

        return result;
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace swaps out a fragment already in the container, such as one restored after
        // recreation, so only one copy shows.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional; without it, getSupportActionBar is whatever the theme provides,
        // or null.
        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.getDisplayOptions();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.getNavigationMode();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Up closes this screen, and the event still goes on to super.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "Podcast Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.release(this);
    }
}
