package com.mivorio.dev695794.app748930;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colour and theme look-ups in the current theme. */
public class ThemeUtils {

    /** The colour an attribute gives in the context's theme, or black when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** The resource an attribute names in the context's theme, or 0 when it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int primaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the primary one half transparent when it has none. */
    public static int secondaryTextColor(Context themed, int primary) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.hasValue(0) ? a.getColor(0, primary) : (primary & 0x00FFFFFF) | 0x80000000;
        } finally {
            a.recycle();
        }
    }
}
