package com.dralerio.djremixaw;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info in the background for the track info dialog; the
 * screen keeps the running one so that it can cancel it. Results reach the listeners on the main
 * thread, and a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTagsRead(String title, String album, String artist, String year);

        void onError();
    }

    /**
     * Runs setDataSource, which hands the retriever its source, then reads title, album, artist
     * and year and releases the retriever. Null when the source fails or holds none of the four.
     */
    static String[] readTags(MediaMetadataRetriever retriever, Runnable setDataSource) {
        try {
            setDataSource.run();
            String[] tags = {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            for (String tag : tags) {
                if (tag != null) {
                    return tags;
                }
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void deliverTags(Listener listener, String[] tags) {
        if (tags == null) {
            listener.onError();
        } else {
            listener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
