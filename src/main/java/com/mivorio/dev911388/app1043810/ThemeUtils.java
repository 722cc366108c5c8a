package com.mivorio.dev911388.app1043810;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style resource a theme attribute names, or 0 when the theme does not set it.
     */
    static int getThemeAttr(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemeFor(Context context, @StyleRes int style) {
        return new ContextThemeWrapper(context, style);
    }

    static int getPrimaryColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The colour of controls that are off, or the given colour when the theme has none.
     */
    static int getTintFor(Context context, int fallbackColor) {
        int color = resolveColor(context, R.attr.colorControlNormal);
        return color == -1 ? fallbackColor : color;
    }

    /**
     * A colour theme attribute, or -1 when the theme does not set it.
     */
    static int resolveColor(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
