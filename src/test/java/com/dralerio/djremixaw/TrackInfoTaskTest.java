/*
 * Checks the metadata tasks by running each one at once and turning what its listener gets into a
 * single pipe-joined string, or "error". Tag tasks read from Robolectric's shadow metadata
 * retriever, which each test seeds for a data source before the run. The Shoutcast task fetches
 * from a loopback HTTP server that serves the current page field for every path. Each test
 * compares the string left in result with the expected one.
 */
package com.dralerio.djremixaw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Body served for any request path; null makes the server answer 404 with no body.
     */
    private String page;
    /**
     * Set only by the Recorder and cleared before each run, so a task that never calls back leaves
     * null.
     */
    private String result;

    /**
     * A single recorder serves both listener types and joins fields with "|", so untagged fields
     * show as "null", as in "Tone|null|null|2026".
     */
    private final class Recorder implements TrackInfoTask.Listener, ShoutcastInfoTask.Listener {
        @Override
        public void onTagsRead(String title, String album, String artist, String year) {
            result = title + "|" + album + "|" + artist + "|" + year;
        }

        @Override
        public void onInfoReceived(ShoutcastInfo info) {
            result = info.status + "|" + info.currentListeners + "|" + info.uniqueListeners + "|" + info.peakListeners
                    + "|" + info.maxListeners + "|" + info.bitrate + "|" + info.getSongTitle();
        }

        @Override
        public void onError() {
            result = "error";
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs the background step inline during execute, so the later looper idle only has to
        // deliver the posted callback.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free loopback port, which stream() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server no body follows, which covers the 404 and an empty
            // page.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @SafeVarargs
    private final <P> String run(TrackInfoTask<P, ?> task, P... params) {
        result = null;
        task.execute(params);
        // Drains the paused main looper so the listener callback has fired before result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static void addTags(DataSource source, String title, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetAndRemoteTagsReachTheListener() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("track1.mp3");
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), "Tone", "2026");
        // Only title and year were tagged, so album and artist come through as null.
        assertEquals("Tone|null|null|2026", run(new AssetInfoTask(new Recorder()), asset));

        String uri = "http://127.0.0.1:1/remote.mp3";
        addTags(DataSource.toDataSource(uri), "Remote", "1999");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ");
        assertEquals("Remote|null|DJ|1999", run(new RemoteInfoTask(new Recorder()), uri));
    }

    @Test
    public void noTagsOrAFailingSourceIsAnError() {
        assertEquals("error", run(new RemoteInfoTask(new Recorder()), "http://127.0.0.1:1/untagged.mp3"));
        String uri = "http://127.0.0.1:1/broken.mp3";
        addTags(DataSource.toDataSource(uri), "Broken", "2000");
        // The exception registered for this source makes retrieval fail even though tags were also
        // added for it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
        assertEquals("error", run(new RemoteInfoTask(new Recorder()), uri));
    }

    @Test
    public void stationPageBesideTheStreamParses() {
        page = "<html><head></head><body>5,1,10,100,4,128,Artist - Song, Live</body></html>";
        // Traced from the expected string: the fields are current 5, status 1, peak 10, max 100,
        // unique 4, bitrate 128, and the title keeps its own comma.
        assertEquals("1|5|4|10|100|128|Artist - Song, Live", run(new ShoutcastInfoTask(new Recorder()), stream()));
    }

    @Test
    public void missingOrMalformedPageIsAnError() {
        page = null;
        assertEquals("error", run(new ShoutcastInfoTask(new Recorder()), stream()));
        // Three fields are too few to fill every value.
        page = "<html><body>5,1,10</body></html>";
        assertEquals("error", run(new ShoutcastInfoTask(new Recorder()), stream()));
        // A non-numeric bitrate field also fails.
        page = "<html><body>5,1,10,100,4,kbps,Song</body></html>";
        assertEquals("error", run(new ShoutcastInfoTask(new Recorder()), stream()));
    }
}
