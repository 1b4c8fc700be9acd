package com.prisatec.missionimpossibleringtones;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the context's theme holds, or 0. */
    static int resolveColor(Context context, int attr) {
        return resolveColor(context.getTheme(), attr, 0);
    }

    /** The theme of a style resource, to read its colours from. */
    static Resources.Theme getThemeColor(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getAccentColor(Resources.Theme theme) {
        return resolveColor(theme, R.attr.colorAccent, 0);
    }

    /** The theme's secondary text colour, or the accent when it has none. */
    static int getSecondaryColor(Resources.Theme theme, int accentColor) {
        return resolveColor(theme, android.R.attr.textColorSecondary, accentColor);
    }

    private static int resolveColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        }
        return defaultColor;
    }
}
