/*
 * Starts SetRingtoneService with an audio item, an empty folder name and a RingtoneManager type.
 * It then checks that the track was copied into the matching folder under external storage and
 * became the system default for that type. Remote tracks come from a local HTTP server that
 * answers /remote.mp3 with 3000 zero bytes. The service's result is read from whichever of its two
 * local broadcasts arrives.
 */
package com.dralerio.djremixaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.dralerio.djremixaw.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] audio = new byte[3000];
    private HttpServer server;
    /**
     * Action of the latest broadcast, reset to null before each start; still null after the wait
     * means no broadcast came.
     */
    private String received;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path has a handler; the server answers any other path with 404.
        server.createContext("/remote.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received = intent.getAction();
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds a fresh service for each call and waits up to 1000 rounds of 10 ms, idling the main
     * looper so the local broadcast is delivered; returns null if none came.
     */
    private String setRingtone(String uri, int type) throws InterruptedException {
        received = null;
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Tone", "", uri, "", "", "", AudioItem.Type.AUDIO))
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Start id 1 every time, since each call uses a new service instance.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && received == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received;
    }

    @Test
    public void eachTypeCopiesTheTrackAndBecomesTheDefault() throws Exception {
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
        // Each row gives the track (asset name or remote URL), the RingtoneManager type (1
        // ringtone, 2 notification, 4 alarm), the folder under external storage that must hold the
        // copy, and the copy's expected byte length; 3000 is the server's body length.
        String[][] cases = {
                {"track1.mp3", "1", "Ringtones", "1462"},
                {"track1.mp3", "2", "Notifications", "1462"},
                {remote, "4", "Alarms", "3000"}};
        for (String[] c : cases) {
            int type = Integer.parseInt(c[1]);
            assertEquals(PREFIX + "RINGTONE_SET", setRingtone(c[0], type));
            // The type's default URI is queried for its DATA column, the copy's file path.
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            try (Cursor cursor = context.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                File copy = new File(cursor.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), c[2]), copy.getParentFile());
                assertEquals(Long.parseLong(c[3]), copy.length());
            }
        }
    }

    @Test
    public void missingAssetOrRemoteFileIsAnError() throws Exception {
        // A missing asset and a remote path that the server answers with 404 both end in the ERROR
        // broadcast.
        assertEquals(PREFIX + "ERROR", setRingtone("missing.mp3", 1));
        assertEquals(PREFIX + "ERROR", setRingtone("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3", 2));
    }
}
