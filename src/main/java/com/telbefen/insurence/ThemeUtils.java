/*
 * Static helpers that read theme attributes from a context as colours or resource ids, and wrap a
 * context in another theme so that later lookups resolve against it.
 */
package com.telbefen.insurence;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Colours and resources read from the current theme.
public class ThemeUtils {

    public static int getColorFromAttribute(Context context, int attrId) {
        // Reads one attribute and recycles the array right after; a missing colour yields 0, which
        // is fully transparent.
        TypedArray values = context.obtainStyledAttributes(new int[]{attrId});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    // the resource id an attribute points to, 0 when the theme has none
    public static int getResourceIdFromAttribute(Context context, int attrId) {
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(attrId, value, false)) {
            // References are not resolved (false), so when resourceId is 0 the raw data of the
            // value is returned instead.
            return value.resourceId != 0 ? value.resourceId : value.data;
        }

        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context themedContext) {
        return getColorFromAttribute(themedContext, android.R.attr.textColorPrimary);
    }

    // the colour of a control that is off: the normal colour at the theme's disabled alpha
    public static int getSelectedColor(Context themedContext, int normalColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 is used when the theme has no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // The alpha fraction replaces the colour's top byte: 0.5 gives round(127.5) = 128 = 0x80,
        // so 0xFF336699 becomes 0x80336699.
        return (Math.round(alpha * 255) << 24) | (normalColor & 0x00FFFFFF);
    }
}
