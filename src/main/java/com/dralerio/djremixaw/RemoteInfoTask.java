/*
 * Reads the title, album, artist and year of a remote track off the main thread: doInBackground
 * hands the first uri to a MediaMetadataRetriever through readTags, and onPostExecute passes the
 * tags, or an error, to the listener.
 */
package com.dralerio.djremixaw;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its uri.
 */
public class RemoteInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return readTags(retriever, () -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(listener, tags);
    }
}
