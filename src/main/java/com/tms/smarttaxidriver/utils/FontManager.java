/*
 * Shows icon glyphs: a view whose text is one of the fa_* strings is given the icon font from the
 * assets. The font is loaded once, on first use, and kept for every later view.
 */
package com.tms.smarttaxidriver.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tms.smarttaxidriver.SmartTaxiApplication;

public class FontManager {

    private static final String ICON_FONT = "fontawesome-webfont.ttf";

    private static Typeface iconFont;

    public static Typeface getTypeface() {
        if (iconFont == null)
            iconFont = Typeface.createFromAsset(SmartTaxiApplication.getContext().getAssets(), ICON_FONT);
        return iconFont;
    }

    public static void markAsIconContainer(View v) {
        markAsIconContainer(v, getTypeface());
    }

    /**
     * Sets the font on a TextView (a Button is one too); in a ViewGroup, on each TextView inside it.
     */
    public static void markAsIconContainer(View v, Typeface typeface) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                markAsIconContainer(group.getChildAt(i), typeface);
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }
}
