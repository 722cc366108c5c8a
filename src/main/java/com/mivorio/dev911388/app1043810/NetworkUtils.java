package com.mivorio.dev911388.app1043810;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network checks of the audio cache, from the connectivity service.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    /**
     * Keeps the application context for the checks and gives the cache maps their base directory,
     * the app's files dir. AudioCacheService calls it in onCreate.
     */
    public static void init(Context c) {
        context = c.getApplicationContext();
        AudioCacheMap.baseDirectory = context.getFilesDir();
    }

    /**
     * A network is connected. False before init.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * The connected network is Wi-Fi.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
