/*
 * Runs playlist load, expand, save and cancel requests for the app, reporting each outcome through
 * local broadcasts and through a status value kept in shared preferences. Load, expand and save
 * run one at a time on the IntentService worker thread, and a successful load or expand stores its
 * result as the static current playlist. Expand adds tracks from four string-array resources to a
 * new playlist that copies the current playlist's id and metadata, and it can save the result
 * afterwards; save writes the current playlist to a file. Cancel requests are handled in
 * onStartCommand on the main thread, which sets the volatile fields the worker checks between
 * steps. Other components read progress through the static isLoading, isSaving and isExpanding
 * checks, which read the persisted status rather than the service instance.
 */
package com.dralerio.djremixaw;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571729_PlaylistManager extends IntentService {
    private static final String PREFIX;
    /**
     * Shared preferences file holding the STATUS key, written by saveStatus and read by
     * readStatus, so the status can be read from any Context without reaching the running service.
     */
    private static final String PREFS_NAME = "com.example.djremixaw.Audio571729.PlaylistManager";
    private static final String ACTION_LOAD;
    private static final String ACTION_SAVE;
    private static final String ACTION_EXPAND;
    private static final String ACTION_CANCEL;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_STATUS;
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_ERROR;
    private static final String STATUS = "STATUS";
    /**
     * Default maximum file age for load intents that lack the extra: 86,400,000 ms = 24 × 60 × 60
     * × 1000, one day.
     */
    private static final long PLAYLIST_FILE_MAX_AGE_MILLISECS = 86400000L;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true by a cancel request; nothing in this class sets it back to false for the life of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile LoadStatus status;
    /**
     * Static, so it is shared by all instances of the service and outlives any single one; it is
     * set after a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    @SuppressWarnings("unused")
    public Audio571729_PlaylistManager() {
        super("Audio571729_PlaylistManager");
        status = LoadStatus.UNKNOWN;
    }

    /**
     * Sets the maximum age to 0, which turns off the age check in loadPlaylistFile because that
     * check runs only for ages above zero; an intent without the extra would use the one-day
     * default instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571729_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the parsed playlist only when the load neither fails nor is cancelled and the file
     * is recent enough; otherwise it returns null, and the status it leaves (STALE, NOT_FOUND,
     * ERROR_LOADING, or LOADING when the loader reports failure without throwing) tells the caller
     * why.
     */
    private Playlist loadPlaylistFile(String fileName, long maxFileAge)
    {
        Playlist playlist = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel this loader
        // while it runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                boolean fileTooOld = false;
                long modifiedMillis = 0L, now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Cancelled or failed: nothing to read
                } else {
                    modifiedMillis = playlistLoader.timestamp;
                    // Example: with maxFileAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, diff exceeds the limit and the file is stale; a negative diff means the
                    // timestamp is in the future, which is also treated as stale.
                    long diff = now - modifiedMillis;
                    if (maxFileAge > 0L) {
                        if (diff < 0L || diff > maxFileAge) {
                            fileTooOld = true;
                        }
                    }

                    if (fileTooOld) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.parse(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told here, before onHandleIntent makes the playlist
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first or missing files would be reported as ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws if the stored name matches no LoadStatus constant.
            status = LoadStatus.valueOf(prefs.getString(STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Action and broadcast names start with this prefix; extra names do not.
     */
    public static String getPrefix()
    {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from save all end in
     * ERROR_SAVING plus an error broadcast; only a successful save returns early. The saving
     * loader replaces the playlistLoader field, and onDestroy leaves it running while the status
     * is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(LoadStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                // Status becomes SAVED before the broadcast, so a receiver that calls isSaving
                // already sees false.
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates both the in-memory field, which broadcasts read, and the persisted copy, which the
     * static isLoading, isSaving and isExpanding checks read.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, LoadStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored so readStatus can turn it back into a constant with
                // valueOf; commit writes before returning, so the value is in place before any
                // broadcast that follows.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current in-memory status, so callers set the status first; every call here
        // follows setStatus.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper activity)
    {
        return (readStatus(activity) == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING makes isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper activity) {
        LoadStatus status = readStatus(activity);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts need this manager; onCreate runs before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Don't stop saving
        if (status != LoadStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(LoadStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Missing extra means the one-day default; intents from createLoadIntent pass 0,
                // which disables the age check.
                final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_FILE_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylistFile(fileName, maxFileAge);
                    // The cancel check comes before the playlist check, so a playlist parsed just
                    // before a cancel request is dropped and CANCELLED_LOADING is reported
                    // instead.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Loading or expanding cancelled
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            result.putExtra(EXTRA_FILENAME, fileName);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // The not-loaded broadcast carries the status left by loadPlaylistFile,
                        // such as STALE or NOT_FOUND, so receivers can tell the causes apart.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or expand; without one
                // it ends at the ERROR_EXPANDING branch below.
                Playlist basePlaylist = getCurrentPlaylist();
                String expandedPlaylistId = null;

                if (basePlaylist != null) {
                    expandedPlaylistId = basePlaylist.id;

                    // Each id defaults to 0 when its extra is missing; 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off, but a null name passes this test and
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // The cancel flag is checked once here, before the arrays are read; a later
                    // cancel shows up through the expander's own state.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The expanded playlist keeps the base playlist's id and title and
                            // copies its description, version, author and date.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.version = basePlaylist.version;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.date = basePlaylist.date;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over a built playlist, mirroring the load path.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Expanding cancelled
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told first, then the expanded playlist replaces the base
                        // one as current before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }

                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so listeners get
                            // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR, and the status
                            // moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else  {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input; on invalid input the status goes
                // straight from here to ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect while an earlier
     * intent is still being handled; the cancel intent is still passed on and reaches
     * onHandleIntent, which does nothing with it. stopSelf leads to onDestroy, which cancels
     * running work again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled  = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions and broadcasts are built from PREFIX, while extras use fixed names without it;
     * senders and receivers must use these exact strings to match.
     */
    static
    {
        PREFIX = "com.example.djremixaw.Audio571729.PlaylistManager.";
        ACTION_LOAD = PREFIX + "action.LOAD";
        ACTION_SAVE = PREFIX + "action.SAVE";
        ACTION_EXPAND = PREFIX + "action.EXPAND";
        ACTION_CANCEL = PREFIX + "action.CANCEL";
        EXTRA_FILES_RES_ID = "com.example.djremixaw.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.example.djremixaw.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.example.djremixaw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.example.djremixaw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_FILENAME = "com.example.djremixaw.PlaylistManager.extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = "com.example.djremixaw.PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_SAVE_AFTER_EXPANDING = "com.example.djremixaw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = "com.example.djremixaw.PlaylistManager.extra.STATUS";
        EXTRA_PLAYLIST_ID = "com.example.djremixaw.PlaylistManager.extra.PLAYLIST_ID";
        BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    }
}
