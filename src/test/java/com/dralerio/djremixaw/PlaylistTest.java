/*
 * Checks Playlist navigation and shuffling on an in-memory list. It also checks that an "m3u"
 * track expands against a local HTTP server, which serves one list file and answers 404 to any
 * other path. Tracks are built with PlaylistExpander.addTracks from parallel arrays of files,
 * titles, descriptions and types.
 */
package com.dralerio.djremixaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each file name serves as its own title and description, all typed "audio"; with no files it
     * builds an empty playlist.
     */
    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "audio");
        return new Playlist.PlaylistExpander("id", "title").addTracks(files, files, files, types).build();
    }

    @Test
    public void navigationWrapsForTheUserAndFollowsRepeatModeAtTrackEnd() {
        Playlist playlist = playlist("a", "b", "c");
        // A new playlist has no current track, index -1.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        // A MANUAL next from -1 lands on 0, and previous from 0 wraps to the last index, 2.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        playlist.setCurrentIndex(2);
        // At the last track, an AUTOMATIC advance under the default repeat mode returns -1 and
        // leaves the index at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 on an AUTOMATIC advance, but a MANUAL next still moves on and
        // wraps from 2 to 0.
        assertEquals(2, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps an AUTOMATIC advance from 2 to 0.
        assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));

        // Shuffled, the play order starts at the current track and holds every track once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        HashSet<Integer> played = new HashSet<>();
        // Three automatic advances over three tracks must visit 0, 1 and 2, after which the order
        // has come round to the start track, index 1, again.
        for (int count = 0; count < 3; count++) {
            played.add(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        assertEquals(1, playlist.getCurrentIndex());

        Playlist empty = playlist();
        // On an empty list both directions give -1.
        assertEquals(-1, empty.next(Playlist.AdvanceType.MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void m3uTrackBecomesItsEntriesAndAFailedFetchFailsTheList() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base, and a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:9/live\n\nsong.mp3\n".getBytes(StandardCharsets.UTF_8);
            // Only the path /list.m3u gets the body; any other path gets 404 with a length of -1,
            // meaning no body.
            boolean found = exchange.getRequestURI().getPath().equals("/list.m3u");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").addTracks(new String[] {base + "list.m3u", "local.mp3"},
                    new String[] {"List", "Local"}, new String[] {"from list", "local"}, new String[] {"m3u", "audio"}).build();
            // The m3u track is replaced in place by its two entries. The EXTINF title "Radio"
            // names the first, and the second falls back to the track's title "List", with its
            // relative path resolved against the list's URL. Both keep the track's description,
            // and the first comes back typed STREAM. The local track follows, giving a size of 3.
            assertEquals(Arrays.asList(
                    new AudioItem("Radio", "from list", "http://127.0.0.1:9/live", null, null, null, AudioItem.Type.STREAM),
                    new AudioItem("List", "from list", base + "song.mp3", null, null, null, AudioItem.Type.AUDIO),
                    new AudioItem("Local", "local", "local.mp3", null, null, null, AudioItem.Type.AUDIO)),
                    Arrays.asList(playlist.getItem(0), playlist.getItem(1), playlist.getItem(2)));
            assertEquals(3, playlist.size());

            // A 404 for the list file makes build return null for the whole playlist.
            assertNull(new Playlist.PlaylistExpander("id", "title").addTracks(new String[] {base + "missing.m3u"},
                    new String[] {"Missing"}, new String[] {""}, new String[] {"m3u"}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
