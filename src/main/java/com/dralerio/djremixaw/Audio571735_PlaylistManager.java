/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A static current playlist links the requests:
 * a successful load or expand replaces it, and expand and save read it, so they depend on an
 * earlier load or on setCurrentPlaylist. Each stage records a LoadStatus through setStatus into
 * SharedPreferences, which readStatus and the is* helpers read back from any context. A cancel
 * request does not wait in the queue: onStartCommand marks the loader and expander cancelled on
 * the main thread, and onHandleIntent checks those marks after its work returns.
 */
package com.dralerio.djremixaw;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dralerio.djremixaw.Playlist.PlaylistExpander;
import com.dralerio.djremixaw.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService handles asynchronous playlist requests or playlist tasks
 * (e.g. expand playlist) in a service. It uses the execution context of an
 * IntentService, meaning its execution does not hinge on an activity being
 * active or alive.
 * <p>
 * <p>
 * Clients should call the static intent creation methods to ask this service to
 * do the work. <br>
 * Clients can register for an up-to-date status with various broadcast
 * receivers.
 * 
 * @see LoadStatus
 */
public class Audio571735_PlaylistManager extends IntentService {

	/**
	 * Prefix of the actions of this service.
	 */
	private static final String PREF_PREFIX = "com.dralerio.djremixaw.Audio571735.PlaylistManager.";
	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	public static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Name of the preferences in which the status is stored.
	 */
	private static final String PREFS_NAME = "com.dralerio.djremixaw.Audio571735.PlaylistManager";

	/*
	 * The playlist shared by all instances of this service.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These three fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent builds the loader and expander on the worker thread; the main thread
	 * reaches them only to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name as
	 * EXTRA_STATUS.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	public Audio571735_PlaylistManager() {
		super("Audio571735_PlaylistManager");
	}

	/**
	 * The action constants below are built from this prefix; PREF_PREFIX is a compile-time
	 * constant, so it already has its value when those later static fields are initialized.
	 */
	public static String getPackagePrefix() {
		return PREF_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through this manager, so none can be sent before onCreate; onHandleIntent
		// always runs after it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is cancelled by setting its state field directly; a save in progress is skipped
	 * because status is SAVING at that point.
	 */
	@Override
	public void onDestroy() {
		// only interrupt loads and expands; let saves complete and fail
		// on their own terms.
		if (status != LoadStatus.SAVING
				&& ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))) {
			playlistLoader.state = PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The age limit falls back to one day when the extra is absent; createLoadIntent
				// always sets it to 0.
				final long maxAgeMilliSeconds = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// check there is a parseable file to load
				if (filename == null || "".equals(filename)) {
					// broadcastError leaves out EXTRA_FILENAME only when the filename is null; an
					// empty string is still attached.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist parsedPlaylist = null;

				// load from device storage
				parsedPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);
				
				// Cancellation arrives asynchronously, so it is checked only after loadPlaylist
				// returns. The load path never creates an expander, so any expander seen here was
				// left by an earlier expand on this instance.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (parsedPlaylist != null) {
					if (parsedPlaylist != null) {

						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only when parsing produced a document.
						currentPlaylist = parsedPlaylist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
								parsedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// broadcast the error back to the activity so it can
					// update its presentation
					Intent localIntent = new Intent();
					// The status tells receivers why nothing was loaded. For example, a file older
					// than the age limit arrives as STALE, and a missing file as NOT_FOUND.
					localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} 
			
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				// The static field is read once, so a concurrent setCurrentPlaylist cannot change
				// which playlist this expand works on.
				Playlist currentPlaylistCopy = currentPlaylist;
				if(currentPlaylistCopy == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId =
						currentPlaylistCopy.id;
				
				// Callers must supply all four resource ids. The default 0 is not a valid resource
				// id, and getStringArray throws Resources.NotFoundException for it.
				final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving requires both the flag and a filename that is not the empty string. A
				// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveOnOrAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// create the playlist doc class from the existing playlist
				Playlist playlist = null;

				// check whether the user cancelled before this
				if (cancelled) {
					playlist = null;
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistCopy.id);
					return;
				} else if (currentPlaylistCopy != null) {

					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and title and copies
						// its metadata. It then appends tracks from the four arrays, read as
						// parallel by position, and build yields a new playlist.
						playlistExpander =
								new PlaylistExpander(currentPlaylistCopy.id,
								currentPlaylistCopy.title);

						if (playlistExpander != null) {
							final String[] filenames = resources
									.getStringArray(filenamesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							playlistExpander.description = currentPlaylistCopy.description;
							playlistExpander.version = currentPlaylistCopy.version;
							playlistExpander.author = currentPlaylistCopy.author;
							playlistExpander.date = currentPlaylistCopy.date;
							playlist = playlistExpander.addTracks(filenames, 
									titles,
									descriptions,
									trackTypes).build();
						}
					}
				}
				

				// A cancel can arrive while addTracks or build is running, so the expander is
				// checked again afterwards.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				// AudioService is notified before the broadcast and before the shared playlist is
				// replaced. A following save moves the stored status on to SAVING and then to
				// SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {

						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}

