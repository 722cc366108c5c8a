/*
 * Runs each download request on its own thread and lets a later CANCEL intent stop it.
 * onStartCommand records the latest start id and either raises the cancel flag of a running uri or
 * registers a new flag and starts a thread that runs download. download streams the response into
 * the target file, sends progress at most every 500 ms, deletes the file unless it finished, drops
 * its flag and sends the result. The running map and lastStartId are shared by the main thread and
 * the download threads, and the service stops itself once the map is empty.
 */
package com.mivorio.dev911388.app1043810;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH with a GET that sends ACCEPT_HEADER as Accept. Each download runs
 * on its own thread, so a CANCEL for its uri reaches it. It answers with the FileDownloader
 * broadcasts, each carrying the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES and
 * TOTAL_BYTES, longs; TOTAL_BYTES is -1 when unknown), then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). An answer whose type is in UNACCEPTABLE_MIME_TYPES is refused with ERROR. An
 * unfinished file is deleted.
 */
public class FileDownloader extends Service {

    /**
     * Every action, extra and broadcast name starts with this prefix, so the intents that callers
     * build must use the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev911388.app1043810.";

    /**
     * The cancel flags of the running downloads, by uri.
     */
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();
    /**
     * Written on the main thread and read by the download threads, hence volatile; stopSelf with
     * the newest id takes effect, while a command that arrives later has a newer id and keeps the
     * service alive.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Null because the service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        // A CANCEL for a uri with no running download stops the service only when no other
        // download is running.
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            AtomicBoolean cancelled = running.get(uri);
            if (cancelled != null) {
                cancelled.set(true);
            } else if (running.isEmpty()) {
                stopSelf(startId);
            }
        } else {
            final AtomicBoolean cancelled = new AtomicBoolean();
            running.put(uri, cancelled);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent, cancelled);
                }
            }, "FileDownloader").start();
        }
        // If the process is killed, the service is not restarted unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    private void download(Intent request, AtomicBoolean cancelled) {
        String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        List<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
        // Starts as CANCELLED, so a copy loop that ends on the flag, with no error, reports
        // CANCELLED.
        String result = "CANCELLED";
        String message = null;
        send("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Keeps only the lowercase media type for the refused-list check; for example
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing header becomes "".
            String type = connection.getContentType() == null ? ""
                    : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
            // Any 2xx code passes: 200 and 206 give 2, while 304 gives 3 and 404 gives 4, so both
            // are errors.
            if (code / 100 != 2) {
                result = "ERROR";
                message = uri + ": " + code + " " + connection.getResponseMessage();
            } else if (refused != null && refused.contains(type)) {
                result = "ERROR";
                message = uri + ": " + type;
            } else {
                // -1 when the length is unknown; it is sent unchanged as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                long reported = SystemClock.elapsedRealtime();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read, so a cancel stops the copy after at
                    // most one more 8192-byte buffer.
                    for (int n; !cancelled.get() && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // At most two progress reports a second
                        if (SystemClock.elapsedRealtime() - reported >= 500) {
                            reported = SystemClock.elapsedRealtime();
                            send("PROGRESS", new Intent(request)
                                    .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                    .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                        }
                    }
                }
                if (!cancelled.get()) {
                    result = "DOWNLOADED";
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            message = uri + ": " + e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Whether the download was cancelled or failed, a partial file is removed, even one that
        // was never created.
        if (!result.equals("DOWNLOADED")) {
            file.delete();
        }
        // The flag is removed before the result is sent, so the emptiness check below counts this
        // download as finished.
        running.remove(uri);
        send(result, message == null ? request : new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        if (running.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Sends the FileDownloader broadcast of that name with the extras of the given intent.
     */
    private void send(String name, Intent extras) {
        // A local broadcast, delivered only to receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast." + name)
                .putExtras(extras));
    }
}
