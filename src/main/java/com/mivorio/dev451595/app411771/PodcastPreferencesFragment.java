/*
 * Shows the podcast and notification preference screens and keeps each list preference's summary
 * set to its chosen entry. It listens to the default SharedPreferences only while resumed,
 * registering in onResume and unregistering in onPause.
 */
package com.mivorio.dev451595.app411771;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        
        addPreferencesFromResource(R.xml.podcast_prefs);
        // Both XML resources go into one screen, in this order.
        addPreferencesFromResource(R.xml.one_signal_preferences);
        
        PreferenceSetup.apply(this);

        // The cast assumes the XML defines DEFAULT_PLAY_MODE as a ListPreference; a missing key
        // leaves null and onResume throws.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {

        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener only sees later changes, so the current choice is copied in here; getEntry
        // is null if the stored value matches no entry, and toString would then throw.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Keys not on this screen give null, which the instanceof test skips, as it does non-list
        // preferences.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
