package com.mivorio.dev911388.app1043810;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under FILENAME to that file in the app's
 * private files and answers SAVED, or ERROR. Started as a foreground service, so it shows a
 * notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.mivorio.dev911388.app1043810.";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the saver and the updater show in the foreground, on the channel
     * AudioCacheService creates.
     */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // Told as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .putExtra(PREFIX + "extra.FILENAME", filename));
    }
}
