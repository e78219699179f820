/*
 * Drives AudioCacheService through download, cancel, HTTP and type errors, offline use, delete,
 * eviction, save, load and merge, against a loopback HTTP server whose replies the test shapes by
 * request path. setUp starts the server, registers one receiver for the service's result
 * broadcasts and binds a fresh service. Each test then calls the service directly or through
 * onStartCommand, and waits in await until a broadcast or a state shows up. await stands in for
 * the host: it builds each service the app started, hands it its intents and runs the main looper.
 * The received map is shared between the receiver and the tests' wait conditions.
 */
package com.dralerio.djremixaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screen starts and binds it, with its loader, saver, updater and
 * downloader started by the test in the host's place, against an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the test sends or reads, e.g. P +
     * "AudioCache.broadcast." + "SAVED" or P + "extra.FROM_URI".
     */
    private static final String P = "com.sampledev.djremixaw.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Latest intent per broadcast name, the part of the action after its last dot; a second
     * broadcast of the same name replaces the first, so tests clear the map before waiting on a
     * name again.
     */
    private final Map<String, Intent> received = new HashMap<>();
    /**
     * Services built by await, keyed by class name so that each class has one instance receiving
     * all its intents; tearDown destroys them.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Holds back the rest of a "/slow" reply until counted down; tearDown counts it down so no
     * server thread is left blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: an action ending in ".broadcast.DELETED" is stored under "DELETED".
            received.put(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1), intent);
        }
    };
    private HttpServer server;
    private String base;
    private int startId;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every reply carries 20000 zero bytes, the length the download test checks on the
            // cached file.
            byte[] body = new byte[20000];
            // Paths ending in ".html" come back as an HTML page so the service rejects the type;
            // all others come back as MP3 audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with "/missing" get 404 but still a full body, so the error comes
            // from the status code alone.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For "/slow" the first 100 bytes are sent and flushed so the client sees
                // progress, then the handler blocks on release until the test lets the rest
                // through; other paths have from at 0 and send everything at once.
                int from = path.startsWith("/slow") ? 100 : 0;
                out.write(body, 0, from);
                out.flush();
                if (from > 0) {
                    release.await();
                }
                out.write(body, from, body.length - from);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // Ends in "/" so tests append a file name, e.g. base + "a.mp3".
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Every category of an intent must be in the filter, so this lets broadcasts carrying the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Each test starts with a bound service whose controller tearDown destroys.
        service = bind();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one for the whole run: nothing of this test may stay in it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys the bound service and every service await built, then frees a blocked slow
        // reply before stopping the server.
        controller.destroy();
        running.values().forEach(ServiceController::destroy);
        release.countDown();
        server.stop(0);
    }

    /** Creates the service and binds it as the screen does. */
    private AudioCacheService bind() {
        // create() runs only onCreate; onBind is then called directly to get the binder the
        // screen's bind would receive.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        // The binder holds the service in serviceRef; the test calls the instance it returns
        // directly.
        return (AudioCacheService) binder.serviceRef.get();
    }

    private static Intent action(String name) {
        // An action-only intent with no component; tests hand it straight to onStartCommand, so no
        // lookup is involved.
        return new Intent(P + "AudioCache.action." + name);
    }

    /**
     * Plays the host until done holds: hands every started service its intent (one instance per
     * class, which an IntentService handles on its own thread) and runs the main looper.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void await(BooleanSupplier done) throws Exception {
        // Gives up after 20 seconds: each round checks the deadline first, so a condition that
        // never holds fails with "timed out" rather than hanging.
        long end = System.currentTimeMillis() + 20000;
        // A do-while, so intents started before the call are handed on even when done already
        // holds.
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every intent the code under test passed to startService since the last round.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                ServiceController c = running.get(next.getComponent().getClassName());
                if (c == null) {
                    // The first intent for a class builds and creates its service; later intents
                    // reuse the instance kept in running.
                    c = Robolectric.buildService((Class) Class.forName(next.getComponent().getClassName()), next).create();
                    running.put(next.getComponent().getClassName(), c);
                }
                // startId counts up across all services, so each start command gets a distinct id.
                c.withIntent(next).startCommand(0, ++startId);
            }
            // The short sleep lets worker and server threads move on before the main looper runs
            // what they posted.
            Thread.sleep(5);
            // Running the main looper delivers the LocalBroadcastManager broadcasts to receiver.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean());
    }

    private Notification foreground() {
        // Tests read null here as no foreground notification in place.
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void downloadCachesFileThenAlreadyCachedThenDelete() throws Exception {
        String uri = base + "a.mp3";
        // The foreground notification must be there at once, before any byte has arrived.
        service.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        assertNotNull(foreground());
        await(() -> received.containsKey("DOWNLOADED"));
        String path = service.getCachePath(uri);
        assertEquals(path, received.get("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(20000, new File(path).length());
        assertTrue(service.isCachedFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertNull(foreground());

        // An already cached file is not fetched again and takes no foreground notification.
        assertTrue(service.downloadFile(uri));
        await(() -> received.containsKey("ALREADY_IN_CACHE"));
        assertNull(foreground());
        assertNull(shadowOf(app).peekNextStartedService());

        service.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        await(() -> received.containsKey("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCachedFile(uri));
    }

    @Test
    public void fullCacheDropsLeastRecentlyUsedWithItsFile() throws Exception {
        String uri = base + "d.mp3";
        assertTrue(service.downloadFile(uri));
        await(() -> received.containsKey("DOWNLOADED"));
        String path = service.getCachePath(uri);
        // After d.mp3, adding the cache size in further entries (base + "0", base + "1", …) leaves
        // one too many, so the least recently used, d.mp3, is dropped and its file deleted,
        // reported with its path in DELETED.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus(base + i, CacheItem.Status.READY);
        }
        await(() -> received.containsKey("DELETED"));
        assertEquals(path, received.get("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCacheEntry(uri));
        // The first of the new entries stays: only the one oldest entry left.
        assertTrue(service.hasCacheEntry(base + 0));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        assertTrue(service.downloadFile(uri));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> {
            // Progress above zero comes from the 100 bytes the slow path sends before blocking.
            Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(uri).status);
        service.cancelDownload(uri);
        // Lets the intent started by cancelDownload reach its service while the download is still
        // blocked.
        await(() -> shadowOf(app).peekNextStartedService() == null);
        // Releasing the rest of the body lets the blocked read return so the downloader can act on
        // the cancel.
        release.countDown();
        await(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        // Neither the partial temp file nor a cached file remains.
        assertFalse(new File(service.getItemTempPath(uri)).exists());
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertNull(foreground());
    }

    @Test
    public void httpErrorUnacceptableTypeAndOfflineGiveNoFile() throws Exception {
        // "missing.mp3" gets a 404 and "page.html" an HTML type; the error message is checked for
        // "404" or "text/html" in turn.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String uri = base + name;
            received.clear();
            assertTrue(service.downloadFile(uri));
            await(() -> received.containsKey("ERROR"));
            assertTrue(received.get("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(name.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
        assertNull(foreground());

        // With no active network the service counts as offline: downloadFile returns false and
        // starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(base + "a.mp3"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(foreground());
    }

    @Test
    public void savedCacheLoadsIntoNewServiceAndOnlyChangesAreSaved() throws Exception {
        String uri = base + "b.mp3";
        // An entry made before any cache is selected moves into the one selected first.
        service.setItemStatus(base + "early.mp3", CacheItem.Status.READY);
        // The file does not exist yet: its load ends in an error.
        service.selectCache("save.dat");
        await(() -> received.containsKey("ERROR"));
        assertTrue(service.hasCacheEntry(base + "early.mp3"));
        // Progress 42 and PAUSED are checked later in a second service, after passing through the
        // saved file.
        service.setItemProgressAndStatus(uri, 42, CacheItem.Status.PAUSED);
        // A plain SAVE_CACHE saves whether or not anything changed.
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        await(() -> received.containsKey("SAVED"));
        assertTrue(app.getFileStreamPath("save.dat").exists());

        // With ONLY_IF_CHANGED and no change since the last save, no saver is started.
        service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).peekNextStartedService());
        // Lets the clock move on between the save and the next change.
        Thread.sleep(2);
        // A status change after the save makes the next conditional save go ahead.
        service.setItemStatus(uri, CacheItem.Status.STOPPED);
        received.clear();
        service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        await(() -> received.containsKey("SAVED"));

        // A new process: nothing registered, a new service.
        controller.destroy();
        AudioCacheService.registerCache("save.dat", null);
        AudioCacheService second = bind();
        // The load is started before the cache is selected; LOADED is awaited only after both.
        second.onStartCommand(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "save.dat"), 0, 1);
        second.selectCache("save.dat");
        await(() -> received.containsKey("LOADED"));
        // STOPPED is the last saved change, not the PAUSED of the first save.
        assertEquals(CacheItem.Status.STOPPED, second.getCacheItem(uri).status);
        assertEquals(42, second.getCacheItem(uri).progress);
        assertTrue(second.hasCacheEntry(base + "early.mp3"));
    }

    @Test
    public void deleteRunsOfflineAndEndsAfterTheServiceIsGone() throws Exception {
        String uri = base + "e.mp3";
        assertTrue(service.downloadFile(uri));
        await(() -> received.containsKey("DOWNLOADED"));
        String path = service.getCachePath(uri);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // deleteCache succeeds offline.
        assertTrue(service.deleteCache(uri));
        // The bound service is gone before the delete runs, yet the started delete still ends with
        // DELETED.
        controller.destroy();
        await(() -> received.containsKey("DELETED"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void mergeAndDeleteTakesOtherFileInOnce() throws Exception {
        // A separate map, saved as old.dat, stands for another cache's file.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus(base + "old.mp3", CacheItem.Status.READY);
        other.save(app, "old.dat", new SimpleCancelSignal());
        service.selectCache("current.dat");
        service.setItemStatus(base + "new.mp3", CacheItem.Status.PAUSED);
        service.mergeAndDeleteCache("old.dat");
        // The merge removes old.dat once it has taken it in.
        await(() -> !app.getFileStreamPath("old.dat").exists());
        assertTrue(service.hasCacheEntry(base + "old.mp3"));
        assertTrue(service.hasCacheEntry(base + "new.mp3"));
        // The merged entry also reaches the map registered for the selected "current.dat".
        assertTrue(AudioCacheService.getCache("current.dat").contains(base + "old.mp3"));

        // A merged file, and one found missing, is not asked for again.
        service.mergeAndDeleteCache("old.dat");
        assertNull(shadowOf(app).peekNextStartedService());
        // Each round asks to merge "gone.dat" again; once the service has found it missing it
        // starts nothing and the wait ends.
        await(() -> {
            service.mergeAndDeleteCache("gone.dat");
            return shadowOf(app).peekNextStartedService() == null;
        });
    }

    @Test
    public void downloadForPreviousCacheIsRecordedInItsFile() throws Exception {
        String uri = base + "c.mp3";
        // Both downloads start under "first.dat"; the cache is switched to "second.dat" before
        // they end.
        service.selectCache("first.dat");
        assertTrue(service.downloadFile(uri));
        // One that fails ends as this service's download too.
        assertTrue(service.downloadFile(base + "missing.mp3"));
        service.selectCache("second.dat");
        // Waits for c.mp3's DOWNLOADED and for the failing download to leave pending.
        await(() -> received.containsKey("DOWNLOADED") && !service.isPending(base + "missing.mp3"));
        // Reads first.dat from disk to show the finished download was recorded in the cache it
        // started under.
        AudioCacheMap first = new AudioCacheMap(8, null);
        first.load(app, "first.dat", new SimpleCancelSignal());
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
        assertTrue(new File(first.getPath(uri)).exists());
        // The current cache, second.dat, has no entry for it.
        assertFalse(service.hasCacheEntry(uri));
        assertNull(foreground());
    }

    @Test
    public void cancelledLoadIsNotTaken() throws Exception {
        // 100000 lines make the load long enough to cancel while it runs.
        try (FileWriter writer = new FileWriter(app.getFileStreamPath("big.dat"))) {
            for (int i = 0; i < 100000; i++) {
                writer.write("{\"uri\":\"u" + i + "\",\"cached\":false,\"status\":\"NONE\",\"path\":\"\",\"progress\":0}\n");
            }
        }
        service.selectCache("big.dat");
        // Waits until await has built the loader from the intent selectCache started.
        await(() -> running.containsKey(AudioCacheLoader.class.getName()));
        Field signal = AudioCacheLoader.class.getDeclaredField("cancelSignal");
        signal.setAccessible(true);
        Service loader = running.get(AudioCacheLoader.class.getName()).get();
        // Spins on the loader's private cancelSignal until its worker sets it, so the cancel below
        // reaches a running load; bounded by 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; signal.get(loader) == null; ) {
            assertTrue("load not started", System.currentTimeMillis() < end);
        }
        // Counts the loader's own ERROR broadcasts, apart from the service's received map.
        IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AtomicInteger errors = new AtomicInteger();
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.incrementAndGet();
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(counter, filter);
        app.startService(new Intent(P + "AudioCacheLoader.action.CANCEL", null, app, AudioCacheLoader.class));
        await(() -> received.containsKey("CANCELLED"));
        assertEquals("big.dat", received.get("CANCELLED").getStringExtra(P + "extra.FILENAME"));
        // "u0" is big.dat's first entry; its absence shows nothing of the cancelled load was
        // taken.
        assertFalse(service.hasCacheEntry("u0"));
        // The cancel is not queued as a load: the one loader error is that of a bare request after it.
        app.startService(new Intent(app, AudioCacheLoader.class));
        await(() -> errors.get() > 0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(counter);
        assertEquals(1, errors.get());
    }
}
