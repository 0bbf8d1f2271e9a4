/*
 * Finds the app's label text. getSourceId reads the label's resource id from the application info,
 * and getAppName turns that id back into text, using the package manager when there is no
 * resource.
 */
package com.briritra.sanfara;

import android.content.Context;

/**
 * The text that stands for the app where a screen has nothing else to share: the app's label,
 * known by its string resource id.
 */
public class AppColors {

    /** The string resource id of the app's label, 0 when the label is not a resource. */
    public static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the label id from getSourceId; for 0, the app's label as the system shows it. */
    public static String getAppName(Context context, int sourceId) {
        if (sourceId != 0) {
            return context.getString(sourceId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
