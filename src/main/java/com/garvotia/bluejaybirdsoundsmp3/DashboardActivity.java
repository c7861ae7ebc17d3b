package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Base of the dashboard screens that open the app's other screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
