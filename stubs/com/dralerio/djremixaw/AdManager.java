package com.dralerio.djremixaw;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's door to an ad network, which is not part of this build: it loads no ad
 * and leaves the ad area empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
    }

    public static void onRestart() {
    }
}
