package com.dralerio.djremixaw;

import android.content.Context;

/**
 * The app's name, from its label in the manifest.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getNameResId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(final Context context, final int nameResId) {
        return context.getString(nameResId);
    }
}
