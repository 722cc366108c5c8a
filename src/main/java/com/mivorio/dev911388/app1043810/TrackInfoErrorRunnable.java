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
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
