/*
 * Runs one set of tests against each of two playlist manager services, each run given the service
 * class, its action prefix, its extra-name prefix, and the static setter and getter of its current
 * playlist. The constructor registers a local receiver for the five result broadcasts under the
 * prefix and creates the service once. Each test then starts commands through run, which notes how
 * many broadcasts are already in received and spins the main looper until the expected number
 * arrive. The current playlist is static state shared by the test and the service, so tests set it
 * before SAVE or EXPAND and read it after LOAD or EXPAND.
 */
package com.dralerio.djremixaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Both playlist managers, started by intent, each with its own action and extra names. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Milliseconds in 24 hours: 24 * 60 * 60 * 1000 = 86400000, used to move file times past or
     * inside the default max age.
     */
    private static final long DAY = 86400000L;
    /** The four track arrays of an EXPAND, by resource id 1 to 4. */
    private static final String[][] ARRAYS = {
            {"one.mp3", "http://127.0.0.1:9/live"}, {"One", "Live"}, {"first", "second"}, {"audio", "STREAM"}};

    /** A manager whose resources hold ARRAYS. */
    public static class Manager571735 extends Audio571735_PlaylistManager {
        @Override
        public Resources getResources() {
            // Wrapping super.getResources() keeps its assets, metrics and configuration, and
            // replaces only the string-array lookup.
            return arrays(super.getResources());
        }
    }

    /**
     * Same override as Manager571735 but over the other service class, so both parameter rows
     * resolve EXPAND resource ids to ARRAYS.
     */
    public static class Manager571729 extends Audio571729_PlaylistManager {
        @Override
        public Resources getResources() {
            return arrays(super.getResources());
        }
    }

    /**
     * Builds Resources on the base's assets, metrics and configuration whose getStringArray maps
     * id n to ARRAYS[n - 1]. Ids 1 to 4 give files, titles, descriptions and types, and any other
     * id throws ArrayIndexOutOfBoundsException.
     */
    static Resources arrays(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Id 1 gives ARRAYS[0], the file names; id 0 or 5 would fall outside the array.
                return ARRAYS[id - 1];
            }
        };
    }

    /**
     * The name pattern labels each run by its first value, the service class, and each row's five
     * values match the constructor's parameters in order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The casts give each method reference a target type; without one a method reference
        // cannot be stored in an Object[].
        return Arrays.asList(
                new Object[] {Manager571735.class, "com.dralerio.djremixaw.Audio571735.PlaylistManager.",
                        "com.dralerio.djremixaw.PlaylistManager.extra.",
                        (Consumer<Playlist>) Audio571735_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio571735_PlaylistManager::getCurrentPlaylist},
                new Object[] {Manager571729.class, "com.example.djremixaw.Audio571729.PlaylistManager.",
                        "com.example.djremixaw.PlaylistManager.extra.",
                        (Consumer<Playlist>) Audio571729_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio571729_PlaylistManager::getCurrentPlaylist});
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast of the whole test in arrival order; run finds a command's
     * broadcasts by the size this list had before the command started.
     */
    private final List<Intent> received = new ArrayList<>();
    private final String prefix;
    private final String extra;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final ServiceController<?> controller;
    /**
     * Incremented before each startCommand, so the commands get start ids 1, 2, 3 and so on.
     */
    private int startId;

    public PlaylistManagersTest(Class<? extends android.app.Service> manager, String prefix, String extra,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        this.prefix = prefix;
        this.extra = extra;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each of the five result actions is registered as prefix + "broadcast." + name, and a
        // broadcast with any other action is not recorded.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() runs onCreate once, and every later startCommand goes to this same instance, so
        // whatever the service keeps between commands carries over within one test.
        controller = Robolectric.buildService(manager).create();
    }

    private Intent intent(String action, String filename) {
        // Action is prefix + "action." + name, for example prefix + "action.LOAD"; CANCEL passes a
        // null filename.
        return new Intent(prefix + "action." + action).putExtra(extra + "FILENAME", filename);
    }

    /** Starts the intent, waits for its first broadcasts (count of them) and returns the first. */
    private Intent run(Intent intent, int count) throws InterruptedException {
        // Index in received where this command's broadcasts start, so broadcasts from earlier
        // commands are skipped.
        int first = received.size();
        // withIntent sets the intent that the next startCommand delivers, with flags 0.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Each pass sleeps 10 ms for the service's own threads, then runs queued main-looper work
        // so that pending local broadcasts are delivered; the assert fails on the pass where wait
        // reaches 1000, after about 10 seconds.
        for (int wait = 0; received.size() < first + count; wait++) {
            assertTrue("no broadcast", wait < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the first new broadcast; with a count of 2 the caller reads the second from
        // received itself.
        return received.get(first);
    }

    private Intent run(Intent intent) throws InterruptedException {
        return run(intent, 1);
    }

    /**
     * Checks both the action and the STATUS extra under the extra prefix.
     */
    private void assertBroadcast(String action, String status, Intent broadcast) {
        assertEquals(prefix + "broadcast." + action, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(extra + "STATUS"));
    }

    /**
     * The list EXPAND should build from ARRAYS, with repeat mode ALL_TRACKS and current index 1
     * set as fields that a saved file must keep.
     */
    private Playlist playlist() {
        Playlist playlist = new Playlist.PlaylistExpander("list-1", "List").addTracks(ARRAYS[0], ARRAYS[1], ARRAYS[2], ARRAYS[3]).build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        return playlist;
    }

    @Test
    public void savedListLoadsBackWithAllItsFields() throws Exception {
        Playlist saved = playlist();
        // The service saves whatever the static current playlist holds; clearing it to null
        // afterwards ensures the later checks see the loaded copy and not the original object.
        setCurrent.accept(saved);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(intent("SAVE", "list.json")).getAction());
        setCurrent.accept(null);

        Intent loaded = run(intent("LOAD", "list.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list-1", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        Playlist playlist = getCurrent.get();
        assertTrue(playlist.contentEquals(saved));
        // Besides contentEquals, pins each field: id, title, the first item's album, which
        // addTracks is given no array for and so comes back null, repeat mode, current index 1,
        // and the second item's type from "STREAM" in ARRAYS[3].
        assertEquals(Arrays.asList("list-1", "List", null, Playlist.RepeatMode.ALL_TRACKS, 1, AudioItem.Type.STREAM),
                Arrays.asList(playlist.id, playlist.title, playlist.getItem(0).album, playlist.repeatMode,
                        playlist.getCurrentIndex(), playlist.getItem(1).type));
    }

    @Test
    public void missingStaleOrFutureFileIsNotLoaded() throws Exception {
        // A file never saved gives a NOT_LOADED broadcast with status NOT_FOUND.
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(intent("LOAD", "none.json")));

        setCurrent.accept(playlist());
        run(intent("SAVE", "old.json"));
        // SAVE writes the bare filename under the app's files directory, which is where this File
        // points.
        File file = new File(context.getFilesDir(), "old.json");
        // No max age given: one day.
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        // Two days old against the default one-day limit: STALE.
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run(intent("LOAD", "old.json")));
        // A modification time one day ahead is also STALE, so the check rejects future times too.
        file.setLastModified(System.currentTimeMillis() + DAY);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run(intent("LOAD", "old.json")));
        // A max age of 0 takes any age.
        Intent load = intent("LOAD", "old.json").putExtra(extra + "MAX_AGE_MILLISECS", 0L);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", run(load).getAction());
        // Half a day old is inside the default limit, so a LOAD with no max age succeeds.
        file.setLastModified(System.currentTimeMillis() - DAY / 2);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", run(intent("LOAD", "old.json")).getAction());
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        // Starts from an empty list with id "list-1", and EXPAND is expected to keep that id while
        // filling in the tracks.
        setCurrent.accept(new Playlist.PlaylistExpander("list-1", "List").build());
        // SAVE_AFTER_EXPANDING makes one command produce two broadcasts, so run waits for 2.
        Intent expand = intent("EXPAND", "expanded.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        String[] ids = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        // Resource ids 1 to 4 for files, titles, descriptions and types, which the Resources
        // override maps to ARRAYS[0] to ARRAYS[3].
        for (int index = 0; index < ids.length; index++) {
            expand.putExtra(extra + ids[index], index + 1);
        }
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", run(expand, 2).getAction());
        // Index 1 holds only because this is the test's first command, so its two broadcasts sit
        // at indexes 0 and 1.
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = getCurrent.get();
        assertEquals("list-1", expanded.id);
        // Matches playlist(), which is built from the same four arrays.
        assertTrue(expanded.contentEquals(playlist()));
        assertTrue(new File(context.getFilesDir(), "expanded.json").exists());
    }

    @Test
    public void cancelMakesLaterRequestsReportCancellation() throws Exception {
        // CANCEL is started without run, so no broadcast is awaited for it; the LOAD after it
        // reports ERROR with CANCELLED_LOADING where the same file otherwise gives NOT_FOUND.
        controller.withIntent(intent("CANCEL", null)).startCommand(0, ++startId);
        assertBroadcast("ERROR", "CANCELLED_LOADING", run(intent("LOAD", "none.json")));
        setCurrent.accept(playlist());
        // The cancelled EXPAND ends there: the next broadcast is that of the SAVE after it.
        int first = received.size();
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", run(intent("EXPAND", "none.json")));
        run(intent("SAVE", "saved.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(first + 1).getAction());
        // Exactly two broadcasts since first, so nothing else arrived from the EXPAND.
        assertEquals(first + 2, received.size());
    }
}
