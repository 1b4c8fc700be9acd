/*
 * Stand-in for the shrunk support-library class android.support.v4.view.g, which no registry
 * serves under this name: b shows an indeterminate progress spinner in place of a menu item's
 * icon, a puts the icon back. It hands the work to the real MenuItemCompat of support-compat
 * 28.0.0.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.prisatec.missionimpossibleringtones.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }
}
