package com.dralerio.djremixaw;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Fetches a live stream's station info from the SHOUTcast v1 status page /7.html on the stream's
 * server. Its body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE; the song title may itself hold commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onInfoReceived(ShoutcastInfo info);

        void onError();
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Null when the page can't be fetched, is empty or is not a status page.
     */
    @Override
    protected ShoutcastInfo doInBackground(String... streamUris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUris[0]), "/7.html").openConnection();
            // A v1 server answers with the stream itself unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } finally {
                connection.disconnect();
            }
            int start = page.toLowerCase(Locale.US).indexOf("<body>");
            int end = page.toLowerCase(Locale.US).indexOf("</body>");
            if (start < 0 || end < start) {
                return null;
            }
            String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
            if (fields.length < 7) {
                return null;
            }
            return new ShoutcastInfo(Integer.parseInt(fields[1]), Integer.parseInt(fields[0]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[5]), fields[6]);
        } catch (IOException | NumberFormatException | NoSuchElementException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError();
        } else {
            listener.onInfoReceived(info);
        }
    }
}
