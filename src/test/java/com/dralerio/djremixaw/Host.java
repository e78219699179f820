package com.dralerio.djremixaw;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the app under Robolectric, as Android and the device would do it, and no more:
 * <ul>
 * <li>the media server that the shipped list names is this process's HTTP server on a free loopback
 * port, serving stubs/media; the list's http addresses reach it through a proxy selector;</li>
 * <li>ShadowMediaPlayer knows each data source of the list (the shipped files and the entries of
 * the M3U files they name) as a track of {@link #TRACK_MILLIS}, and ShadowMediaMetadataRetriever
 * knows the audio tracks' tags ({@link #TAGS}, those of the stand-in files);</li>
 * <li>the app's binds of AudioService and AudioCacheService are answered by the real services; {@link #idle()} runs
 * every started-service intent on the real service (onStartCommand, and an IntentService's queue
 * on its own thread) and the main looper, until nothing is left.</li>
 * </ul>
 */
final class Host implements Closeable {
    /** The stand-in tracks are one second long. */
    static final int TRACK_MILLIS = 1000;
    /** Title, album, artist and year of the stand-in files. */
    static final String[] TAGS = { "Tone", "Stand-in", "DJ Remix", "2026" };
    private static final int[] TAG_KEYS = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR };
    private static final File MEDIA = new File("stubs/media");

    private final Application app = RuntimeEnvironment.getApplication();
    private final HttpServer server;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final ProxySelector previousProxySelector = ProxySelector.getDefault();
    private int startId;

    Host() throws IOException {
        this(true);
    }

    /** ownMediaServer false (the start): the list's addresses go to the stand-in server already running. */
    Host(final boolean ownMediaServer) throws IOException {
        this.server = ownMediaServer ? HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0) : null;
        if (ownMediaServer) {
            this.server.createContext("/", this::serve);
            this.server.start();
        }
        final String[] files = this.app.getResources().getStringArray(R.array.Audio571735_track_files);
        final String[] types = this.app.getResources().getStringArray(R.array.Audio571735_track_types);
        URI mediaServer = null;
        // An asset's data source is its offset in the app's package, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        for (int index = 0; index < files.length; index++) {
            final AudioItem.Type type = AudioItem.Type.of(types[index]);
            if (!files[index].contains("://")) {
                final AssetFileDescriptor asset = this.app.getAssets().openFd(files[index]);
                Host.addSource(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), true);
                asset.close();
                continue;
            }
            final URI uri = URI.create(files[index]);
            mediaServer = uri;
            if (type == AudioItem.Type.M3U) {
                for (final String line : Files.readAllLines(new File(Host.MEDIA, uri.getPath()).toPath())) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        Host.addSource(DataSource.toDataSource(uri.resolve(line.trim()).toString()), true);
                    }
                }
            }
            else {
                Host.addSource(DataSource.toDataSource(files[index]), !type.isLiveStream());
            }
        }
        final URI shipped = ownMediaServer ? mediaServer : null;
        final List<Proxy> toServer = ownMediaServer ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, this.server.getAddress())) : null;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(final URI uri) {
                final boolean media = shipped != null && shipped.getHost().equals(uri.getHost()) && shipped.getPort() == uri.getPort();
                return media ? toServer : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(final URI uri, final SocketAddress address, final IOException e) {
            }
        });
        // The device's external storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric answers a bind by its intent, else by one default: the player. The cache
        // service's bind intent is registered by itself.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class), this.service(AudioService.class).onBind(new Intent(this.app, AudioService.class)));
        final Intent cacheBind = new Intent("com.sampledev.djremixaw.AudioCache.action.START", null, this.app, AudioCacheService.class);
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), this.service(AudioCacheService.class).onBind(cacheBind));
    }

    private static void addSource(final DataSource source, final boolean tagged) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0));
        for (int tag = 0; tagged && tag < Host.TAGS.length; tag++) {
            ShadowMediaMetadataRetriever.addMetadata(source, Host.TAG_KEYS[tag], Host.TAGS[tag]);
        }
    }

    private void serve(final HttpExchange exchange) throws IOException {
        final File file = new File(Host.MEDIA, exchange.getRequestURI().getPath());
        final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), Audio571735.class.getName());
    }

    /**
     * Starts the screen as the launcher does, then lets everything it asked for run.
     */
    ActivityController<Audio571735> launch(final Intent intent) {
        final ActivityController<Audio571735> controller = Robolectric.buildActivity(Audio571735.class, intent).setup();
        this.idle();
        return controller;
    }

    /**
     * The running instance of a service of the app, created on first use.
     */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(final Class<S> serviceClass) {
        return (S) this.services.computeIfAbsent(serviceClass, type -> Robolectric.buildService(serviceClass).create().get());
    }

    /**
     * Runs the main looper and every intent the app started, each on its real service as Android
     * does: onStartCommand on the main thread, an IntentService's queue on its own thread, until
     * nothing is left. An IntentService that stopped itself is destroyed.
     */
    void idle() {
        final ShadowApplication application = shadowOf(this.app);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            for (; intent != null; intent = application.getNextStartedService()) {
                this.service(Host.serviceClass(intent)).onStartCommand(intent, 0, ++this.startId);
            }
            for (final Service service : new ArrayList<>(this.services.values())) {
                if (service instanceof IntentService) {
                    shadowOf(Host.workLooper(service)).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        this.services.remove(service.getClass());
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Class<? extends Service> serviceClass(final Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service for " + intent, e);
        }
    }

    private static Looper workLooper(final Service service) {
        try {
            final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Android's showDialog and removeDialog: Robolectric's prepare a dialog only once and leave a removed one showing. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Android {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(final int id, final Bundle args) {
            return reflector(Android.class, this.realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(final int id) {
            reflector(Android.class, this.realActivity).removeDialog(id);
        }
    }

    @Override
    public void close() {
        ProxySelector.setDefault(this.previousProxySelector);
        if (this.server != null) {
            this.server.stop(0);
        }
    }
}
