package com.dralerio.djremixaw;

import android.content.Intent;

import java.io.IOException;

/**
 * This service records a download in an audio cache file other than the current one: the cache
 * registered for the file name, or else the one in the file, gets KEY as downloaded at PATH and
 * is saved. The result goes out with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", "com.sampledev.djremixaw.AudioCacheUpdater.broadcast.");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			cancelSignal = new SimpleCancelSignal();
			final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final String key = intent.getStringExtra(EXTRA_KEY);
			AudioCacheMap map = AudioCacheService.getCache(filename);
			try {
				if (map == null) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					map.load(this, filename, cancelSignal);
				}
				map.setPath(key, intent.getStringExtra(EXTRA_PATH));
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
			} catch (IOException e) {
				e.printStackTrace();
				map = null;
			}
			save(intent, filename, map);
		}
	}

	// -------------------------------------------------------------------------

	public static final String ACTION_SET_DOWNLOADED = "com.sampledev.djremixaw.AudioCacheUpdater.action.SET_DOWNLOADED";

	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sampledev.djremixaw.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.sampledev.djremixaw.extra.KEY";
	public static final String EXTRA_PATH = "com.sampledev.djremixaw.extra.PATH";

}
