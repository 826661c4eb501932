/*
 * Fills the list from the screen_titles array. On a tap it starts the activity whose class name
 * sits at the same index of screen_classes. The activity itself serves as the list's click
 * listener.
 */
package com.mivorio.dev451595.app411771;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by title and opens the one tapped.
 */
public class Dashboard000 extends ActionBarListDashboardActivity {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.dashboard_row, R.id.rowTitle,
                getResources().getStringArray(R.array.screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The two arrays must match index for index: position 2 of screen_titles opens the
            // class named at position 2 of screen_classes.
            String className = getResources().getStringArray(R.array.screen_classes)[position];
            startActivity(new Intent(this, Class.forName(className)));
        } catch (ClassNotFoundException e) {
            // A class name that does not resolve crashes the app with this exception instead of
            // being skipped.
            throw new IllegalStateException(e);
        }
    }
}