					if (saveOnOrAfterExpand) {
						savePlaylist(playlist, filename);
					}

				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}

				
			} 
			
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever the shared playlist holds at this moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} 
			
			
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Load a file from the fs path
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlistDoc = null;
		// A new loader is created for each load and kept in the field so that onStartCommand and
		// onDestroy can cancel it.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long currentTimeMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this,
						filename);
				// On cancel or failure, playlistDoc stays null and the status stays LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// either we were cancelled or it was not loaded
				} else {
					// Example: a timestamp of 10:00 and a current time of 10:30 give an age of 30
					// minutes, which is within the one-day default, so the file is parsed. A
					// negative age, from a timestamp ahead of the clock, counts as stale, and a
					// limit of 0 skips the check.
					long ageMilliseconds = currentTimeMilliseconds
							- playlistLoader.timestamp;

					if (maxAgeMilliseconds > 0
							&& (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(LoadStatus.STALE);
						return null;
					}

					playlistDoc = playlistLoader.parse(this);
					setStatus(LoadStatus.FRESH);

					AudioService.onPlaylistLoaded(playlistDoc);
				}

			} catch (FileNotFoundException fnfex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get the NOT_FOUND status.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlistDoc;
	}

	/**
	 * Save the playlist document to the fs path
	 */
	private void savePlaylist(Playlist playlistDoc, String filename) {
		// check there is a playlist doc to save and a path to save it to
		if (playlistDoc == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(LoadStatus.SAVING);

		// save the file
		playlistLoader = new PlaylistLoader(playlistDoc);

		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/***
	 * -
	 * Persistence and broadcast functions -
	 ---------------------------------------------------------------------- -
	 */

	/**
	 * Sets the status and stores it in the preferences
	 */
	private void setStatus(LoadStatus status) {
		// The field is set before the preferences are written, so a broadcast sent right after
		// carries the new status.
		this.status = status;
		writeStatus(PREF_KEY_STATUS, status);
	}

	private void writeStatus(String key, LoadStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after it returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Because the value lives in preferences, it
	 * outlives a single instance of the service.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			status = LoadStatus.valueOf(preferences.getString(
					PREF_KEY_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		// An expand counts as loading here.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		// An expand counts as saving here as well.
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Broadcasts an error action
	 * 
	 * 
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(String fileName, String playlistId) {
		// broadcast the error back to the activity so it can
		// update its presentation
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because the current status name is sent with the error.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
	
	
	/**
	 * Broadcasts a playlist saved action
	 * 
	 * @param fileName
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here because the worker thread would reach it only after the
			// running request ends. The intent is still passed to super and queued, and there
			// onHandleIntent's cancel branch does nothing.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// -------------------------------------------------------------------------

	/**
	 * The maximum age of the cached playlist prior to loading the latest
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1
																				// day
	public static final String ACTION_PLAYLIST_LOADED = Audio571735_PlaylistManager.getPackagePrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = Audio571735_PlaylistManager.getPackagePrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = Audio571735_PlaylistManager
			.getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = Audio571735_PlaylistManager
			.getPackagePrefix() + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_SAVED = Audio571735_PlaylistManager
			.getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a different prefix from the actions, so receivers must use these constants
	 * rather than build the keys from getPackagePrefix.
	 */
	public static final String EXTRA_FILENAME = "com.dralerio.djremixaw.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dralerio.djremixaw.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dralerio.djremixaw.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dralerio.djremixaw.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dralerio.djremixaw.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralerio.djremixaw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralerio.djremixaw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralerio.djremixaw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dralerio.djremixaw.PlaylistManager.extra.STATUS";

	// Actions
	//
	// ------------------------------------------------------------------------
	private static final String ACTION_LOAD = Audio571735_PlaylistManager
			.getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = Audio571735_PlaylistManager
			.getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Audio571735_PlaylistManager
			.getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Audio571735_PlaylistManager
			.getPackagePrefix() + "action.CANCEL";

	// Static factory methods
	//
	// ------------------------------------------------------------------------

	/**
	 * Creates and returns an intent to load a playlist from the given file
	 * 
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this service class explicitly, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio571735_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
