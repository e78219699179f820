package com.dralerio.djremixaw;

/**
 * What AudioCacheService offers the clients that bind it: the cache file in use, the cache items
 * by uri, and the downloads into the cache.
 */
public interface AudioCacheControl {
    void selectCache(String filename);

    CacheItem getCacheItem(String fromUri);

    void mergeAndDeleteCache(String filename);

    boolean hasCacheEntry(String fromUri);

    boolean isCachedFile(String fromUri);

    String getCachePath(String fromUri);

    String getItemTempPath(String fromUri);

    void setItemFlag(String fromUri, boolean isCached);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressAndStatus(String fromUri, int progress, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);
}
