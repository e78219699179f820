/*
 * Drives AudioService through its own action strings via onStartCommand and checks the state names
 * it broadcasts over LocalBroadcastManager. setUp registers one receiver that keeps every
 * broadcast and, from those carrying a state extra, the state names in order; assertStates
 * compares and clears them, so each check sees only states since the last. playlist registers
 * every file with ShadowMediaPlayer before building the list, so the player can prepare and play
 * it. Idling the main looper runs preparation, track ends and broadcast delivery.
 */
package com.dralerio.djremixaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player driven by its intents; Robolectric's MediaPlayer plays tracks of one second. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.dralerio.djremixaw.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * State names in broadcast order, emptied by assertStates.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Every broadcast received; lastBroadcast reads the newest.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.dralerio.djremixaw.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.hasExtra(EXTRA + "STATE")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "audio");
        for (String file : files) {
            // Each file becomes a 1000 ms track that prepares without delay; a file not passed
            // here, like "missing.mp3" below, stays unknown to the player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The same array fills three track fields, which is why the now-playing text below equals
        // the file's address.
        return new Playlist.PlaylistExpander(id, "title").addTracks(files, files, files, types).build();
    }

    private void send(String action, int trackIndex) {
        // All commands use startId 1; -1 is passed as TRACK_INDEX for commands that pick no track.
        // Idling runs what the command posted.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the states broadcast since the last check. */
    private void assertStates(String... expected) {
        assertEquals(Arrays.asList(expected), states);
        states.clear();
    }

    private Intent lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() {
        service.setPlaylist(playlist("list", "http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3"));
        // Index 1 plays b.mp3.
        send(service.getPlayAction(), 1);
        assertStates("Preparing", "Playing");
        assertEquals("http://127.0.0.1:9/b.mp3", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        send(service.getPauseAction(), -1);
        assertStates("Paused");
        // Play after pause resumes the same track: only "Playing", no new "Preparing".
        send(service.getPlayAction(), 1);
        assertStates("Playing");
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, lastBroadcast().getIntExtra(EXTRA + "SEEK_POSITION", 0));
        // Next from the last track, index 1, wraps to 0; previous from 0 wraps back to 1.
        send(service.getNextAction(), -1);
        assertStates("Preparing", "Playing");
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        states.clear();
        send(service.getStopAction(), -1);
        assertStates("Stopped");
        assertFalse(service.hasTrack());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        Playlist playlist = playlist("list", "http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3");
        service.setPlaylist(playlist);
        // Each mode plays index 1, the last track, then idles 1000 ms, the track length, so it
        // ends: OFF stops, ONE_TRACK replays index 1, the other mode wraps to 0.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service.getPlayAction(), 1);
            states.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            if (mode == Playlist.RepeatMode.OFF) {
                assertStates("Stopped");
            } else {
                assertStates("Preparing", "Playing");
                assertEquals(mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 0, playlist.getCurrentIndex());
            }
        }
    }

    @Test
    public void playForAnotherListLoadsItAndPlaysWhenAListWithTracksArrives() {
        Playlist held = playlist("held", "http://127.0.0.1:9/a.mp3");
        service.setPlaylist(held);
        Intent load = Audio571735_PlaylistManager.createLoadIntent(context, "other.json");
        // Play for a list id other than the held one, with a pending intent that loads it; the
        // service sends that intent, seen as the next started service.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "other")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // An expanded list with the right id but no tracks is not taken; the held list stays.
        AudioService.onPlaylistExpanded(playlist("other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(held, service.getPlaylist());
        Playlist other = playlist("other", "http://127.0.0.1:9/b.mp3", "http://127.0.0.1:9/c.mp3");
        // A loaded list with tracks replaces the held one and plays from the requested index 1.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertStates("Preparing", "Playing");
    }

    @Test
    public void trackThatCannotOpenStopsWithAnError() {
        // "missing.mp3" was never registered with ShadowMediaPlayer, so it cannot be opened.
        service.setPlaylist(playlist("list", "missing.mp3"));
        send(service.getPlayAction(), 0);
        assertStates("Stopped");
        assertEquals(context.getString(R.string.unable_to_play_track, "missing.mp3"),
                lastBroadcast().getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
