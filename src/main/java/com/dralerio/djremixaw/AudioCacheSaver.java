package com.dralerio.djremixaw;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * This service saves the audio cache registered for a file name into that file and broadcasts
 * the result with the request's extras. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	// local broadcaster for the save results
	private LocalBroadcastManager broadcastManager;

	/**
	 * A new signal is created for each request; onDestroy cancels the one currently held.
	 */
	CancelSignal cancelSignal;

	private final String broadcastPrefix;

	public AudioCacheSaver() {
		this("AudioCacheSaver", "com.sampledev.djremixaw.AudioCacheSaver.broadcast.");
	}

	AudioCacheSaver(String name, String broadcastPrefix) {
		super(name);
		this.broadcastPrefix = broadcastPrefix;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Started by startForegroundService, so the service must enter the foreground; it leaves
		// it when it stops. The channel is AudioCacheService's.
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
	}

	@Override
	public void onDestroy() {
		if (cancelSignal != null) {
			cancelSignal.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		cancelSignal = new SimpleCancelSignal();
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		save(intent, filename, AudioCacheService.getCache(filename));
	}

	/**
	 * Saves map into filename, then broadcasts SAVED, CANCELLED or ERROR (also for no map).
	 */
	final void save(Intent request, String filename, AudioCacheMap map) {
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename, cancelSignal);
				result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent localIntent = new Intent(broadcastPrefix + result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtras(request.getExtras());
		broadcastManager.sendBroadcast(localIntent);
	}

	// -------------------------------------------------------------------------

	public static final String EXTRA_FILENAME = "com.sampledev.djremixaw.extra.FILENAME";

}
