package com.dralerio.djremixaw;

/**
 * Told of every status set on an item of an audio cache map.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
