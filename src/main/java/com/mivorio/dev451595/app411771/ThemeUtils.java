/*
 * Resolves attributes of the context's theme, following references, into resource ids or colour
 * ints. getPrimaryColor and getSecondaryColor are resolveColor with fixed text-colour attributes.
 */
package com.mivorio.dev451595.app411771;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for colouring the toolbar and the controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute points at, or 0.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The final true follows references, so an attribute that points at another attribute ends
        // at the resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A colour given as a resource is read through getColor, while a literal colour in the
        // theme is taken from data as it is.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    public static Context getStyledContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The primary text colour, which the toolbar's title and icons take.
     */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour (for controls that are off), or the fallback if the theme has
     * none.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        TypedValue value = new TypedValue();
        // The attribute is resolved once here to see whether the theme has it, and again inside
        // resolveColor for its value.
        return context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)
                ? resolveColor(context, android.R.attr.textColorSecondary) : fallback;
    }
}
