package com.dralerio.djremixaw;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the network is up and whether downloads may start on their own, from the
 * ConnectivityManager of the application context that AudioCacheService hands it when created.
 */
public final class ConnectivityUtils {
    private static ConnectivityManager connectivityManager;

    static void setContext(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isAvailable() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Downloads that nobody asked for right now start only on a network that is not metered.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable() && !connectivityManager.isActiveNetworkMetered();
    }
}
