/*
 * Checks the launcher screen: the list holds five entries, the third is the Audio140781 title and
 * the action bar shows the app name. A tap on position 2 must start the Audio140781 activity.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheFiveScreensAndOpensTheTappedOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio140781_activity_title), list.getAdapter().getItem(2));
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());

        // Passes position 2 and row id 2 with no row view to the list's click listener.
        list.performItemClick(null, 2, 2);
        // Consumes the activity intent that the click recorded on the shadow.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.garvotia.bluejaybirdsoundsmp3.Audio140781", started.getComponent().getClassName());
    }
}
