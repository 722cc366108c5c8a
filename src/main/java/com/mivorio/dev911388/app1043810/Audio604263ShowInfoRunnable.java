/*
 * Shows dialog 2 on the owning Audio604263 for an AudioItem without fetched metadata. After
 * removing dialog 3, clearing pending info and disabling the info button, it keeps only the item's
 * title and description and blanks the other track fields.
 */
package com.mivorio.dev911388.app1043810;

final class Audio604263ShowInfoRunnable implements Runnable {

    private final Audio604263 owner;
    private final AudioItem item;

    Audio604263ShowInfoRunnable(Audio604263 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio604263.clearPendingInfo(owner);
        Audio604263.disableInfoButton(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio604263.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
