/*
 * Reads a packaged track's tags as a background task. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range through readTags, and onPostExecute passes
 * whatever tags came back to the listener given at construction.
 */
package com.dralerio.djremixaw;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged track from its asset file descriptor, which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used. Its start offset and length limit the retriever to
        // this track's bytes inside the packed asset file.
        String[] tags = readTags(retriever, () -> retriever.setDataSource(
                descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()));
        // The descriptor is closed only after readTags has returned. A failing close is just
        // printed, and the tags are still returned.
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tags;
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(listener, tags);
    }
}
