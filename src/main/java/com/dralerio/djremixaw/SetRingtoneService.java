package com.dralerio.djremixaw;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RingtoneManager's TYPE_RINGTONE 1,
 * TYPE_NOTIFICATION 2 or TYPE_ALARM 4): copies it (an asset under the playlist's folder, or a remote
 * uri downloaded) through the media store into the matching public folder of external storage
 * (Ringtones, Notifications or Alarms), which registers it, and makes the copy that type's
 * default. Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.dralerio.djremixaw.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dralerio.djremixaw.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dralerio.djremixaw.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.dralerio.djremixaw.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.dralerio.djremixaw.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        String action = ACTION_ERROR;
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + '/' + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            // The media store makes the file in its folder and registers it.
            Uri ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (ringtoneUri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(ringtoneUri)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
