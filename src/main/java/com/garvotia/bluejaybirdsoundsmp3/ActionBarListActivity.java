/*
 * Empty abstract base: an AndromoActivity that must also handle AdapterView item clicks.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
