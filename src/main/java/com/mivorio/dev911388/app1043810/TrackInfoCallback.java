/*
 * Fills the activity's track information fields once metadata has loaded, then shows dialog 2
 * after removing dialog 3 and clearing the pending info. Title and description always come from
 * the item, artist, album and year come from the metadata, and the shoutcast field is always
 * empty.
 */
package com.mivorio.dev911388.app1043810;

final class TrackInfoCallback implements MetadataCallback {
    final Audio604745 activity;
    final AudioItem item;

    TrackInfoCallback(Audio604745 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio604745.clearPendingInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata still opens the dialog, with empty strings rather than nulls in the three
        // fields.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio604745.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio604745.disableInfoButton(this.activity);
        this.activity.showDialog(2);
    }
}
