/*
 * Keeps, for a named cache file, a map from source URIs to downloaded audio files, and coordinates
 * the helper services that load and save those maps and fetch the files. Callers use the
 * AudioCacheControl methods or start commands. Work goes out by intent to AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater, and their results come back as local
 * broadcasts to four inner receivers, which update the current map and re-announce results under
 * AudioCache actions. Maps are shared through a static registry keyed by cache file name, so a map
 * outlives any one service instance. A save is due when the last status change is newer than the
 * start time of the last finished save. While downloads it queued are outstanding, the service
 * stays in the foreground, tracked by a counter and a set of pending URIs.
 */
package com.dralerio.djremixaw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements
        AudioCacheControl {
    /**
     * Name of the cache file whose load is in flight. loadFile drops a second request for the same
     * name while it is set, and the loader receiver clears it on LOADED for the current file,
     * CANCELLED, or a load error.
     */
    private String loadingFileName;
    /**
     * Name of the cache file whose save is in flight. startSaveService drops a repeat save of the
     * same name while it is set, and the saver receiver only acts on results whose FILENAME
     * matches it.
     */
    private String savingFileName;
    /**
     * Static registry shared by every instance in the process, created lazily by registerCache;
     * getCache returns null for any name until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Given to each map this service opens, so a map's own delete outcome becomes a DELETED
     * broadcast on success or an ERROR broadcast with a formatted message on failure.
     */
    private final AudioCacheMap.DeleteListener deleteListener = (fromUri, path, success) -> {
        if (success) {
            broadcastDeleted(fromUri, path);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached to the current map as its status listener. Stamping lastChangeTime first makes
     * hasUnsavedChanges true, so the next saveIfChanged writes the map; then the status enum name
     * and URI go out as STATUS_CHANGE before the optional extra listener is told.
     */
    private final StatusListener statusCallback = (fromUri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djremixaw.extra.STATUS", status.name());
        intent.putExtra("com.sampledev.djremixaw.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Passed as the first argument to every AudioCacheMap this service creates, and returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Set from the TIMESTAMP of a SAVED broadcast, which is the time that save was started, not
     * finished. A change made while the save runs stays unsaved: save starts at 1000, status
     * changes at 1005, SAVED sets this to 1000, and 1005 > 1000 still holds.
     */
    private long lastSaveTime;
    /**
     * Bumped by statusCallback and by the loader receiver after a load or merge; both fields start
     * at 0, so nothing counts as unsaved until the first change.
     */
    private long lastChangeTime;
    /**
     * Extra receiver of status changes; statusCallback skips it while it is null.
     */
    private StatusListener statusListener;
    /**
     * Empty means no cache file is selected. Download and cancel intents carry this name, so
     * downloader broadcasts can be matched to the cache that queued them.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver loads this name after the running save ends in any way,
     * then clears it; loadFile also clears it when that name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * The field initializer gives a map before onCreate runs; onCreate replaces it only if it is
     * null or AudioCacheMap.EMPTY, and onDestroy sets it to null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One increment per queued download. Each counted result decrements it, and on reaching zero
     * or below it is reset to 0, changes are saved and the foreground notification is removed.
     */
    private int activeDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download this instance queued or saw reported as DOWNLOADING. Created on first
     * add and set back to null when emptied, so null means none; an ArraySet keeps each URI once
     * however often it is added.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate; every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves whether or not anything changed; startSaveService registers the map again and drops
     * the save if one for the same name is still running.
     */
    private void saveCurrent() {
        registerCache(currentFileName, currentCache);
        saveCacheFile(currentFileName);
    }

    /**
     * The builder is made once and reused. Progress updates change its content text and progress
     * on the same object, so download() resets the text to empty before each new foreground start.
     * The channel id matches the one created in setupNotificationChannels.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Every call raises activeDownloads; download() calls it only when it queues a download, whose
     * result leads to the decrement.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        // Uses the same notification id as the progress updates in FileDownloaderReceiver, so each
        // progress notify replaces this foreground notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCacheFile(String filename) {
        // Saves currentCache under the given name even when that name is not currentFileName;
        // startSaveService then registers currentCache under that name too.
        startSaveService(filename, currentCache);
    }

    /**
     * Reads the flag markNotFound sets in the private "AudioCacheService" preferences; false for a
     * null or empty name. No method in this class resets the flag, so once set,
     * mergeAndDeleteCache skips that name for good.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply commits in the background, but the in-memory preferences show the new
                    // value at once, so a following isNotFound call already sees true.
                    editor.apply();
                }
            }
        }
    }

    final void loadFile(String filename) {
        // Null, empty, or the name already loading is ignored. loadingFileName is set before
        // startService, so a second call made while the loader runs is dropped; the result arrives
        // at AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sampledev.djremixaw.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // The load just started covers the pending request, so the saver receiver must not
            // start it again.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    private void startSaveService(String filename, AudioCacheMap data) {
        // A save of a name that is already being saved is dropped, not queued; savingFileName is
        // cleared only by the saver receiver on SAVED, CANCELLED or ERROR.
        if (filename != null && filename.length() > 0 && data != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Puts the map into the static registry under this name before the saver is started,
            // so getCache(filename) returns it while the save runs.
            AudioCacheService.registerCache(filename, data);
            intent.putExtra("com.sampledev.djremixaw.extra.FILENAME", filename);
            savingFileName = filename;
            // The save's start time comes back with the SAVED broadcast and becomes lastSaveTime.
            intent.putExtra("com.sampledev.djremixaw.extra.TIMESTAMP", System.currentTimeMillis());
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Every AudioCache broadcast goes through the LocalBroadcastManager, so only receivers
     * registered with it in this process get them, and each carries CATEGORY_DEFAULT.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djremixaw.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djremixaw.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.djremixaw.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() instead of DOWNLOADED when a cached file already exists and no overwrite
     * was asked for.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djremixaw.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.djremixaw.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djremixaw.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.djremixaw.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djremixaw.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastErrorMessage but with an empty FILE and no ERROR_MESSAGE
     * extra; receivers can tell the two apart by whether the message is present.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djremixaw.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.djremixaw.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sampledev.djremixaw.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String fromUri) {
        // Created on demand and dropped back to null by the receivers when emptied, so the set
        // only exists while something is pending.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    boolean isPending(String fromUri) {
        // False for a null URI and while no set exists, so callers need no separate null check.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void saveIfChanged() {
        // Saves under currentFileName; with no name selected startSaveService does nothing.
        if (hasUnsavedChanges()) {
            startSaveService(currentFileName, currentCache);
        }
    }

    /**
     * With no registered map for the name, a fresh map is registered and a disk load is started.
     * Either way, when doMerge is set the entries of the previous current map are merged into the
     * map before it becomes current; a registered map also takes the listeners.
     */
    private void openCache(String filename, boolean doMerge) {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            // No map is registered for this name yet: a new one is made and registered, and the
            // file's contents are requested from disk.
            map = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            if (doMerge && currentCache != null) {
                map.merge(currentCache);
            }
            currentCache = map;
            currentCache.statusListener = statusCallback;
            AudioCacheService.registerCache(filename, currentCache);
            // The disk contents come back later through AudioCacheLoaderReceiver; until then the
            // new map holds only what was merged into it.
            loadFile(filename);
        } else {
            // A map taken from the static registry may carry listeners of an earlier, destroyed
            // instance or none; reattaching routes its events to this instance.
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;

            if (doMerge) {
                // Skips merging a map into itself when the registered map is already the current
                // one.
                if (currentCache != null && map != currentCache) {
                    map.merge(currentCache);
                }
            }

            currentCache = map;
        }
        // Set last, so the loadFile call above still sees the previous name in currentFileName.
        currentFileName = filename;
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private void setupNotificationChannels() {
        // Channels exist only from API 26; earlier versions use the builder's channel id without
        // one. Creating a channel whose id already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void loadFileFromIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sampledev.djremixaw.extra.FILENAME");
        // A missing or empty FILENAME extra falls back to the selected cache file; if that is
        // empty too, loadFile ignores the request.
        if (filename == null || filename.length() == 0) {
            if (currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
        }

        loadFile(filename);
    }

    public final String getCacheDirectory() {
        return currentCache != null
                ? currentCache.getDirectory()
                : "";
    }

    public static void registerCache(String key, AudioCacheMap cacheMap) {
        // Null or empty keys are ignored. A ConcurrentHashMap cannot hold null values, so passing
        // a null map removes the key instead.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String key) {
        // Null for an empty key or before any map was registered.
        return (key != null && key.length() > 0 && cacheMaps != null)
                ? cacheMaps.get(key)
                : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder constructed with this service.
        return new LocalBinder<>(this);
    }

    /**
     * Order matters: the broadcast manager must exist before any helper sends, ConnectivityUtils
     * needs its context before download checks connectivity, and the static directory must be set
     * before maps create paths.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.setContext(getApplicationContext());
        // A static setting on AudioCacheMap: one directory under the app's files dir used for all
        // maps.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        setupNotificationChannels();
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // The field initializer map has no status listener, so it is attached here to make status
        // changes broadcast and mark the cache as changed.
        currentCache.statusListener = statusCallback;

        // Each receiver is registered at most once per instance; onDestroy unregisters it and
        // nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.djremixaw.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sampledev.djremixaw.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sampledev.djremixaw.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sampledev.djremixaw.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.djremixaw.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.djremixaw.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.djremixaw.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.djremixaw.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any stale in-flight name so the first save after creation is not dropped
                // as a duplicate.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.djremixaw.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sampledev.djremixaw.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sampledev.djremixaw.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.djremixaw.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so loadFile does not drop the first request.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.djremixaw.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.djremixaw.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.djremixaw.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the SAVED result of that save never
     * reaches this instance and lastSaveTime is not updated by it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        // The map stays in the static registry after this instance is gone; detaching the
        // listeners stops it calling back into the destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // With no current map the AudioCacheControl accessors return their defaults and the
        // setters do nothing.
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Only defers to the platform; removing the task triggers no save here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Only defers to the platform; no cache memory is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent must carry an action, since action.equals is called on it directly. START and
     * SET_ITEM do nothing beyond making sure the service runs; START_NOT_STICKY means a killed
     * service is not restarted with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.sampledev.djremixaw.AudioCache.action.START")) {
        } else if (action.equals("com.sampledev.djremixaw.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.sampledev.djremixaw.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // Defaults to false, so a SAVE_CACHE without the extra saves even when nothing
            // changed; with it set, the save runs only when lastChangeTime is newer than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.djremixaw.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.sampledev.djremixaw.AudioCache.action.LOAD_CACHE")) {
            loadFileFromIntent(intent);
        } else if (action.equals("com.sampledev.djremixaw.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.sampledev.djremixaw.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.sampledev.djremixaw.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampledev.djremixaw.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sampledev.djremixaw.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.sampledev.djremixaw.extra.AUTOPLAY_INTENT");
            // The boolean result of download is dropped; outcomes reach callers only through
            // broadcasts.
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.sampledev.djremixaw.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.sampledev.djremixaw.extra.FROM_URI");
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * filename must not be null. With a map and a name already selected, the current map is saved
     * and the new one opened without merging. With a map but no name, its entries are merged into
     * the new one: a fresh service holding downloads under "" that selects "a" carries them into
     * "a". Selecting the current name again does nothing.
     */
    @Override
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            boolean isChanging = (currentCache != null);
            if (isChanging) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrent();
                    isChanging = false;
                }
            }

            openCache(filename, isChanging);
        }
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * filename must not be null. Names flagged not found or equal to the current file are skipped.
     * The loader is started without touching loadingFileName, so this runs independently of
     * loadFile; AudioCacheLoaderReceiver performs the merge when LOADED returns with
     * MERGE_AND_DELETE.
     */
    @Override
    public void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.sampledev.djremixaw.extra.FILENAME", filename);
                    intent.putExtra("com.sampledev.djremixaw.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * These accessors delegate to the current map and return false or "" while there is none.
     */
    @Override
    public boolean hasCacheEntry(String fromUri) {
        return currentCache != null ? currentCache.contains(fromUri) : false;
    }

    @Override
    public boolean isCachedFile(String fromUri) {
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }

    @Override
    public String getCachePath(String fromUri) {
        return currentCache != null ? currentCache.getPath(fromUri) : "";
    }

    @Override
    public String getItemTempPath(String fromUri) {
        return currentCache != null ? currentCache.getTempPath(fromUri) : "";
    }

    /**
     * The setters below delegate to the current map and do nothing when there is none.
     */
    @Override
    public void setItemFlag(String fromUri, boolean isCached) {
        if (currentCache != null) {
            currentCache.setCached(fromUri, isCached);
        }
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setItemProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    @Override
    public boolean downloadFile(String fromUri) {
        // Plain download: no overwrite, no autoplay, no autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file already exists on disk, or
     * when a download was queued; false when there is no current map, the URI is null or empty, or
     * no connection is available.
     */
    public boolean download(String fromUri, boolean doOverwrite, boolean doAutoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file is gone from disk falls through and is downloaded again.
            if (!doOverwrite && currentCache.isCached(fromUri)) {
                final String toPath = currentCache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // Offline, nothing changes: no status is set and the method returns false.
            if (ConnectivityUtils.isAvailable()) {
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Makes sure the cache directory exists before a path inside it is handed out; an
                // existing directory is left as it is.
                new File(currentCache.getDirectory()).mkdirs();
                // A new path is created and stored on the entry, and the intent reads it back from
                // the map.
                final String toPath = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sampledev.djremixaw.extra.FROM_URI", fromUri);
                intent.putExtra("com.sampledev.djremixaw.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.sampledev.djremixaw.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sampledev.djremixaw.extra.AUTOPLAY", doAutoplay);
                // Tags the download with the cache that queued it; FileDownloaderReceiver compares
                // this against currentFileName to decide which map the result belongs to.
                intent.putExtra("com.sampledev.djremixaw.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.sampledev.djremixaw.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.sampledev.djremixaw.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // doOverwrite only decides whether the cached-file check above is skipped; the
                // flag passed on to the downloader is fixed.
                intent.putExtra("com.sampledev.djremixaw.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.sampledev.djremixaw.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // One increment and one foreground start per queued download, before the
                // downloader starts, so a fast result cannot decrement first.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                // Marking the URI pending makes a repeat call return true early, and lets its
                // result be counted even after another cache is selected.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    @Override
    public void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING entries are cancelled; the result arrives as a CANCELLED
        // broadcast, which updates status and counters.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.Status status = currentCache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.sampledev.djremixaw.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.sampledev.djremixaw.extra.FROM_URI", fromUri);
                intent.putExtra("com.sampledev.djremixaw.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.sampledev.djremixaw.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCache(String fromUri) {
        // Returns true whenever the entry was marked cached, whether the file is deleted later,
        // was already missing, or the path is empty; a failed background delete does not change
        // this result.
        boolean result = false;
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (currentCache.isCached(fromUri)) {
                    final String path = currentCache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // Runs after the delete task ends, on the map the file was deleted
                            // from, even when the service is gone by then.
                            final AudioCacheMap map = currentCache;
                            FileDeleteTask task = new FileDeleteTask(success -> {
                                if (success) {
                                    map.setCached(fromUri, false);
                                    map.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already gone, so the entry is just unmarked and made
                            // READY without any broadcast.
                            currentCache.setCached(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Receives results from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one. KEY is the source URI. On SAVED the autoplay intent is
     * fired if asked for, and DOWNLOADED is broadcast. Only a URI still pending here is counted
     * down, so a result whose count was already taken by FileDownloaderReceiver is not counted
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.djremixaw.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.djremixaw.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.sampledev.djremixaw.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sampledev.djremixaw.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.djremixaw.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its owner throws here; that is
                                // ignored and nothing plays.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        // Clamped at zero so an extra result cannot drive the counter negative;
                        // reaching it saves changes and removes the foreground notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.sampledev.djremixaw.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only settles the count; no AudioCache broadcast is sent.
                String key = intent.getStringExtra("com.sampledev.djremixaw.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampledev.djremixaw.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors are likewise only counted, with no broadcast.
                String key = intent.getStringExtra("com.sampledev.djremixaw.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. A broadcast tagged with the current file name counts for
     * the current map and is counted down even if its URI is not pending. One tagged with another
     * name touches the current map only if that map also holds the URI, and is counted down only
     * if this instance still has it pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean usingCache = false;
            boolean done = false;
            String filename = intent.getStringExtra("com.sampledev.djremixaw.extra.AUDIO_CACHE_FILENAME");
            // A missing cache name leaves both flags false.
            if (filename != null && filename.equals(currentFileName)) {
                usingCache = true;
                done = true;
            }

            if ("com.sampledev.djremixaw.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.djremixaw.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (usingCache || currentCache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.sampledev.djremixaw.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adds the URI to the pending set without raising activeDownloads, so
                        // later results for it are counted here even if another cache was selected
                        // meanwhile.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.sampledev.djremixaw.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.sampledev.djremixaw.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Queued in "a", then "b" selected, DOWNLOADED arrives tagged "a": usingCache is
            // false, the entry in "b" is updated only if "b" holds the URI, the pending URI is
            // counted down here, and the updater is started for "a"; its SAVED then finds the URI
            // no longer pending and only broadcasts.
            if ("com.sampledev.djremixaw.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.djremixaw.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (usingCache || currentCache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.sampledev.djremixaw.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean doAutoplay = intent.getBooleanExtra("com.sampledev.djremixaw.extra.AUTOPLAY", false);
                        if (doAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.djremixaw.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // A URI still pending here was queued by this instance, so its result is
                        // counted even when it belongs to another cache.
                        if (done || isPending(fromUri)) {
                            done = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (done) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!usingCache) {
                        // The download belongs to another cache file: let the updater record it there
                        final String path = intent.getStringExtra("com.sampledev.djremixaw.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // All extras of the downloader broadcast are copied, including
                            // autoplay, so the updater's SAVED can fire the autoplay intent.
                            Intent updaterIntent = new Intent("com.sampledev.djremixaw.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.sampledev.djremixaw.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.sampledev.djremixaw.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.sampledev.djremixaw.extra.PATH", path);
                            // Started as a foreground service; its result comes back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.sampledev.djremixaw.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.djremixaw.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (usingCache || currentCache.contains(fromUri)) {
                        long bytesRead = intent.getLongExtra("com.sampledev.djremixaw.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.sampledev.djremixaw.extra.TOTAL_BYTES", 0);
                        String filenameStr = "";
                        final String toPath = intent.getStringExtra("com.sampledev.djremixaw.extra.TO_PATH");
                        // Shows only the file name: the path is cut after the last '/', or after
                        // the last '\' if there is no '/'; "dir/sub/track.mp3" becomes
                        // "track.mp3", and a path with neither stays whole.
                        if (toPath != null) {
                            filenameStr = toPath;
                            int lastSlash = filenameStr.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = filenameStr.lastIndexOf('\\');
                            }

                            if (lastSlash >= 0) {
                                filenameStr = filenameStr.substring(lastSlash + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameStr)
                                .setProgress((int) bytesTotal, (int) bytesRead, false)
                                .build();

                        // Same id as the foreground notification, so progress replaces it in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.sampledev.djremixaw.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.djremixaw.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (usingCache || currentCache.contains(fromUri)) {
                        // Status is set only when the broadcast belongs to the current map; the
                        // count is settled below either way.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // A download queued before another cache was selected is still this
                    // instance's to count down.
                    if (done || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampledev.djremixaw.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sampledev.djremixaw.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (usingCache || currentCache.contains(fromUri)) {
                        // With a message, the ERROR broadcast carries it and the URI; without one,
                        // broadcastError sends neither.
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.sampledev.djremixaw.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.sampledev.djremixaw.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.sampledev.djremixaw.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }

                    if (done || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. Each branch acts only on the name in savingFileName,
     * clears it so the next save of that name can start, and then loads any pending file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.djremixaw.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djremixaw.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Uses the save's start time, not now, so changes made during the save stay
                    // unsaved; a missing extra gives 0.
                    lastSaveTime = intent.getLongExtra("com.sampledev.djremixaw.extra.TIMESTAMP", 0L);
                    broadcastSaved(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.sampledev.djremixaw.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djremixaw.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.sampledev.djremixaw.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djremixaw.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save leaves lastSaveTime as it was, so the changes still count as
                    // unsaved.
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

        /**
         * Announces a finished save of the given cache file under the AudioCache SAVED action.
         */
        void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.sampledev.djremixaw.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampledev.djremixaw.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Receives AudioCacheLoader results. A plain LOADED for the current file makes the registered
     * map current; a LOADED with MERGE_AND_DELETE folds another file into the current cache and
     * removes that file. Merge-and-delete results never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.djremixaw.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djremixaw.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.djremixaw.extra.MERGE_AND_DELETE", false);
                    boolean handled = false;
                    // Merge case, with current "b" and loaded "a": the map registered as "a"
                    // absorbs the entries of "b", becomes current, and is registered as "b"; then
                    // the file for "a" is deleted, flagged not found and dropped from the
                    // registry.
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCache(filename);
                            // If no map is registered under the loaded name, nothing is merged and
                            // no LOADED is broadcast.
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusCallback;

                                    if (map != currentCache && currentCache != null) {
                                        map.merge(currentCache);
                                    }

                                    currentCache = map;
                                    // With no current name selected, registerCache ignores the
                                    // empty key and the merged map is left unregistered.
                                    registerCache(currentFileName, currentCache);
                                }

                                // The merged-in file sits in the app's private files dir; it is
                                // deleted in the background, with the result ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new AudioCacheServiceDeleteCallback(AudioCacheService.this, path));
                                    task.execute(path);
                                }

                                // Flagging the name makes later mergeAndDeleteCache calls skip it,
                                // so the same file is not merged twice.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                handled = true;
                            }
                        }

                        if (handled) {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // openCache finds the registered map and, if it differs from the current
                        // one, merges the current entries into it before making it current.
                        openCache(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after the map is in place, so a repeated request during the
                        // load was dropped rather than starting a second load.
                        loadingFileName = "";
                    }
                }
            } else if ("com.sampledev.djremixaw.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djremixaw.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.sampledev.djremixaw.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djremixaw.extra.FILENAME");
                // A missing merge source is only flagged, so mergeAndDeleteCache will not try it
                // again; no error is broadcast.
                if (intent.getBooleanExtra("com.sampledev.djremixaw.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.sampledev.djremixaw.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.djremixaw.extra.FILENAME");
                // Errors while loading a merge source are ignored; only a failed load of the file
                // in loadingFileName is reported.
                if (!intent.getBooleanExtra("com.sampledev.djremixaw.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
