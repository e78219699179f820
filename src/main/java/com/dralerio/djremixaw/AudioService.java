/*
 * Plays a playlist's tracks from start intents. onStartCommand maps PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT onto play, startTrack and stop. The MediaPlayer callbacks carry the chain on:
 * onPrepared starts playback, onCompletion asks the list for the next track, and onError goes to
 * fail. A PLAY naming a list the service lacks is parked in the pending fields until a manager's
 * static callback delivers that list, which is then handled on the service's handler. setState
 * writes every change into the held playlist and broadcasts it locally.
 */
package com.dralerio.djremixaw;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a started and bound service that plays the tracks of its playlist through
 * MediaPlayer (assets under the list's folder, remote uris streamed) and tells its state,
 * now-playing text, seek position, track changes and errors by local broadcasts. At a track's end
 * it moves on by the list's repeat mode.
 */
public class AudioService
        extends Service
        implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as
     * started, and only then do position, duration and seek reach the player.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Start-intent actions. They are private, so callers obtain them through the get…Action
     * methods below.
     */
    private static final String ACTION_PLAY = "com.dralerio.djremixaw.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dralerio.djremixaw.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dralerio.djremixaw.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dralerio.djremixaw.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dralerio.djremixaw.audio.action.NEXT";
    /**
     * Extras read from PLAY intents (player type, track index, list id, load intent) or written
     * into the broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dralerio.djremixaw.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dralerio.djremixaw.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.dralerio.djremixaw.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dralerio.djremixaw.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.dralerio.djremixaw.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.dralerio.djremixaw.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dralerio.djremixaw.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.dralerio.djremixaw.extra.ERROR_MESSAGE";
    /**
     * Local broadcast actions. broadcast() adds CATEGORY_DEFAULT to each one before sending.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.dralerio.djremixaw.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dralerio.djremixaw.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dralerio.djremixaw.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dralerio.djremixaw.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dralerio.djremixaw.broadcast.ERROR";

    /**
     * The running service, for the playlist managers' static calls from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds; used once, then 0 again.
     */
    public int startPosition;
    /**
     * While true, a PLAY for the paused current track resumes it instead of starting it over; each
     * PLAY sets it back to true.
     */
    private boolean resumePlayback = true;
    /**
     * Shared with whoever else holds the same object: setState, setRepeatMode, and the index moves
     * in startTrack all write into it.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Copied from each PLAY intent, defaulting to 0, and echoed in every state broadcast.
     */
    private int playerType;
    private MediaPlayer player;
    /**
     * A PLAY for a list this service does not hold waits here until a manager hands it that list.
     */
    private String pendingPlaylistId;
    /**
     * The parked PLAY's index. It is -1 when the intent had none, which play() then turns into the
     * current or first track.
     */
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Published only after the handler exists, because takePendingPlaylist posts to that
        // handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before the player is released, so later static callbacks find no service to post
        // to.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this service is returned on every bind.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // Without an id, or with the id of the held list, playback starts now. Otherwise
                // the request is parked. Example: holding list "a", a PLAY for "b" at index 3
                // parks b/3 and sends the load intent.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = trackIndex;
                    final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (loadIntent != null) {
                        try {
                            // A cancelled load intent is only printed. The PLAY stays parked until
                            // a list with that id arrives.
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    play(trackIndex);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                // Only a playing track is paused. From Preparing or Stopped the action does
                // nothing.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
                // stopSelf ends the started state only. The service itself lives on while clients
                // are still bound.
                stopSelf();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    // The index the list returns goes straight to startTrack, which stops when
                    // that index names no track.
                    startTrack(playlist.previous());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    startTrack(playlist.next(Playlist.AdvanceType.MANUAL));
                }
            }
        }
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        takePendingPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takePendingPlaylist(playlist);
    }

    /**
     * Plays the waiting PLAY's track once the list it named arrives; a list with no tracks is never
     * taken.
     */
    private static void takePendingPlaylist(final Playlist playlist) {
        // Reads the volatile field once, so the check and the post use the same service. An empty
        // list is ignored and the PLAY stays parked.
        final AudioService service = instance;
        if (service != null && playlist != null && playlist.size() > 0) {
            service.handler.post(() -> {
                // The id is compared on the handler's thread. If a PLAY for another list arrived
                // in between, it wins and this late list is dropped.
                if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            });
        }
    }

    /**
     * Plays the track at trackIndex; an index outside the list plays the list's current track, or
     * its first one in play order when none is current.
     */
    private void play(int trackIndex) {
        if (playlist != null && playlist.size() > 0) {
            // Example: with index -1 and a valid current index of 2, track 2 plays. With no
            // current track, next(MANUAL) picks the first track in play order.
            if (!playlist.isValidIndex(trackIndex)) {
                trackIndex = playlist.isValidIndex(playlist.getCurrentIndex())
                        ? playlist.getCurrentIndex() : playlist.next(Playlist.AdvanceType.MANUAL);
            }
            // Resuming needs all four conditions: paused, resume allowed, the index is the current
            // one, and the item there is still the one loaded (the list may have been replaced in
            // between).
            if (state == State.Paused && resumePlayback && playlist.isCurrentIndex(trackIndex)
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(trackIndex))) {
                player.start();
                setState(State.Playing);
            } else {
                startTrack(trackIndex);
            }
        }
        // Reset even when nothing played, so a setResumePlayback(false) affects only the next
        // PLAY.
        resumePlayback = true;
    }

    /**
     * Makes the track current and prepares it; an index of no track (-1 after the list's end)
     * stops.
     */
    private void startTrack(int trackIndex) {
        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, so only one MediaPlayer is held at a time.
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String fileName = item.uri;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". A null or
                // empty folder opens "a.mp3" as is.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    fileName = playlist.folder + '/' + fileName;
                }
                final AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // An asset or uri that cannot be opened ends here. fail() stops and broadcasts an
            // error naming the track.
            e.printStackTrace();
            fail();
            return;
        }
        // The track and text broadcasts go out before Preparing, so listeners already know the new
        // track when the state changes.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(State.Preparing);
        // Returns at once. onPrepared or onError continues from here.
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
    }

    /**
     * Stops, then tells why; in that order, so the message stays on the screen.
     */
    private void fail() {
        // The title is taken before stop() clears currentItem. An empty or null title falls back
        // to the uri.
        final String title = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // The list carries the state too, so code holding only the list can read it.
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Example: a startPosition of 30000 seeks to 30 s before starting. It is then reset, so
        // the next track begins at 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Automatic advance lets the list apply its repeat mode. When it returns no track,
        // startTrack stops playback.
        startTrack(playlist.next(Playlist.AdvanceType.AUTOMATIC));
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Fires after every finished seek, including the start-position seek made in onPrepared.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
    }

    /**
     * These getters let bound clients build start intents without access to the private action
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the track plays from a remote uri.
     */
    public boolean isStreaming() {
        // False once stopped, because stop() clears currentItem.
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    private boolean hasStarted() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * In milliseconds; -1 while no track has started.
     */
    public int getPosition() {
        // Guarded by state, because the player is null when stopped and not ready while preparing.
        return hasStarted() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 while unknown, as for a live stream.
     */
    public int getDuration() {
        return hasStarted() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasStarted()) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no list held, repeat reads as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no list is held. The service offers no way to change the
        // shuffle mode.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
