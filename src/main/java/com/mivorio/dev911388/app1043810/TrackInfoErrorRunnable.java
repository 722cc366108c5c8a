/*
 * Handles the case where track info cannot be obtained: it removes dialog 3 on the activity and
 * shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev911388.app1043810;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio604745 activity;

    TrackInfoErrorRunnable(Audio604745 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
