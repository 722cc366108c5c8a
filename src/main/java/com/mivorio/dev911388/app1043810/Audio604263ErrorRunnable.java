/*
 * Runnable that removes dialog 3 from its Audio604263 owner and shows a long toast saying the
 * track info could not be obtained.
 */
package com.mivorio.dev911388.app1043810;

import android.widget.Toast;

final class Audio604263ErrorRunnable implements Runnable {

    private final Audio604263 owner;

    Audio604263ErrorRunnable(Audio604263 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
