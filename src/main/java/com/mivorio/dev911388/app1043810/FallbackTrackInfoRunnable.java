/*
 * Shows the track information dialog using only the item's own title and description, with artist,
 * album, year and the shoutcast field left empty. It removes dialog 3, clears the pending info and
 * disables the info button on the activity before filling the fields, then resets the scroll and
 * shows dialog 2.
 */
package com.mivorio.dev911388.app1043810;

final class FallbackTrackInfoRunnable implements Runnable {
    final Audio604745 activity;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio604745 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio604745.clearPendingInfo(this.activity);
        Audio604745.disableInfoButton(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio604745.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
