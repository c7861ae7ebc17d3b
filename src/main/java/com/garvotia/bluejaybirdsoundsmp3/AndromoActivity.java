/*
 * Builds each screen in a fixed order. onCreate calls the subclass's setContentView hook first,
 * then installs the R.id.toolbar view as the action bar, and shows the Up arrow only when
 * isParentReachable says so. An Up tap starts the first class named by getParentClassNamesArray
 * and closes this screen. The other hooks return neutral defaults, such as false or null, for
 * subclasses to override.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the subclass's hook, then the toolbar, and
 * takes Up to the parent named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup, since findViewById finds nothing until a layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            // A layout without an R.id.toolbar view keeps whatever action bar the theme gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Sets the content view of the screen. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar, the title goes to the activity window instead.
            setTitle(resId);
        }
    }

    /** Called with the toolbar's colours when a swatch is known; -1 means no colour. */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the activities that Up may return to; the first one is used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Only the first parent name is used, so a subclass that makes isParentReachable true
            // must return at least one name.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and drops the
            // screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** Tells whether an activity has a parent to go up to. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String key) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // True only for a non-empty first name other than the activity's own class, so Up
            // never reopens the same screen; an activity that lists itself first gives false.
            return parents != null && parents.length > 0 && parents[0] != null
                && parents[0].length() > 0 && !parents[0].equals(activity.getClass().getName());
        }
    }
}
