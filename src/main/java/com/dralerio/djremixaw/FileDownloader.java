/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each request
 * fetches its uri into a temporary file beside the target path, which is renamed into place only
 * when complete. Cancel requests are caught on the main thread in onStartCommand, which records a
 * timestamp per uri in a concurrent map. The worker checks that map before starting and after each
 * read. Every outcome goes out as a local broadcast built by resultIntent: downloading, throttled
 * progress, downloaded, cancelled or error.
 */
package com.dralerio.djremixaw;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service downloads a file over HTTP into a path and broadcasts its progress and result.
 * Every broadcast carries the request's extras, so receivers can match it to its request.
 * The cancel action cancels the requests for its uri made up to its timestamp.
 */
public class FileDownloader extends IntentService {

	static final String TEMP_SUFFIX = ".tmp";

	// local broadcaster for the download results
	private LocalBroadcastManager broadcastManager;

	/**
	 * The latest cancel timestamp of each uri, set on the main thread and read by the download.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Recorded here rather than in onHandleIntent, because the worker is busy with the
			// running download and would reach the cancel only after that download ends.
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
		}
		// The cancel goes to the queue too, where it is skipped, so the service stops when done.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
		// A request is cancelled when its timestamp is at or before the uri's latest cancel: with
		// requests stamped 100 and 200 and a cancel stamped 150, the first is cancelled and the
		// second runs. A request without a timestamp reads as 0.
		return cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		if (isCancelled(intent)) {
			broadcast(ACTION_CANCELLED, intent);
			return;
		}
		// Without overwrite, a file already at the path is the download.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcast(ACTION_DOWNLOADED, intent);
			return;
		}

		broadcast(ACTION_DOWNLOADING, intent);
		// Writing to a temporary file keeps a partial download from ever sitting at the target
		// path, which the exists check above would take as finished.
		final File temp = new File(file.getPath() + TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
			String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Only the media type is compared, trimmed and lower-cased: "Audio/MPEG; charset=x"
			// becomes "audio/mpeg", so the list should hold lower-case types.
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType);
			}

			// This is -1 when the server sends no length, and receivers get that value as is in
			// EXTRA_TOTAL_BYTES.
			final long totalBytes = connection.getContentLength();
			long bytesRead = 0;
			// Starting at 0 makes the first chunk read send a progress broadcast.
			long lastProgressTime = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					if (isCancelled(intent)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					bytesRead += count;
					// At most two progress broadcasts a second.
					if (System.currentTimeMillis() - lastProgressTime >= 500) {
						lastProgressTime = System.currentTimeMillis();
						Intent progressIntent = resultIntent(ACTION_PROGRESS, intent);
						progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
						progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
						broadcastManager.sendBroadcast(progressIntent);
					}
				}
			}
			if (cancelled) {
				// The partial temp file is removed so nothing is left beside the target.
				temp.delete();
				broadcast(ACTION_CANCELLED, intent);
			} else if (temp.renameTo(file)) {
				broadcast(ACTION_DOWNLOADED, intent);
			} else {
				throw new IOException("Unable to move " + temp + " to " + file);
			}
		} catch (IOException e) {
			// Any I/O failure ends here, including the status, content type and rename checks
			// above: the temp file is removed and the error broadcast carries the exception's
			// text.
			temp.delete();
			Intent errorIntent = resultIntent(ACTION_ERROR, intent);
			errorIntent.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
			broadcastManager.sendBroadcast(errorIntent);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Intent resultIntent(String action, Intent request) {
		Intent localIntent = new Intent(action);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The copy includes EXTRA_TIMESTAMP, so a receiver can tell the results of an older
		// request for a uri from those of a newer one.
		localIntent.putExtras(request.getExtras());
		return localIntent;
	}

	private void broadcast(String action, Intent request) {
		broadcastManager.sendBroadcast(resultIntent(action, request));
	}

	// -------------------------------------------------------------------------

	public static final String ACTION_DOWNLOADING = "com.sampledev.djremixaw.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_PROGRESS = "com.sampledev.djremixaw.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_DOWNLOADED = "com.sampledev.djremixaw.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = "com.sampledev.djremixaw.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.sampledev.djremixaw.FileDownloader.broadcast.ERROR";

	/**
	 * Sent as a start request with EXTRA_FROM_URI and EXTRA_TIMESTAMP; any other action is handled
	 * as a download.
	 */
	public static final String ACTION_CANCEL = "com.sampledev.djremixaw.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.sampledev.djremixaw.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.sampledev.djremixaw.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.sampledev.djremixaw.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sampledev.djremixaw.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.sampledev.djremixaw.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.sampledev.djremixaw.extra.TIMESTAMP";
	/**
	 * Only progress broadcasts add these two, both as longs.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.sampledev.djremixaw.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.sampledev.djremixaw.extra.TOTAL_BYTES";
	/**
	 * Only error broadcasts add this extra.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.sampledev.djremixaw.extra.ERROR_MESSAGE";

}
