/*
 * onHandleIntent passes the track, the asset folder and the sound type to setSound, and any
 * IOException or RuntimeException from any step becomes the ERROR answer. setSound first picks the
 * folder and builds the MediaStore values. It then copies the source that open gives, which is an
 * asset, a file the audio cache holds, or the network. Last, it makes the new row the default for
 * the type.
 */
package com.mivorio.dev911388.app1043810;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it to the public
 * folder for that type, adds it to the MediaStore and makes it the default. From Android 10 the
 * MediaStore writes the copy, as apps may not write the public folders themselves. It answers with the
 * local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev911388.app1043810.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type reads as -1, which directoryFor rejects, and a missing item fails
            // with a NullPointerException; both end in ERROR.
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            action = ACTION_ERROR;
        }
        Intent answer = new Intent(action);
        // LocalBroadcastManager matches an intent's categories against the receiver's filter, so a
        // receiver must list CATEGORY_DEFAULT to get either answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Resolved first, so an unknown type fails before any source is opened or any file is
        // written.
        String directory = directoryFor(type);
        // The copy keeps the name the uri ends with, e.g. bell.ogg; the MIME type is guessed from
        // that extension and may be null when it is unknown.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri sound;
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file in the folder and opens it for us.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is made before any bytes exist, so a failed copy deletes it again below,
                // leaving no empty entry.
                sound = insert(values);
                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    copy(in, out);
                } catch (IOException e) {
                    getContentResolver().delete(sound, null, null);
                    throw e;
                }
            } else {
                // Before Android 10 the app writes the file itself, e.g. bell.ogg in the public
                // Ringtones folder, and only then inserts the row.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                    throw new IOException("Cannot create " + file.getParent());
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                } catch (IOException e) {
                    // A partly written file is removed before the failure travels up.
                    file.delete();
                    throw e;
                }
                // Path and size are set after the copy has closed the output, so the size counts
                // every byte written.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                sound = insert(values);
            }
        }
        // Reached only once the row exists and the source is closed; a SecurityException here,
        // e.g. without permission to write system settings, still ends in ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    private Uri insert(ContentValues values) throws IOException {
        // A null result from the provider becomes an IOException, so callers never get a null uri.
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound == null) {
            throw new IOException("MediaStore did not take " + values);
        }
        return sound;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A 20000-byte source read in full chunks goes out as 8192, 8192 and 3616 bytes; read then
        // returns -1 and the loop ends.
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Any other type, such as TYPE_ALL or the -1 of a missing extra, throws
     * IllegalArgumentException.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("No sound type " + type);
        }
    }

    /**
     * An asset from the playlist's folder, a copy the audio cache keeps, or a remote file from its
     * uri.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder uses the uri as the asset path itself; otherwise folder Audio
            // and uri bell.ogg give Audio/bell.ogg.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // A remote track kept in the audio cache is read from its file instead of the network.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
        if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Any status other than 200 fails, including 206 and a redirect the connection did not
        // follow.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(item.uri + ": HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }
}
