/*
 * Looks up screens by class name in the screen_classes array and titles in screen_titles, index by
 * index. The two arrays must therefore list the same screens in the same order.
 */
package com.mivorio.dev451595.app411771;

import android.app.Activity;
import android.content.Context;
import java.util.Arrays;

/**
 * A screen's index in the app's screen list, and the title at an index.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    public static int getActivityIndex(Activity activity) {
        return getActivityIndex(activity, activity.getClass().getName());
    }

    public static int getActivityIndex(Context context, String className) {
        // Compares full class names, and a class that isn't listed gives -1.
        return Arrays.asList(context.getResources().getStringArray(R.array.screen_classes)).indexOf(className);
    }

    /**
     * The title of the screen at the index, or "" for an index outside the list.
     */
    public static String getActivityTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.screen_titles);
        // The bounds check turns a -1 from getActivityIndex into "".
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
