package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and resource ids out of the current theme, and works out text and secondary
 * colours from them.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the attribute attr of the context's theme points to, such as the
     * style named by R.attr.toolbar_theme; 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        if(context == null) {
            return 0;
        }
        TypedValue value = new TypedValue();
        // Passing true follows references until a final value is reached.
        if(!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Also 0 when the attribute holds a literal value, such as a colour, rather than a
        // resource.
        return value.resourceId;
    }

    /**
     * The theme's colorPrimary (the toolbar colour); 0 when the theme does not set it.
     */
    public static int getThemeColor(Context context) {
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The colorPrimary that the theme or style resource themeResId defines (or inherits from its
     * parent style). When that style does not define one, the context theme's colorPrimary is
     * used instead.
     */
    public static int getThemeColor(Context context, int themeResId) {
        if(context == null) {
            return 0;
        }
        // 0 stands for no style, so the context's own theme is read.
        if(themeResId == 0) {
            return getThemeColor(context);
        }
        // Reads the style resource itself, not the context's current theme.
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        try {
            if(values.hasValue(0)) {
                return values.getColor(0, 0);
            }
        } finally {
            // A TypedArray has to be recycled; finally does this after the colour has been read.
            values.recycle();
        }
        return getThemeColor(context);
    }

    /**
     * White or black, whichever reads better on background: black on light colours (perceived
     * brightness from 50 % up), white on dark ones. The alpha of background is not looked at.
     */
    public static int getTextColor(int background) {
        // Perceived brightness with the usual weights (ITU-R BT.601), 0..255.
        double brightness = 0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background);
        // #FFC107 gives 0.299·255 + 0.587·193 + 0.114·7 ≈ 190, so black; #3F51B5 gives ≈ 87, so
        // white.
        if(brightness >= 128) {
            return Color.BLACK;
        }
        return Color.WHITE;
    }

    /**
     * A muted colour between primary and accent: the accent blended halfway onto the primary,
     * each channel (alpha included) the average of the two.
     */
    public static int getSecondaryColor(int primary, int accent) {
        // Integer division rounds down: red 255 and 0 give 127.
        int alpha = (Color.alpha(primary) + Color.alpha(accent)) / 2;
        int red = (Color.red(primary) + Color.red(accent)) / 2;
        int green = (Color.green(primary) + Color.green(accent)) / 2;
        int blue = (Color.blue(primary) + Color.blue(accent)) / 2;
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * The colour value of the theme attribute attr; a colour state list gives its default colour.
     * 0 when the theme does not set the attribute or it is not a colour.
     */
    public static int getAttrColor(Context context, int attr) {
        if(context == null) {
            return 0;
        }
        TypedValue value = new TypedValue();
        if(!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Literal colours written as #RGB, #ARGB, #RRGGBB or #AARRGGBB arrive here as values.
        if(value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour state list (a res/color file) resolves to its resource, not to a value.
        if(value.resourceId != 0) {
            try {
                // Throws NotFoundException when the resource is not a colour, such as a drawable.
                return ContextCompat.getColor(context, value.resourceId);
            } catch(android.content.res.Resources.NotFoundException e) {
                return 0;
            }
        }
        return 0;
    }
}
