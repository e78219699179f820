package com.dralerio.djremixaw;

/**
 * One entry of an audio cache map: what is known of one uri's download and playback.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public Status status = Status.NONE;
    /**
     * The name of the downloaded file, which lies in the cache directory.
     */
    public String fileName = "";
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
