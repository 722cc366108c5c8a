package com.mivorio.dev911388.app1043810;

import android.content.Context;

final class ThemeResolver {

    private ThemeResolver() {
    }

    /**
     * The theme's colorAccent, or -1 when the theme has none.
     */
    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label, shown where there is no track text.
     */
    static String getLabel(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
