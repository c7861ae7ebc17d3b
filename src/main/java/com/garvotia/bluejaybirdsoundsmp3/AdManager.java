/*
 * Keeps ads out of the screen: initialize and refresh do nothing, and showAd only hides the given
 * layout with GONE, skipping a null one, so the slot takes no space.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: no ad is loaded and the ad slot stays hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
    }

    public static void showAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
