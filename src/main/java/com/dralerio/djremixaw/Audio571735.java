package com.dralerio.djremixaw;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio571735 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnContextMenuListener, AudioListAdapter.OnItemClickListener {
    private static boolean initialized;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the service
     * disconnects. onStart binds the cache service only while it is false, and cacheService itself
     * keeps its reference after a disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * -1 means the app-name resource has not been looked up yet. onCreate resolves it once, and
     * both share handlers use it to build the fallback text when there is no track text to share.
     */
    int appNameResId = -1;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the last service object after onStop has unbound. It is null before the first
     * connection, and the idle UI state is shown while it is null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheControl cacheClient;
    /**
     * Action code of a set-as-sound request that is waiting on a dialog, the write-settings screen
     * or a permission prompt: 1 ringtone, 2 notification, 3 alarm. It pairs with pendingTrackIndex
     * (the row), and -1 in both means nothing is waiting; every result path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved and restored across recreation, and refreshPlaybackUi and the stopped-state handling
     * compare it with the no-track string to decide whether a new title may replace it.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused for every later mode message.
     */
    private Toast statusToast = null;
    /**
     * Starting tint for the transport controls and enabled mode icons; applyThemeColors replaces
     * it, once from onCreate and again whenever onToolbarSwatchReady reports a theme color.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors first
     * copies the active tint into it and then derives it from the toolbar background when the
     * toolbar theme attribute is set.
     */
    private int inactiveIconColor = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack
     * binds again when it finds it false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These five switches start true and are not reassigned in this class. The first four gate
     * both adding a context-menu group in onCreateItemContextMenu and acting on that group in
     * onContextItemSelected; shareMenuEnabled decides whether the toolbar share action is kept or
     * removed.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Looked up again by every refreshPlaybackUi and set to null in onStop, so a view from before
     * the stop is not updated by later broadcasts until the next refresh finds it again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null, and a null value makes the next
     * refreshPlaybackUi rewrite the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager:
     * onStart creates and registers it only when null, and onStop unregisters it and sets it back
     * to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Visibility the next blink tick applies: true shows the elapsed time, false hides it, and the
     * tick flips it after each change.
     */
    private boolean titleBlinkState = false;
    /**
     * While paused, toggles the elapsed-time view between VISIBLE and INVISIBLE. INVISIBLE
     * keeps its space, so the row does not shift. stopTitleBlink always leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view is found lazily by setCurrentTimeText, so until the first time text
            // has been written the ticks change nothing.
            if (Audio571735.this.currentTimeView != null) {
                Audio571735.this.currentTimeView.setVisibility(Audio571735.this.titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                Audio571735.this.titleBlinkState = !Audio571735.this.titleBlinkState;
            }
        }
    });
    /**
     * Built on the main thread together with the activity, so posted work runs on that thread; it
     * defers dialog changes out of onPrepareDialog and out of the info-task callbacks.
     */
    private final Handler mainHandler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color for the transport bar, stored only when onToolbarSwatchReady receives a
     * swatch other than -1.
     */
    private int toolbarSwatchColor;
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * The reconcile task started on each cache-service connection; onStop cancels it and clears
     * the field so a finished or cancelled task is not cancelled twice.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState also reads its scroll view to keep the reading
     * position.
     */
    private View trackInfoView;
    /**
     * These fields hold the text the track-info dialog shows. The tag or stream callbacks fill
     * them just before showDialog(2), onSaveInstanceState saves them and onCreate restores them,
     * so a dialog rebuilt after rotation shows the same content; an empty or null field hides its
     * whole section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. The context menu
     * sets it before showDialog(3) and every fetch outcome clears it; found again in saved state,
     * it makes onCreate request the playlist with a maximum age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; the fetch callbacks set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error. isNewUrl compares
     * against it, so asking again for that same stream opens the dialog with empty metadata
     * instead of fetching again; the value also survives recreation through the saved state.
     */
    volatile String lastInfoUrl;
    private int displayRotation = -1;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager.
     * Then the list is loaded or expanded through that service, reloaded in onRestart and saved in
     * onStop; otherwise onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once,
     * either by the player connection when a playlist already exists or by updateRecycler once
     * both list and service are known, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu exists or when the action
     * was removed, in which case a spinner request is remembered in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until it is confirmed or cancelled. When it is
     * set at recreation, onCreate loads the playlist with a maximum age of 0, and
     * onSaveInstanceState stores the dialog's scroll offset while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows and edits. It can be the same object the playback service holds,
     * either adopted from the service on connection or handed to it through setPlaylist, so index
     * and mode changes made here can reach the service directly.
     */
    private Playlist playlist;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is this app's LocalBinder and its serviceRef yields the service object;
            // the checks below allow for a null result.
            Audio571735.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio571735.this.serviceBound = true;
            // The bar first shows whatever the service is already doing, before the two lists are
            // reconciled below.
            Audio571735.this.refreshPlaybackUi();
            if (Audio571735.this.audioService != null && Audio571735.this.isPlayingCurrentPlaylist() && Audio571735.this.audioService.getState() == AudioService.State.Paused) {
                Audio571735.this.startTitleBlink();
            }
            // Reconciles the lists. A non-empty service list that isSamePlaylist with ours is
            // adopted as our object, so both share the current index and state; a non-empty
            // different list is left alone; no list or an empty one makes the service take ours.
            if (Audio571735.this.playlist != null && Audio571735.this.audioService != null) {
                final Playlist servicePlaylist = Audio571735.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio571735.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio571735.this.playlist = servicePlaylist;
                        // startPosition 0 and no resume mean that the next play from this screen
                        // starts its track at the beginning instead of at a remembered position.
                        Audio571735.this.audioService.startPosition = 0;
                        Audio571735.this.audioService.setResumePlayback(false);
                        // The adapter can still be absent when the playlist came from the manager
                        // and updateRecycler has not run yet.
                        final AudioListAdapter adapter = (AudioListAdapter) Audio571735.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio571735.this.audioService.setPlaylist(Audio571735.this.playlist);
                    Audio571735.this.audioService.startPosition = 0;
                    Audio571735.this.audioService.setResumePlayback(false);
                }
                // Auto-play is done here only when a playlist already existed at connection time;
                // an explicit launch index wins over the play-first-track flag, and both are
                // cleared after use so a later reconnect does not play again.
                if (Audio571735.this.autoPlayTrackIndex >= 0) {
                    Audio571735.this.playTrack(Audio571735.this.autoPlayTrackIndex);
                    Audio571735.this.autoPlayTrackIndex = -1;
                    Audio571735.this.autoPlayPending = false;
                }
                else if (Audio571735.this.autoPlayPending) {
                    Audio571735.this.playTrack(0);
                    Audio571735.this.autoPlayPending = false;
                }
            }
            // Runs on every connection, with or without a playlist, so the indicators match what
            // getShuffleMode and getRepeatMode report.
            Audio571735.this.updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Audio571735.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio571735.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio571735.this.cacheServiceBound = true;
            // mergeAndDeleteCache runs on the shared cache file before selectCache picks this
            // screen's file, and the reconcile task starts only after both calls, so it reads
            // entries from the selected cache.
            Audio571735.this.cacheService.mergeAndDeleteCache("audio_cache.dat");
            Audio571735.this.cacheService.selectCache("Audio571735_cache.dat");
            // A new task per connection; keeping it in the field lets onStop cancel it.
            Audio571735.this.cacheTask = new CacheSyncTask();
            Audio571735.this.cacheTask.activity = Audio571735.this;
            Audio571735.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio571735.this.cacheServiceBound = false;
            Audio571735.this.cacheClient = null;
        }
    };
    /**
     * Polls the service once a second. It posts itself again only while the service reports
     * playing, so a pause or stop ends the loop and refreshPlaybackUi starts it again. A position
     * of -1 goes to the seek bar, which clamps it to 0, and the time text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio571735.this.audioService != null && Audio571735.this.seekBar != null) {
                final int position = Audio571735.this.audioService.getPosition();
                if (position != -1) {
                    Audio571735.this.seekBar.setProgress(position);
                    Audio571735.this.setCurrentTimeText(TimeUtils.formatTime(position));
                }
                else {
                    Audio571735.this.seekBar.setProgress(position);
                    Audio571735.this.setCurrentTimeText("0:00");
                }
                if (Audio571735.this.audioService.isPlaying()) {
                    Audio571735.this.seekBar.postDelayed(Audio571735.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means none was found, so the transport bar keeps its layout background; the
     * theme color goes on to applyThemeColors either way, where -1 again means derive the tints
     * from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            final LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyThemeColors(themeColor);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // -1 means no auto-play was requested; any other value read from the intent ends up in
        // autoPlayTrackIndex.
        int launchTrackIndex = -1;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio571735_activity_title);
        // On first creation this id finds the ViewStub; after inflate() the stub is replaced in
        // the view hierarchy by the inflated controls layout.
        final ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updateControlButtons switches them often.
        // Every control is optional in the layout, so each lookup is null-checked before this
        // activity becomes its click listener.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so it can skip re-measuring itself
        // when the adapter reports changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getNameResId(this);
        }
        // Becomes true when a track-info fetch was in progress at the save, which makes the load
        // below pass a maximum age of 0.
        boolean shouldLoadPlaylist = false;
        // Keys match those written in onSaveInstanceState; a missing key reads as null, false or
        // 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                shouldLoadPlaylist = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Writing the restored title at once avoids an empty title bar until the service
            // connects and refreshes it.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            launchTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayTrackIndex = launchTrackIndex;
        this.autoPlayPending = false;
        // If the playlist manager is already loading, no second request is sent; its result
        // broadcast reaches PlaylistManagerReceiver once onStart has registered it.
        if (!Audio571735_PlaylistManager.isLoading(this)) {
            // Expandable lists go through the manager, which answers with PLAYLIST_LOADED, or with
            // PLAYLIST_NOT_LOADED, which leads to an expansion; fixed lists are built below
            // without any service.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio571735_track_types, R.array.Audio571735_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is one day, or 0 while the info dialog is showing or a fetch was
                // pending.
                this.loadPlaylist((this.showingTrackInfo || shouldLoadPlaylist) ? 0L : Audio571735_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id, modes and owner class that expandPlaylist gives its
                // description, so both ways of creating the list carry the same id.
                expander.id = "Audio571735/playlist_1";
                final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio571735_track_files, R.array.Audio571735_track_titles, R.array.Audio571735_track_descriptions, R.array.Audio571735_track_types);
                trackExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Modes come from the saved preferences, so the list starts in the user's last
                // shuffle and repeat settings.
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                // Creates the adapter. The player service is usually not connected yet at this
                // point, so auto-play is left to the connection callback.
                this.updateRecycler();
            }
        }
        else {
            // On a fresh start the expandable and refresh flags are computed here; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = (this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio571735_track_types, R.array.Audio571735_track_files));
            }
            // Only an expansion shows the refresh spinner; a plain load in progress does not.
            if (Audio571735_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is stored in displayRotation.
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the tints from the toolbar theme; onToolbarSwatchReady
        // may apply them again later with a concrete color.
        this.applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start, so a preference changed elsewhere applies after returning to
        // this screen.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // onStart does not bind twice. BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and a player-type extra of 0, the same
            // player type every intent in this class sends.
            final Intent startIntent = new Intent("com.dralerio.djremixaw.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dralerio.djremixaw.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own connection, whose onServiceConnected selects
        // this screen's cache file and starts the reconcile task.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.sampledev.djremixaw.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // All three receivers go through LocalBroadcastManager, so they hear only broadcasts
            // sent inside this app's process. This one takes the five playback-service notices
            // handled by AudioServiceReceiver.
            final IntentFilter filter = new IntentFilter("com.dralerio.djremixaw.broadcast.STATE_CHANGED");
            filter.addAction("com.dralerio.djremixaw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dralerio.djremixaw.broadcast.POSITION_CHANGED");
            filter.addAction("com.dralerio.djremixaw.broadcast.TRACK_CHANGED");
            filter.addAction("com.dralerio.djremixaw.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Ringtone-service outcomes, success or error.
            final IntentFilter filter = new IntentFilter("com.dralerio.djremixaw.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dralerio.djremixaw.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // The five playlist-manager results, each handled in PlaylistManagerReceiver.
            final IntentFilter filter = new IntentFilter("com.dralerio.djremixaw.Audio571735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dralerio.djremixaw.Audio571735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dralerio.djremixaw.Audio571735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dralerio.djremixaw.Audio571735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dralerio.djremixaw.Audio571735.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // With audioService still null this shows the idle state: disabled seek bar, 0:00 for both
        // times and the no-track title.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen the manager's stored status is read again. EXPANDED triggers
        // another expansion, and SAVED triggers a load with the one-day limit.
        if (this.playlistExpandable) {
            AdManager.onRestart();
            final LoadStatus loadStatus = Audio571735_PlaylistManager.readStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (loadStatus == LoadStatus.SAVED) {
                this.loadPlaylist(Audio571735_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row and the list's state are written on each pause, so
        // restoreListScroll can return to the same row after a reload.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes the current list and its modes through the manager, unless a save is already in
        // progress.
        if (this.playlistExpandable && !Audio571735_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // cancel(true) may interrupt the worker; the loop also checks isCancelled between tracks,
        // and a cancelled AsyncTask delivers onCancelled instead of onPostExecute, so no redraw
        // follows.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also resets bindRequested, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these views makes the next refresh and title update look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // The player connection made again at the next start resumes a paused session's blink.
        this.stopTitleBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Stops a running info fetch and drops the pending item before the activity goes away, so
        // the fetch is not left running for this instance.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated for a configuration change; onPause
        // clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share entry is forced into the toolbar with its own icon; otherwise
        // it is removed from the inflated menu.
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only when needRefreshAction is set. A spinner requested before
        // the menu existed is started now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs before each display of the menu, so the checked radio entries match the current
        // modes, for example ONE_TRACK checks repeat_mode_single and SHUFFLE checks
        // shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                final Playlist.ShuffleMode currentShuffleMode = this.getShuffleMode();
                item = modeMenu.findItem((currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
                final int itemId;
                switch (currentRepeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // true means handled here; any item left false is also offered to the superclass.
        boolean foundMenuItem;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                foundMenuItem = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                foundMenuItem = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries act only when a playlist exists; without one the item falls
                // through to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    foundMenuItem = true;
                    break;
                }
                foundMenuItem = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    foundMenuItem = true;
                    break;
                }
                foundMenuItem = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    foundMenuItem = true;
                    break;
                }
                foundMenuItem = false;
                break;
            }
            case R.id.goto_current_track: {
                // Puts the current row at the top of the list with no offset; with no playlist or
                // no current index (-1) a toast is shown instead.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                foundMenuItem = true;
                break;
            }
            case R.id.stop: {
                // Stop is sent as a started-service intent with the service's own stop action;
                // nothing happens when the service was never connected.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                foundMenuItem = true;
                break;
            }
            case R.id.share: {
                // Share text is built in order of preference: the service's now-playing text plus
                // the current item's shareable URI, then this list's current item, then the app
                // name. Example: now-playing Song A and a shareable URI give the listening_to text
                // for Song A, a space and the URI.
                String trackName = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no-track placeholder is treated the same as no text, so it is never
                    // shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        trackName = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackName = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    trackName = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                this.startActivity(sendIntent);
                foundMenuItem = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, then starts an expansion and the spinner; the
                // outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
                this.saveListState();
                this.expandPlaylist();
                audioEventName();
                this.getActivityTitleForAnalytics();
                foundMenuItem = true;
                break;
            }
            default: {
                foundMenuItem = false;
                break;
            }
        }
        return foundMenuItem || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id carries the track position and the group id carries the action.
        // onCreateItemContextMenu adds groups 6 (info), 1 (ringtone), 2 (notification), 3 (alarm),
        // 4 (share) and 11 to 19 (downloads and playback), each with the row position as item id.
        // An id of -1 carries no position and goes straight to the superclass.
        final int menuPosition = item.getItemId();
        if (menuPosition != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 6: {
                    // Only records the item and opens the progress dialog; onPrepareDialog for id
                    // 3 starts the actual fetch.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            this.pendingInfoItem = audioItem;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    // Setting a sound takes two grants in order: system write-settings access on
                    // API 23 and later, then the storage permission; handleStoragePermission
                    // performs the set once both are in place.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(1, menuPosition);
                        }
                        else {
                            this.requestWriteSettingsAccess(1, menuPosition);
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(2, menuPosition);
                        }
                        else {
                            this.requestWriteSettingsAccess(2, menuPosition);
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(3, menuPosition);
                        }
                        else {
                            this.requestWriteSettingsAccess(3, menuPosition);
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.shareAllowed) {
                        // Shares this row's item rather than the playing one; without a playlist
                        // or item a toast is shown and nothing is sent.
                        Intent sendIntent = null;
                        String shareString = "";
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(menuPosition);
                            if (audioItem != null) {
                                shareString = this.formatNowPlaying(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                        break;
                    }
                    break;
                }
                case 11: {
                    // Download-and-play applies only to remote, non-live items. The cache service
                    // receives a PendingIntent for playing this row in the player service,
                    // together with the playlist id, the manager prefix, an optional title and a
                    // second PendingIntent that loads the saved playlist file.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents with the same request code and
                            // an equal intent are matched as one and extras are not part of that
                            // comparison, so a fixed code could reuse an earlier play request.
                            final int nextPlayRequestCode = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.dralerio.djremixaw.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dralerio.djremixaw.extra.TRACK_INDEX", menuPosition);
                            playIntent.putExtra("com.dralerio.djremixaw.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.dralerio.djremixaw.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.dralerio.djremixaw.extra.PLAYLIST_MANAGER_PREFIX", Audio571735_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dralerio.djremixaw.extra.TITLE", title);
                            }
                            // The load intent targets the same JSON file this screen loads and
                            // saves, so the player side can rebuild this list.
                            final Intent loadIntent = Audio571735_PlaylistManager.createLoadIntent(this, "Audio571735_playlist.json");
                            final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.dralerio.djremixaw.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            final PendingIntent clickPendingIntent = PendingIntent.getService(this, nextPlayRequestCode, playIntent, 0);
                            if (clickPendingIntent != null) {
                                // With the cache service bound the call is direct; otherwise the
                                // same request is sent as a started-service intent carrying the
                                // URI, the auto-play flag and the play PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, clickPendingIntent);
                                }
                                else {
                                    final Intent download = new Intent("com.sampledev.djremixaw.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.sampledev.djremixaw.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.sampledev.djremixaw.extra.AUTOPLAY", true);
                                    download.putExtra("com.sampledev.djremixaw.extra.AUTOPLAY_INTENT", clickPendingIntent);
                                    this.startService(download);
                                }
                                audioEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                    }
                    break;
                }
                case 18: {
                    // Restart: if this row is the service's current track, playback seeks to 0 and
                    // the stored progress is reset; for any other row only the stored progress is
                    // reset, and without the cache service nothing happens and the rows are not
                    // redrawn.
                    if (this.audioService != null && this.playlist != null) {
                        final boolean isPlayingAndThisTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuPosition);
                        if (isPlayingAndThisTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(menuPosition), 0);
                            }
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(menuPosition), 0);
                        }
                        else {
                            break;
                        }
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Plays this row the same way a row tap does.
                    this.playTrack(menuPosition);
                    audioEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 17: {
                    // Stop and pause act only on the row that is the service's current track of
                    // this list; for any other row the item is consumed without effect.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 12: {
                    // Download only: the same remote, non-live rule as download-and-play, sent
                    // without an auto-play request.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                final Intent download = new Intent("com.sampledev.djremixaw.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.sampledev.djremixaw.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.sampledev.djremixaw.extra.AUTOPLAY", false);
                                this.startService(download);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no started-service path for it.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    // Delete removes the cached copy through the bound service or, when not bound,
                    // through a DELETE intent with the item's URI.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                final Intent delete = new Intent("com.sampledev.djremixaw.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.sampledev.djremixaw.extra.FROM_URI", audioItem.uri);
                                this.startService(delete);
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                default: {
                    // Unknown groups return whatever the superclass decides; every group handled
                    // above reports true, even when its checks made it do nothing.
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // The item is stored only while a fetch is running; finding it on restore triggers a
        // zero-age reload in onCreate.
        if (this.pendingInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        saveState.putString("LastBad7Html", this.lastInfoUrl);
        saveState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is not written and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", this.trackInfoTitle);
        saveState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        saveState.putString("TrackInfoArtist", this.trackInfoArtist);
        saveState.putString("TrackInfoYear", this.trackInfoYear);
        saveState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", this.trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        saveState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        saveState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle saveState) {
        super.onRestoreInstanceState(saveState);
    }

    // Shows the refresh progress now, or remembers to show it once the menu item exists.
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears progressWhenReady, so a menu created later does not start a spinner for work
        // that has already finished.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this list to the service and starts its current index, so a track
                // chosen with prev or next while idle is the one that plays; with no playlist the
                // index sent is 0.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    final int playTrackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dralerio.djremixaw.extra.TRACK_INDEX", playTrackIndex);
                    playIntent.putExtra("com.dralerio.djremixaw.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    audioEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this list, prev and next move the service; otherwise only
                // the local current index changes and the rows redraw to show the new selection,
                // without starting audio.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                final Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to read Audio571735_playlist.json. maxCacheAge is in milliseconds,
     * for example DEFAULT_MAX_AGE_MILLISECS (one day). PlaylistManagerReceiver handles the result
     * broadcasts.
     */
    private void loadPlaylist(final long maxCacheAge) {
        final Intent loadIntent = new Intent("com.dralerio.djremixaw.Audio571735.PlaylistManager.action.LOAD", null, this, Audio571735_PlaylistManager.class);
        loadIntent.putExtra("com.dralerio.djremixaw.PlaylistManager.extra.FILENAME", "Audio571735_playlist.json");
        loadIntent.putExtra("com.dralerio.djremixaw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        // Sent as a started-service intent; nothing here waits for the result, which comes back as
        // a manager broadcast.
        this.startService(loadIntent);
    }

    /**
     * Builds an empty playlist description with the fixed id, current modes and owner class and
     * puts it in the manager's static current-playlist slot before starting the service. The
     * manager gets the four resource arrays and the file name, SAVE_AFTER_EXPANDING asks it to
     * write the file as well, and the EXPANDED handler here does not save again.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.dralerio.djremixaw.Audio571735.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio571735_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio571735/playlist_1";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        final Playlist playlistSpec = expander.build();
        Audio571735_PlaylistManager.setCurrentPlaylist(playlistSpec);
        expandIntent.putExtra("com.dralerio.djremixaw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571735_track_files);
        expandIntent.putExtra("com.dralerio.djremixaw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571735_track_titles);
        expandIntent.putExtra("com.dralerio.djremixaw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571735_track_descriptions);
        expandIntent.putExtra("com.dralerio.djremixaw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571735_track_types);
        expandIntent.putExtra("com.dralerio.djremixaw.PlaylistManager.extra.FILENAME", "Audio571735_playlist.json");
        expandIntent.putExtra("com.dralerio.djremixaw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The spinner starts at once, or later in onCreateOptionsMenu once the refresh item
        // exists.
        this.startRefreshAnimation();
    }

    private void playTrack(final int trackIndex) {
        // The index is set on the local list first, so the service receives a list already
        // positioned on the chosen track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that index nothing is
        // started, although the local index has already moved.
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Resets any remembered start position so the chosen track plays from its beginning.
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.dralerio.djremixaw.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Clearing the cached title view makes the next refresh take the title from the
            // service.
            this.trackTitleView = null;
            // If the service is not bound, it is bound again with the play intent and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void savePlaylist() {
        // The list travels through the manager's static slot, not as an extra; the manager then
        // writes it to the JSON file.
        final Intent saveIntent = new Intent("com.dralerio.djremixaw.Audio571735.PlaylistManager.action.SAVE", null, this, Audio571735_PlaylistManager.class);
        saveIntent.putExtra("com.dralerio.djremixaw.PlaylistManager.extra.FILENAME", "Audio571735_playlist.json");
        Audio571735_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Hands a newly loaded playlist to the service, keeping the current track selected when it is the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Callers assign the new list to this.playlist before calling, so this compares
                // the service's list with the new one, and matching content leaves the index
                // alone. A different playlist makes the method return without handing anything
                // over.
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when its item is the track the service has;
                    // otherwise the new list is searched for that track by item, then by URI.
                    // Example: the playing track sat at index 4 before a refresh and the new list
                    // holds it at index 2, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before it is handed over.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no list at all, in which case the new list is
            // handed over without any index work.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void refreshPlaybackUi() {
        // Nothing changes when the layout has no seek bar. Otherwise there are two outcomes: the
        // service holds this list, so the bar is enabled and filled from the service, or it does
        // not, so everything is reset to the idle state and the rows are redrawn.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Without a loaded track the bar stays at 0 but remains enabled.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view has not been looked up, no text is
                    // set, or it shows the no-track placeholder, so an error message or a restored
                    // title is not overwritten on every refresh.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String timeString;
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeString = TimeUtils.formatTime(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    this.setCurrentTimeText(timeString);
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeUtils.formatTime(duration);
                    }
                    else {
                        timeString = "0:00";
                    }
                    this.setTotalTimeText(timeString);
                    // Starts the once-a-second progress loop only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on every refresh. Only changes made by the user's drag
                // seek the service, and only while it still holds this list; the elapsed-time text
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar bar, final int position, final boolean fromUser) {
                        if (fromUser && Audio571735.this.audioService != null) {
                            if (Audio571735.this.isPlayingCurrentPlaylist()) {
                                Audio571735.this.audioService.seekTo(position);
                            }
                            Audio571735.this.setCurrentTimeText(TimeUtils.formatTime(position));
                        }
                    }
                });
                // Pause shows only while the service plays and holds this list.
                this.updateControlButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updateControlButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        audioEventName();
        this.getActivityTitleForAnalytics();
    }

    private void updateRecycler() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, click listener and
        // context-menu listener; later calls only swap in the current playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio571735));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position saved by saveListState is applied after every list change.
        this.restoreListScroll();
        // Pending auto-play is consumed only once the service is known; without it the fields stay
        // set for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list, so
                // a track already playing or paused from this list is not restarted; the request
                // is dropped either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One private preferences file holds the REPEAT_MODE and PLAYLIST_MODE names written by
        // setRepeatMode and setShuffleMode.
        return this.getSharedPreferences("com.dralerio.djremixaw.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A saved value wins, and loadSavedRepeatMode falls back to OFF when nothing was stored;
        // the playlist, then the service, are asked only when no preferences object was returned.
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in the active tint; the setColorFilter call after the
        // switch decides the final tint.
        final ImageView icon = this.findViewById(R.id.indicator_repeat);
        if (icon != null) {
            final int color;
            switch (mode) {
                case OFF: {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = this.activeIconColor;
                    break;
                }
                default: {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String notificationText) {
        // The mode goes to the service, the local list, the indicator and the preferences, where
        // commit writes to disk before returning. Menu choices pass null text and so show no
        // toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            this.showToast(notificationText);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            // The default is SEQUENTIAL when nothing was stored; valueOf throws when the stored
            // name matches no ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            final int color;
            // SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL
            // resets the drawable and uses the inactive tint.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeIconColor;
                    break;
                }
                default: {
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String notificationText) {
        // The local list is reshuffled whenever shuffle is chosen, even if it was already on. The
        // service's list gets the same mode but is reshuffled only when isIdentical reports it
        // differs from the local list, so a list already shuffled through this.playlist is not
        // shuffled again.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean sameAsLocalPlaylist = this.playlist != null && servicePlaylist.isIdentical(this.playlist);
                if (!sameAsLocalPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            this.showToast(notificationText);
        }
    }

    /**
     * -1 from findFirstCompletelyVisibleItemPosition, for an empty list or a row taller than the
     * screen, is stored as 0. getPreferences is this activity's own private file, separate from
     * the audio preferences.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // restoreListScroll reads back only listIndex; playerState and currentTrack
                    // are stored alongside it.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The default 0 scrolls to the top when nothing was saved; scrollToPosition only
            // brings the row into view and does not pin it to the top.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a list that isSamePlaylist with this one, whether it is
        // playing, paused or stopped. Prev, next, the seek bar, the pause button and
        // AudioServiceReceiver use it to decide between driving the service and changing only the
        // local list.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void setTrackTitle(final String title) {
        // The text is recorded even when the view cannot be found, so later comparisons and the
        // saved state still see it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String currentTime) {
        // The view is looked up once and cached; the blinker and stopTitleBlink depend on this
        // field being set.
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(final String totalTime) {
        // Looked up once and cached like the other text views.
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Exactly one of play and pause is visible, and pause only while the service plays this list.
     * The hidden button is GONE, so the other takes its place.
     */
    private void updateControlButtons(final boolean playing) {
        final boolean shouldShowPauseButton = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (shouldShowPauseButton) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (shouldShowPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int toolbarThemeColor) {
        // -1 means derive the active tint from the toolbar theme's background as its foreground
        // color; without that theme attribute the active tint keeps its previous value. Any other
        // argument is used as the active tint itself.
        if (toolbarThemeColor == -1) {
            final int themeResId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, themeResId));
                this.activeIconColor = toolbarThemeColor;
            }
        }
        else {
            this.activeIconColor = toolbarThemeColor;
        }
        // The inactive tint starts as a copy of the active one and is then derived from the
        // toolbar background and the active tint when the theme attribute exists.
        this.inactiveIconColor = this.activeIconColor;
        final int themeResId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getBackgroundColor(this, themeResId), this.activeIconColor);
        }
        // Transport buttons, title and time texts take the active tint; shuffle and repeat start
        // in the inactive tint until updateModeIcons tints them by mode.
        final ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeIconColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeIconColor);
        }
        final ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeIconColor);
        }
    }

    private void startTitleBlink() {
        // The blinker toggles the elapsed-time view; it is started for a paused session of this
        // list and stopped by every other playback state.
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // The stop and the reset to VISIBLE happen only when the time view has been found; leaving
        // it visible means a stop during the hidden phase does not leave the time blank.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the text instead of queueing toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Invalid positions get an empty menu. Each group id added here is an action code that
        // onContextItemSelected switches on, with the row position as item id.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification and alarm entries do not.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The download and playback groups, each on the rows where its handler acts.
            if (audioItem != null) {
                // Without the bound cache service the checks below run on CacheItem.empty().
                final CacheItem cacheItem = (this.cacheService != null) ? this.cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                final boolean downloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
                // Download entries appear only for remote, non-live tracks that are neither cached
                // nor queued or downloading; cancel appears while queued or downloading, and
                // delete once cached.
                if (audioItem.isRemote() && !audioItem.type.isLiveStream() && !cacheItem.cached && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cacheItem.cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                // Pause replaces play only for the service's current track of this list while it
                // plays; stop needs that track not stopped; restart appears for that track or for
                // any track with a cache entry.
                final boolean isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                if (isCurrentTrack && this.audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack && !this.audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (isCurrentTrack || (this.cacheService != null && this.cacheService.hasCacheEntry(audioItem.uri))) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install time, so only later versions need
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony being
     * present, so the ringtone option is still offered then.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void handleStoragePermission(final int setActionCode, final int position) {
        // The request is remembered first because the dialog and permission results arrive later
        // in separate callbacks.
        this.pendingPermissionCode = setActionCode;
        this.pendingTrackIndex = position;
        // Not granted: if the system says an explanation is due, the rationale dialog asks first;
        // otherwise the prompt opens at once. The action code doubles as the request code, so
        // onRequestPermissionsResult can tell which sound type to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        // showPermissionDialog attaches this one listener to both buttons, and
                        // anything but OK drops the pending request.
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio571735.this.pendingPermissionCode = -1;
                                Audio571735.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio571735.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio571735.this.pendingPermissionCode);
                                break;
                            }
                            default: {
                                Audio571735.this.pendingPermissionCode = -1;
                                Audio571735.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio571735.this.pendingPermissionCode = -1;
                        Audio571735.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, setActionCode);
            }
        }
        else {
            // Action codes map to RingtoneManager types: 1 (ringtone) to TYPE_RINGTONE, 2
            // (notification) to TYPE_NOTIFICATION, and 3 (alarm) to TYPE_ALARM.
            switch (setActionCode) {
                case 1: {
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Already granted: the set happens now and the pending request is cleared.
            this.pendingPermissionCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsAccess(final int setActionCode, final int position) {
        // OK opens the system write-settings screen for this package with request code 50;
        // onActivityResult then rechecks canWriteSettings instead of reading the result code.
        this.pendingPermissionCode = setActionCode;
        this.pendingTrackIndex = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio571735.this.pendingPermissionCode = -1;
                        Audio571735.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.dralerio.djremixaw"));
                        Audio571735.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        Audio571735.this.pendingPermissionCode = -1;
                        Audio571735.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Audio571735.this.pendingPermissionCode = -1;
                Audio571735.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            // Access granted on the settings screen continues to the storage-permission step with
            // the stored action and row; anything else drops the request.
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1, 2 and 3 are the action codes that handleStoragePermission uses as request
        // codes. An empty grantResults sets nothing.
        switch (requestCode) {
            case 1: {
                // Alarm requests (code 3) map to TYPE_ALARM below, the same mapping as the direct
                // path.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and, for TYPE_RINGTONE only, a telephony radio. Each failure shows its own long toast.
     * Notification and alarm sounds are allowed without telephony.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The actual set runs in SetRingtoneService, which receives the item,
                            // the playlist folder and the RingtoneManager type; its outcome comes
                            // back as a RINGTONE_SET or ERROR broadcast.
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dralerio.djremixaw.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.dralerio.djremixaw.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneIntent.putExtra("com.dralerio.djremixaw.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(ringtoneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        final int resid;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resid = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resid = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resid = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resid);
    }

    private boolean isNewUrl(final String url) {
        // A null URL is never new; any other counts as new unless it equals the last failed stream
        // URI.
        return url != null && !url.equals(this.lastInfoUrl);
    }

    private boolean isCacheFileAvailable(final String cacheFileName) {
        // Called from CacheSyncTask's worker thread; true only with a bound cache service, a
        // non-empty file name and an existing file of that name in the service's cache directory.
        return this.cacheService != null && cacheFileName != null && cacheFileName.length() > 0 && new File(this.cacheService.getCacheDirectory(), cacheFileName).exists();
    }

    private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Clears the running fetch and pending item at once, then posts the dialog work to the
        // main thread so it runs after the current onPrepareDialog or callback has returned.
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio571735.this.removeDialog(3);
                    // With no stream data the dialog shows only the item's title and description.
                    // Otherwise the title gets two line separators and the current song, for
                    // example item title, blank line, song name, and the status block lists online
                    // or offline, current and unique listeners, peak, maximum and bitrate on five
                    // lines.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio571735.this.trackInfoTitle = audioItem.title;
                        Audio571735.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSep = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Audio571735.this.trackInfoTitle = audioItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        }
                        else {
                            Audio571735.this.trackInfoTitle = audioItem.title;
                        }
                        Audio571735.this.trackInfoShoutcast = Audio571735.this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Audio571735.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep + Audio571735.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSep + Audio571735.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSep + Audio571735.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are always empty for streams, so onPrepareDialog
                    // hides those sections.
                    Audio571735.this.trackInfoArtist = "";
                    Audio571735.this.trackInfoAlbum = "";
                    Audio571735.this.trackInfoYear = "";
                    Audio571735.this.trackInfoDescription = audioItem.description;
                    Audio571735.this.trackInfoScrollY = 0;
                    Audio571735.this.showingTrackInfo = true;
                    Audio571735.this.showDialog(2);
                    Audio571735.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio571735_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return Audio571735.parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String audioEventName() {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private String formatNowPlaying(final AudioItem audioItem) {
        // Appends album, artist and year in that order inside parentheses, comma-separated,
        // skipping empty ones, then a space and the URI when it is shareable. Example: title
        // Intro, album Live, no artist, year 1999 gives Intro (Live, 1999). Without a title the
        // URI alone is used, and the result is always wrapped in the listening_to string.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && (title.length() > 0)) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean addAlbum = album != null && (album.length() > 0);
                final boolean addArtist = artist != null && (artist.length() > 0);
                final boolean addYear = year != null && (year.length() > 0);
                if (addAlbum || addArtist || addYear) {
                    title += " (";
                    if (addAlbum) {
                        title += album;
                        if (addArtist) {
                            title = title + ", " + artist;
                        }
                        if (addYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (addArtist) {
                        title += artist;
                        if (addYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (addYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every display of a managed dialog. For id 2 it copies the stored fields into
        // the content view; for id 3 it starts the fetch for pendingInfoItem.
        switch (id) {
            case 2: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleView.setText(this.trackInfoTitle);
                        }
                        else {
                            // An empty title shows the no-title string instead of a blank line.
                            titleView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (heading, divider and text) is VISIBLE only when
                    // its text is non-empty and GONE otherwise, so empty fields leave no gap.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    final View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    final View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionLabel = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out,
                            // when the scroll range is known; only a shown description restores
                            // it.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio571735.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem audioItem = this.pendingInfoItem;
                // A live stream is fetched for metadata unless its URI failed last time; other
                // items are read for tags, from an asset file descriptor or from the URI.
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewUrl(audioItem.uri)) {
                            this.pendingInfoItem = audioItem;
                            // Both outcomes open the info dialog; an error also records the URI so
                            // the next request for that stream skips the fetch.
                            final ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onInfoReceived(final ShoutcastInfo shoutcastInfo) {
                                    Audio571735.this.showTrackInfoDialog(audioItem, shoutcastInfo);
                                }

                                @Override
                                public void onError() {
                                    Audio571735.this.lastInfoUrl = audioItem.uri;
                                    Audio571735.this.showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                                }
                            };
                            final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            this.infoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            this.showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        this.pendingInfoItem = audioItem;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTagsRead(final String title, final String album, final String artist, final String year) {
                                Audio571735.this.infoTask = null;
                                Audio571735.this.pendingInfoItem = null;
                                Audio571735.this.removeDialog(3);
                                // The tag title wins when non-empty; missing album, artist or year
                                // stay null and their sections are hidden.
                                Audio571735.this.trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                Audio571735.this.trackInfoAlbum = album;
                                Audio571735.this.trackInfoArtist = artist;
                                Audio571735.this.trackInfoYear = year;
                                Audio571735.this.trackInfoShoutcast = "";
                                Audio571735.this.trackInfoDescription = audioItem.description;
                                Audio571735.this.trackInfoScrollY = 0;
                                Audio571735.this.showingTrackInfo = true;
                                Audio571735.this.showDialog(2);
                            }

                            @Override
                            public void onError() {
                                Audio571735.this.infoTask = null;
                                Audio571735.this.pendingInfoItem = null;
                                Audio571735.this.removeDialog(3);
                                Toast.makeText(Audio571735.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        if (audioItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            this.infoTask = task;
                            try {
                                // Assets live under the playlist folder when one is set, for
                                // example folder tracks and file a.mp3 give tracks/a.mp3.
                                String fileName = audioItem.uri;
                                final String folderName = this.playlist.folder;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + '/' + fileName;
                                }
                                task.execute(this.getAssets().openFd(fileName));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingInfoItem = null;
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio571735.this.removeDialog(3);
                                            Toast.makeText(Audio571735.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final RemoteInfoTask task = new RemoteInfoTask(callback);
                            this.infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else if (this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio571735.this.removeDialog(3);
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog is created once with its view and then reused, onPrepareDialog
            // refilling it each time; confirming or cancelling ends showingTrackInfo.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int button) {
                        Audio571735.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio571735.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                // The progress dialog is removed by removeDialog after each fetch, so a new one is
                // created per request; cancelling it while a task runs cancels the task.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Audio571735.this.infoTask != null) {
                            Audio571735.this.infoTask.cancel(true);
                            Audio571735.this.infoTask = null;
                            Audio571735.this.pendingInfoItem = null;
                            Audio571735.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    private void showPermissionDialog(final String permissionRationaleMessage, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, and the cancel listener covers dismissal by back
        // press, so each way out of the dialog reaches a handler.
        new AlertDialog.Builder(this).setMessage(permissionRationaleMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * MEDIA_MOUNTED means readable and writable storage; read-only
     * media fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static {
        // Runs once at class load; the checker it creates serves isParentReachable for every
        // instance.
        Audio571735.initialized = true;
        Audio571735.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Reconciles each track's cache entry with the files on disk and the player state on a worker
     * thread, and reports through its result whether any row may look different. It reads the
     * activity's fields directly, so the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio571735 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean notify = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Both flags are read once per run, not per track.
                final boolean networkAvailable = ConnectivityUtils.isAvailable();
                final boolean autoDownload = ConnectivityUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean playingCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list an empty item is used, so no track of
                    // this list counts as current.
                    final AudioItem currentItem = playingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = this.activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        final AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String uriString = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.matches(currentItem);
                            // A cached flag is cleared unless the network is available and the
                            // file exists; an entry marked DOWNLOADED but not flagged is flagged
                            // when both hold and reset to NONE otherwise.
                            if (this.activity.cacheService.hasCacheEntry(uriString)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uriString);
                                if (cacheItem.cached) {
                                    if (!(networkAvailable && this.activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uriString, false);
                                        notify = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (networkAvailable && this.activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uriString, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uriString, CacheItem.Status.NONE);
                                    }
                                    notify = true;
                                }
                                // The status comes from the snapshot taken before the updates
                                // above. A queued remote, non-live track starts downloading when
                                // downloads are allowed; a track still marked playing or streaming
                                // that is not the current one of this list is set to STOPPED.
                                final CacheItem.Status cacheStatus = cacheItem.status;
                                if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) && (!playingCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setItemStatus(uriString, CacheItem.Status.STOPPED);
                                    notify = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it as it is.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uriString, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uriString, CacheItem.Status.PLAYING);
                                    }
                                    notify = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uriString, CacheItem.Status.PAUSED);
                                    notify = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks run, and play states are left
                    // untouched.
                    final int trackCount = this.activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        final AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String uriString = audioItem.uri;
                            if (this.activity.cacheService.hasCacheEntry(uriString)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uriString);
                                if (cacheItem.cached) {
                                    if (!(networkAvailable && this.activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uriString, false);
                                        notify = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (networkAvailable && this.activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uriString, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uriString, CacheItem.Status.NONE);
                                    }
                                    notify = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null && this.activity.cacheService == null) {}
            // Boxed into a Boolean for onPostExecute.
            return notify;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Rows redraw only when something changed and the task was not cancelled.
            final Boolean notify = (Boolean) result;
            if (!this.isCancelled() && notify && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this list, so playback of another
            // list does not touch this bar.
            if (Audio571735.this.isPlayingCurrentPlaylist()) {
                if ("com.dralerio.djremixaw.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.dralerio.djremixaw.extra.STATE");
                    intent.getIntExtra("com.dralerio.djremixaw.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no state.
                    switch (AudioService.State.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, resets progress to 0
                        // and stops blinking; Playing refreshes everything; Paused shows play and
                        // starts blinking; Stopped resets progress, shows play and clears a real
                        // title.
                        case Preparing: {
                            if (Audio571735.this.audioService != null) {
                                Audio571735.this.setTrackTitle(Audio571735.this.audioService.getNowPlayingText());
                            }
                            Audio571735.this.updateControlButtons(true);
                            Audio571735.this.stopTitleBlink();
                            if (Audio571735.this.seekBar != null) {
                                Audio571735.this.seekBar.setProgress(0);
                            }
                            Audio571735.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            Audio571735.this.refreshPlaybackUi();
                            Audio571735.this.updateControlButtons(true);
                            Audio571735.this.stopTitleBlink();
                            break;
                        }
                        case Paused: {
                            Audio571735.this.updateControlButtons(false);
                            Audio571735.this.startTitleBlink();
                            break;
                        }
                        case Stopped: {
                            if (Audio571735.this.seekBar == null) {
                                Audio571735.this.seekBar = Audio571735.this.findViewById(R.id.seekbar);
                            }
                            if (Audio571735.this.seekBar != null) {
                                Audio571735.this.seekBar.setProgress(0);
                            }
                            Audio571735.this.setCurrentTimeText("0:00");
                            Audio571735.this.updateControlButtons(false);
                            Audio571735.this.stopTitleBlink();
                            if (Audio571735.this.statusText != null && !Audio571735.this.statusText.equals(Audio571735.this.getString(R.string.no_track))) {
                                Audio571735.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows redraw after every state change so each row's playback state follows.
                    final RecyclerView.Adapter adapter = Audio571735.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dralerio.djremixaw.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio571735.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        final int position = intent.getIntExtra("com.dralerio.djremixaw.extra.SEEK_POSITION", 0);
                        Audio571735.this.seekBar.setProgress(position);
                        Audio571735.this.setCurrentTimeText(TimeUtils.formatTime(position));
                    }
                }
                else if ("com.dralerio.djremixaw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.dralerio.djremixaw.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder; while stopped, a real title
                    // that is still showing is replaced by an empty one instead of the new text.
                    if (title == null || title.length() == 0) {
                        title = Audio571735.this.getString(R.string.no_track);
                    }
                    else if (Audio571735.this.audioService != null && Audio571735.this.audioService.getState() == AudioService.State.Stopped && Audio571735.this.statusText != null && !Audio571735.this.statusText.equals(Audio571735.this.getString(R.string.no_track))) {
                        title = "";
                    }
                    Audio571735.this.setTrackTitle(title);
                }
                else if ("com.dralerio.djremixaw.broadcast.TRACK_CHANGED".equals(action)) {}
                else if ("com.dralerio.djremixaw.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.dralerio.djremixaw.extra.ERROR_MESSAGE");
                    // Error messages replace the title; a null message changes nothing.
                    if (message != null) {
                        Audio571735.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dralerio.djremixaw.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.dralerio.djremixaw.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dralerio.djremixaw.Audio571735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it refers to the old list: true
                // when the service has no list or holds the old one.
                final boolean playingList = Audio571735.this.audioService != null && (Audio571735.this.audioService.getPlaylist() == null || Audio571735.this.audioService.getPlaylist().isSamePlaylist(Audio571735.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio571735.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio571735.this.getShuffleMode();
                // The manager returns the loaded list through its static slot; the saved modes
                // override whatever the file held.
                final Playlist loadedPlaylist = Audio571735_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio571735.this.playlist = loadedPlaylist;
                    Audio571735.this.playlist.repeatMode = repeatMode;
                    Audio571735.this.playlist.shuffleMode = shuffleMode;
                    Audio571735.this.syncServicePlaylist(Audio571735.this.playlist);
                    Audio571735.this.updateRecycler();
                    Audio571735.this.updateModeIcons();
                    // Saving writes the list back with the modes just applied.
                    Audio571735.this.savePlaylist();
                    // The service is given the new list as well when it had no list or held the
                    // old one.
                    if (playingList) {
                        Audio571735.this.audioService.setPlaylist(Audio571735.this.playlist);
                        Audio571735.this.audioService.startPosition = 0;
                    }
                    Audio571735.this.refreshPlaybackUi();
                    if (Audio571735.this.audioService != null && Audio571735.this.isPlayingCurrentPlaylist() && Audio571735.this.audioService.getState() == AudioService.State.Paused) {
                        Audio571735.this.startTitleBlink();
                    }
                }
            }
            else if ("com.dralerio.djremixaw.Audio571735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                Audio571735.this.expandPlaylist();
            }
            else if ("com.dralerio.djremixaw.Audio571735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that the manager has already saved the file and the
                // spinner is stopped even when no list came back.
                final boolean playingList = Audio571735.this.audioService != null && (Audio571735.this.audioService.getPlaylist() == null || Audio571735.this.audioService.getPlaylist().isSamePlaylist(Audio571735.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio571735.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio571735.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio571735_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio571735.this.playlist = expandedPlaylist;
                    Audio571735.this.playlist.repeatMode = repeatMode;
                    Audio571735.this.playlist.shuffleMode = shuffleMode;
                    Audio571735.this.syncServicePlaylist(Audio571735.this.playlist);
                    Audio571735.this.updateRecycler();
                    Audio571735.this.updateModeIcons();
                    if (playingList) {
                        Audio571735.this.audioService.setPlaylist(Audio571735.this.playlist);
                        Audio571735.this.audioService.startPosition = 0;
                    }
                }
                Audio571735.this.stopRefreshAnimation();
            }
            else if ("com.dralerio.djremixaw.Audio571735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.dralerio.djremixaw.Audio571735.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.dralerio.djremixaw.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status names no LoadStatus constant. Only an expansion
                    // error stops the spinner; other errors change nothing here.
                    final LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING: {
                            Audio571735.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
