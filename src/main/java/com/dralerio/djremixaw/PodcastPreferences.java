package com.dralerio.djremixaw;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * STREAM is the one player type this app has.
     */
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
