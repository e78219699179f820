package com.dralerio.djremixaw;

/**
 * Callback for deleting a merged cache file; the result is ignored.
 */
final class AudioCacheServiceDeleteCallback implements FileDeleteTask.DeleteResultCallback {
    
    /**
     * Held but never read; onResult does nothing with the service or path.
     */
    final AudioCacheService service;
    final String path;

    AudioCacheServiceDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResult(boolean success) {
    }
}
