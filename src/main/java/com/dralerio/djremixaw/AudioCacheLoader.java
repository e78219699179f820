package com.dralerio.djremixaw;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads audio files into audio caches and broadcasts the result.
 * A running load can be cancelled with the cancel action.
 * 
 */
public class AudioCacheLoader extends IntentService {

	// local broadcaster for the load results
	private LocalBroadcastManager broadcastManager;

	/**
	 * A new signal is created for each request. onStartCommand cancels only the one currently
	 * held; volatile, since onStartCommand runs on the main thread and the load on the worker.
	 */
	private volatile CancelSignal cancelSignal;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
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
		// This dereferences the intent before any null check, so a null intent throws here; the
		// later null checks do not prevent that.
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		Intent localIntent = null;
		if (filename == null || filename.length() <= 0) {
			localIntent = new Intent();
			localIntent.setAction(ACTION_ERROR);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				// The request's extras are copied so receivers can match a result to its request.
				localIntent.putExtras(intent);
			}
			broadcastManager.sendBroadcast(localIntent);
		} else {
			cancelSignal = new SimpleCancelSignal();
			try {
				AudioCacheMap map = new AudioCacheMap(
						AudioCacheService.getDefaultCacheSize(), null);
				map.load(this, filename,
						cancelSignal);
				// A cancelled map is dropped and never registered, so partial caches do not become
				// visible.
				if (cancelSignal.isCancelled()) {
					localIntent = new Intent();
					localIntent.setAction(ACTION_CANCELLED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						localIntent.putExtras(intent.getExtras());
					}
					// Put after the copied extras so the filename is always present.
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				} else {
					AudioCacheService.registerCache(filename, map);
					localIntent = new Intent();
					localIntent.setAction(ACTION_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						localIntent.putExtras(intent.getExtras());
					}
					broadcastManager.sendBroadcast(localIntent);
				}
			} catch (FileNotFoundException e) {
				localIntent = new Intent();
				localIntent.setAction(ACTION_FILE_NOT_FOUND);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent == null) {
					broadcastManager.sendBroadcast(localIntent);
				} else {
					localIntent.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(localIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				localIntent = new Intent();
				localIntent.setAction(ACTION_ERROR);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					localIntent.putExtras(intent.getExtras());
				}
				broadcastManager.sendBroadcast(localIntent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Only cancel is handled here, and it is not queued. Other actions go to the queue
			// through the superclass.
			if (action != null && action.equals(ACTION_CANCEL)) {

				// signal the running load to stop
				if (cancelSignal != null) {
					cancelSignal.cancel();
				}

				// stopSelf makes onDestroy cancel the signal as well, which also covers a load
				// that starts after this point.
				stopSelf();
				return START_NOT_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// -------------------------------------------------------------------------

	public static final String ACTION_LOADED = "com.sampledev.djremixaw.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_CANCELLED = "com.sampledev.djremixaw.AudioCacheLoader.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.sampledev.djremixaw.AudioCacheLoader.broadcast.ERROR";
	public static final String ACTION_FILE_NOT_FOUND = "com.sampledev.djremixaw.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

	private static final String ACTION_CANCEL = "com.sampledev.djremixaw.AudioCacheLoader.action.CANCEL";

	/**
	 * This key differs from the playlist manager's EXTRA_FILENAME, so extras cannot be shared
	 * between the two services.
	 */
	public static final String EXTRA_FILENAME = "com.sampledev.djremixaw.extra.FILENAME";

}
