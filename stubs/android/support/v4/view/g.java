package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev911388.app1043810.R;

/**
 * Stand-in for the shrunk name under which the screens call MenuItemCompat's action views; the
 * served library has only the full names.
 */
public final class g {

    private g() {
    }

    /** Removes the action view. */
    public static void a(MenuItem item) {
        item.setActionView((android.view.View) null);
    }

    /** Shows the indeterminate spinner as the item's action view. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
