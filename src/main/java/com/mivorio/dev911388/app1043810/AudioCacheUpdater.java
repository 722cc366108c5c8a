package com.mivorio.dev911388.app1043810;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one (its registered map, else the file), then saves that file. Answers SAVED,
 * or ERROR, with the request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back. Started as a
 * foreground service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.mivorio.dev911388.app1043810.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .putExtras(intent));
    }
}
