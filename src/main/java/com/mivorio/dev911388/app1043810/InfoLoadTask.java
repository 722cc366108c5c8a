package com.mivorio.dev911388.app1043810;

import android.os.AsyncTask;

/**
 * The base of the tasks that fetch a track's info for the info dialog. It hands on one result, or
 * runs onFailure when doInBackground gave none (null); after cancel it hands on nothing.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives a live stream's info on the main thread.
     */
    public interface Listener {
        void onInfoLoaded(TrackInfo info);
    }

    private final Runnable onFailure;

    InfoLoadTask(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    /**
     * Hands on a result; runs on the main thread.
     */
    abstract void deliver(R result);

    /**
     * Tells of a failure before onFailure runs; runs on the main thread.
     */
    void reportFailure() {
    }

    @Override
    protected final void onPostExecute(R result) {
        if (result != null) {
            deliver(result);
            return;
        }
        reportFailure();
        if (onFailure != null) {
            onFailure.run();
        }
    }
}
