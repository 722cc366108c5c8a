/*
 * Shows one AudioItem's loaded metadata on the owning Audio604235. It removes dialog 3, clears
 * pending info, fills the owner's trackInfo fields, resets the scroll and disables the info button
 * before showing dialog 2.
 */
package com.mivorio.dev911388.app1043810;

final class Audio604235MetadataCallback implements MetadataCallback {

    private final Audio604235 owner;
    private final AudioItem item;

    Audio604235MetadataCallback(Audio604235 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio604235.clearPendingInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null metadata still shows dialog 2, with artist, album and year left blank; the
        // shoutcast field is blank either way.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio604235.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio604235.disableInfoButton(owner);
        owner.showDialog(2);
    }
}
