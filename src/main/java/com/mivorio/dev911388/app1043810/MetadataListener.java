/*
 * Passes track info from a MetadataTask on to the activity for the item given at construction, and
 * on some errors records the failing uri.
 */
package com.mivorio.dev911388.app1043810;

final class MetadataListener implements MetadataTask.Listener {
    final Audio604745 activity;
    final AudioItem item;

    MetadataListener(Audio604745 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The item captured when this listener was created is handed over with the info.
        Audio604745.deliverTrackInfo(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String uri, int status) {
        // Only NOT_A_STATUS_PAGE and UNPARSABLE keep the uri as lastBadStatusUri; other errors are
        // dropped.
        if (status == MetadataTask.NOT_A_STATUS_PAGE || status == MetadataTask.UNPARSABLE)
            this.activity.lastBadStatusUri = uri;
    }
}
