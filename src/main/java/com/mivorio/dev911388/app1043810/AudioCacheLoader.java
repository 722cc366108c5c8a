package com.mivorio.dev911388.app1043810;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers its map with
 * AudioCacheService under that name and answers LOADED; FILE_NOT_FOUND or ERROR when it cannot.
 * Each answer echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev911388.app1043810.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .putExtra(PREFIX + "extra.FILENAME", filename)
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false)));
    }
}
