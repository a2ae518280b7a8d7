/*
 * Looks up the theme's accent colour and wraps the app_name string in a span of that colour.
 * Callers pass the colour in, so getAccentColor can be called once for many names.
 */
package com.telbefen.insurence;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

// The app's name as it is shown in shared texts.
public class NameFormatter {

    public static int getAccentColor(Context context) {
        return ThemeUtils.getColorFromAttribute(context, R.attr.colorAccent);
    }

    // the app name in the accent colour
    public static CharSequence getAppName(Context context, int accentColor) {
        SpannableString name = new SpannableString(context.getString(R.string.app_name));
        // The span covers every character, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // end uncoloured.
        name.setSpan(new ForegroundColorSpan(accentColor), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return name;
    }
}
