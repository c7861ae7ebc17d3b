/*
 * Stand-in for the support library's MenuItemCompat under its shrunk name "g" (no registry serves
 * that name). It hands on to android.support.v4.view.MenuItemCompat: b shows a menu item's action
 * view (the refresh progress), a hides it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
