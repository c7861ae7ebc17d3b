/*
 * Fills a simple list with the titles from TITLES. On a tap, it starts the activity whose class
 * name is the package name plus the SCREENS entry at the same position.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sound screens by their titles and opens the tapped one.
 */
public class MainActivity extends ActionBarListDashboardActivity {
    /**
     * SCREENS and TITLES must keep the same length and order, because a row's position indexes
     * both.
     */
    private static final String[] SCREENS = {
        "Audio140779", "Audio140780", "Audio140781", "Audio140782", "Audio140783"};
    private static final int[] TITLES = {
        R.string.Audio140779_activity_title, R.string.Audio140780_activity_title,
        R.string.Audio140781_activity_title, R.string.Audio140782_activity_title,
        R.string.Audio140783_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        String[] titles = new String[TITLES.length];

        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The activity itself gets the taps, in onItemClick.
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: position 0 starts the package's Audio140779 class. An activity not declared in
        // the manifest makes startActivity throw.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
