/*
 * A static helper, not instantiable, that an activity calls to tint its window from its theme.
 */
package com.mivorio.dev911388.app1043810;

import android.app.Activity;
import android.os.Build;

final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * Colours the status bar with the theme's colorPrimaryDark.
     */
    static void applyTheme(Activity activity) {
        int color = ThemeUtils.resolveColor(activity, R.attr.colorPrimaryDark);
        // -1 means the theme sets no such colour; setStatusBarColor exists only from Lollipop.
        if (color != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
