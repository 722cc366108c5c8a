/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev911388.app1043810;

import android.widget.Toast;

final class Audio604269_UnableToastTask implements Runnable {
	final Audio604269 owner;

	Audio604269_UnableToastTask(Audio604269 audio604269) {
		owner = audio604269;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
