package com.dralerio.djremixaw;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by uri, least recently used first. It holds at most maxSize items: adding one
 * more drops the least recently used, deletes its downloaded file and tells deleteListener. Every
 * status set is told to statusListener. A cache file, one JSON object per item and line, lies in
 * the app's files folder; downloads go under getDirectory().
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static String directory = "";

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }

                CacheItem item = eldest.getValue();
                if (item.cached && item.path.length() > 0) {
                    boolean success = new File(item.path).delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Set by AudioCacheService when created: the folder that downloads go to.
     */
    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized String getTempPath(String fromUri) {
        String path = getPath(fromUri);
        return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * A path in the cache directory named after the uri's last segment, with the uri's hash in
     * front so that equal names from different places do not meet.
     */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + (name != null ? name : "audio")).getAbsolutePath();
    }

    public synchronized void setPath(String fromUri, String path) {
        CacheItem item = obtain(fromUri);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).cached = cached;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /**
     * Takes every item of other; where both hold a uri, other's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Adds the items of the cache file filename; stops early when cancelSignal is set.
     */
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null && !cancelSignal.isCancelled()) {
                JSONObject json = new JSONObject(line);
                CacheItem item = new CacheItem();
                item.cached = json.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.path = json.getString("path");
                item.fileName = new File(item.path).getName();
                item.progress = json.getInt("progress");
                synchronized (this) {
                    items.put(json.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes every item to the cache file filename; writes nothing once cancelSignal is set.
     */
    public void save(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (cancelSignal.isCancelled()) {
                    return;
                }

                CacheItem item = entry.getValue();
                try {
                    text.append(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("path", item.path)
                            .put("progress", item.progress))
                            .append('\n');
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }

        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
    }
}
