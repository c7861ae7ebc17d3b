/*
 * Gives the app's label from its string resource. When the label has no resource id, so the id is
 * 0, it takes the text the package manager loads for the application instead.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.content.Context;

/**
 * The app's name, for texts that fall back to it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource id of the app's name, 0 when it has none. */
    public static int getIdentifier(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name for an id from getIdentifier. */
    public static String getAppName(Context context, int id) {
        if (id != 0) {
            return context.getString(id);
        }

        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
